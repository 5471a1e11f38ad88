package app.scan;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads information about an APK file.
 *
 */
public class ApkInfo extends ScanTarget {
    /**
     * SHA-1 digests of selected manifest entries of the file.
     */
    private Set<String> sha1Digests;

    /**
     * SHA-256 digests of selected manifest entries of the file.
     */
    private Set<String> sha256Digests;

    /**
     * Flag given at construction.
     */
    public final boolean fromFile;

    /**
     * Signing certificates of this APK file, read on demand.
     */
    private Set<Signature2> signatures;

    /**
     * Whether the manifest digests of the file have been read.
     */
    private boolean digestsLoaded = false;

    /**
     * Set when the package information could not be read, so that reading is
     * not attempted again.
     */
    private boolean infoLoaded = false;

    /**
     * Permissions requested by the APK.
     */
    private Set<String> permissions;

    /**
     * Digested before the lib/ entries and removed from the manifest's entry map afterwards.
     */
    private static final String[] REQUIRED_ENTRIES = {
            "AndroidManifest.xml",
            "classes.dex",
            "resources.arsc"
    };

    /**
     * Package name of the APK.
     */
    private String packageName;

    /**
     * Version name of the APK.
     */
    private String versionName;
    /**
     * Application label of the APK.
     */
    private String appLabel;

    /**
     * Installer package name as reported by the PackageManager.
     */
    private String installer;

    public ApkInfo(final File apk) {

        super(apk);

        fromFile = false;

        // Set all digest fields to null
        sha1Digests = null;
        sha256Digests = null;

        // Set all info fields to null
        signatures = null;
        packageName = null;
    }

    public ApkInfo(final File apk, final boolean fromFile2) {
        super(apk);

        fromFile = fromFile2;

        // Set all digest fields to null
        sha1Digests = null;
        sha256Digests = null;

        // Set all info fields to null
        signatures = null;
        packageName = null;
    }

    /**
     * Reads package name, version, label, permissions and installer of the
     * APK file.
     */
    private void loadPackageInfo() {
        // infoLoaded is set only on failure, which stops further attempts. After a success, a
        // getter whose field stays null, such as permissions when none are requested, reads the
        // archive again on each call.
        final String path = file.getAbsolutePath();
        boolean error = false;

        final PackageManager pm = ScanService.appContext.getPackageManager();
        if (pm != null) {
            final PackageInfo info = pm.getPackageArchiveInfo(path,
                    PackageManager.GET_PERMISSIONS);
            if (info != null) {
                packageName = info.packageName;
                versionName = info.versionName;

                final ApplicationInfo ai = info.applicationInfo;

                // Set paths so that loadLabel works
                ai.sourceDir = path;
                ai.publicSourceDir = path;

                appLabel = ai.loadLabel(pm).toString();

                if (info.requestedPermissions != null) {
                    permissions = new HashSet<String>();
                    for (final String perm : info.requestedPermissions) {
                        permissions.add(perm);
                    }
                }

                try {
                    installer = pm.getInstallerPackageName(packageName);

                    // null becomes "Unknown". An empty name and IllegalArgumentException, which
                    // PackageManager throws for a package that is not installed, both become
                    // "NotInstalled".
                    if (installer == null) {
                        // Unknown installer
                        installer = "Unknown";
                    } else if (installer.isEmpty()) {
                        // Not installed in package manager
                        installer = "NotInstalled";
                    }
                } catch (final IllegalArgumentException e) {
                    installer = "NotInstalled";
                }
            } else {
                error = true;
            }
        } else {
            error = true;
        }

        infoLoaded = error;
    }

    /**
     * Reads the digests of the required entries and of the "lib/" entries
     * from the manifest inside the jar.
     */
    private void loadManifestDigests() {
        // digestsLoaded is set in the finally block, so a failure or early return is never retried
        // and the sets may stay null.
        if (digestsLoaded) {
            return;
        }
        getMd5();

        JarFile inputFile = null;
        try {
            inputFile = new JarFile(file);
            if (inputFile.getJarEntry("AndroidManifest.xml") == null) {
                // Not an APK
                return;
            }

            // Abort if no signatures were detected
            if (signatures == null) {
                // Calling getSignatures fills the value from the package
                // information.
                getSignatures();
            }
            // Without signing certificates no digests are read and both sets stay null.
            if (signatures == null) {
                return;
            }

            final Manifest manifest = inputFile.getManifest();
            if (manifest == null) {
                return;
            }

            final Map<String, Attributes> entries = manifest.getEntries();
            sha1Digests = new HashSet<String>();
            sha256Digests = new HashSet<String>();

            // Check the entries we need
            String digest;
            // For the required entries SHA-256 is preferred over SHA1; for the lib/ entries the
            // order is reversed.
            for (int i = 0; i < REQUIRED_ENTRIES.length; i++) {
                final Attributes attr = entries.get(REQUIRED_ENTRIES[i]);
                if (attr != null) {
                    if (attr.containsKey(new java.util.jar.Attributes.Name(
                            "SHA-256-Digest"))) {
                        digest = FileHasher.hashBase64(attr
                                .getValue("SHA-256-Digest"));
                        sha256Digests.add(digest);
                    } else if (attr.containsKey(new java.util.jar.Attributes.Name(
                            "SHA1-Digest"))) {
                        digest = FileHasher.hashBase64(attr
                                .getValue("SHA1-Digest"));
                        sha1Digests.add(digest);
                    }

                    entries.remove(REQUIRED_ENTRIES[i]);
                }
            }

            String hdr = "lib/";
            for (final java.util.Map.Entry<String, java.util.jar.Attributes> mapEntry : entries
                    .entrySet()) {
                if (!mapEntry.getKey().startsWith(hdr)) {
                    continue;
                }

                // Checked before adding, so the loop stops once either set holds 512 entries.
                if (sha1Digests.size() >= 512
                        || sha256Digests.size() >= 512) {
                    break;
                }

                final Attributes attr = mapEntry.getValue();
                if (attr.containsKey(new java.util.jar.Attributes.Name(
                        "SHA1-Digest"))) {
                    digest = attr.getValue("SHA1-Digest");
                    sha1Digests.add(FileHasher.hashBase64(digest));
                } else if (attr.containsKey(new java.util.jar.Attributes.Name(
                        "SHA-256-Digest"))) {
                    digest = attr.getValue("SHA-256-Digest");
                    sha256Digests.add(FileHasher.hashBase64(digest));
                }
            }
        } catch (final Exception e) {
            // This is an error condition, but those are fairly common to find
            // during a scan.
            //
        } finally {
            digestsLoaded = true;

            // Close input file
            if (inputFile != null) {
                try {
                    inputFile.close();
                } catch (final IOException ex) {
                }
            }
        }
    }

    /**
     * Reads the signing certificates with the API used above API level 29.
     */
    private Set<Signature2> readSigningCertificates() {
        // A null field means "not read yet" or "read failed", so a failed read is retried on the
        // next call.
        if (signatures != null) {
            return signatures;
        }

        final PackageManager pm = ScanService.appContext.getPackageManager();
        if (pm == null) {
            return signatures;
        }
        // Grab the signing certificates. This fails if the APK package isn't
        // recognized by the package parser
        final PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null) {
            return signatures;
        }

        final SigningInfo sigInfo = info.signingInfo;
        if (sigInfo != null) {
            signatures = new HashSet<Signature2>();
            final Signature[] sigs;

            // With several signers the current content signers are used; otherwise the certificate
            // history is used.
            if (sigInfo.hasMultipleSigners()) {
                sigs = sigInfo.getApkContentsSigners();
            } else {
                sigs = sigInfo.getSigningCertificateHistory();
            }

            // And convert the information we found there
            for (final Signature s : sigs) {
                final byte[] raw = s.toByteArray();
                // The sha256 field of Signature2 receives the FileHasher.sha1Hex value of the
                // certificate bytes.
                signatures.add(new Signature2(
                        FileHasher.sha1Hex(raw)
                        , Base64.encodeToString(raw, Base64.NO_WRAP)));
            }
        }
        return signatures;
    }

    /**
     * Reads signing certificates from an APK file with the API used up to
     * API level 29.
     */
    private Set<Signature2> readLegacySignatures() {
        if (signatures != null) {
            return signatures;
        }

        final PackageManager pm = ScanService.appContext.getPackageManager();
        if (pm == null) {
            return signatures;
        }
        // Grab the signing certificates. This fails if the APK package isn't
        // recognized by the package parser
        final PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (info != null) {
            // Package info without signatures leaves the field null, so isSignedBy returns false.
            signatures = null;
            if (info.signatures != null) {

                signatures = new HashSet<Signature2>(info.signatures.length);
                for (final Signature s : info.signatures) {
                    final byte[] raw = s.toByteArray();
                    signatures.add(new Signature2(
                            FileHasher.sha1Hex(raw),
                            Base64.encodeToString(raw, Base64.NO_WRAP)));
                }
            }
        }
        return signatures;
    }

    /**
     * Reads the installer field for this APK.
     */
    public final String getInstaller() {
        if (installer == null && !infoLoaded) {
            // Init further information
            loadPackageInfo();
        }

        return installer;
    }

    public final boolean isSignedBy(final String certHash) {
        if (certHash == null) {
            return false;
        }
        // Uses the same API-level split as getSignatures. equalsIgnoreCase makes the hex case
        // irrelevant.
        if (signatures == null) {
            // Load the signing certificates on first use
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                if (readSigningCertificates() == null) {
                    return false;
                }
            } else {
                if (readLegacySignatures() == null) {
                    return false;
                }
            }
        }

        for (final Signature2 sig : signatures) {
            if (certHash.equalsIgnoreCase(sig.sha256)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final FileType getFileType() {
        return FileType.APK;
    }

    protected final Set<String> getSha1Digests() {
        if (!digestsLoaded) {
            loadManifestDigests();
        }

        return sha1Digests;
    }

    protected final Set<String> getSha256Digests() {
        if (!digestsLoaded) {
            loadManifestDigests();
        }

        return sha256Digests;
    }

    /**
     * Reads the package name of the APK file.
     */
    public final String getPackageName() {
        if (packageName == null && !infoLoaded) {
            // Init further information
            loadPackageInfo();
        }
        return packageName;
    }

    /**
     * Reads the version name of the APK file.
     */
    public final String getVersionName() {
        if (versionName == null && !infoLoaded) {
            // Init further information
            loadPackageInfo();
        }
        return versionName;
    }

    /**
     * Reads the package signing certificates of the APK file.
     */
    public final Set<Signature2> getSignatures() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return readSigningCertificates();
        }
        return readLegacySignatures();
    }

    /**
     * Reads the user-presented label of this application package
     */
    public final String getAppLabel() {
        if (appLabel == null && !infoLoaded) {
            // Init further information
            loadPackageInfo();
        }
        return appLabel;
    }

    public final Set<String> getPermissions() {
        if (permissions == null && !infoLoaded) {
            // Init further information
            loadPackageInfo();
        }

        return permissions;
    }

    /**
     * Both certificate readers fill sha256 with the sha1Hex value and base64 with the unwrapped
     * Base64 of the raw certificate.
     */
    public final class Signature2 {
        public final String sha256;
        public final String base64;

        public Signature2(String sha2562, final String base642) {
            sha256 = sha2562;
            base64 = base642;
        }
    }
}
