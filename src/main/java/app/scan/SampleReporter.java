/*
 * Collects detection reports for scanned files as JSON and hands finished ones to the client
 * submission service. A caller opens a report by id with startReport, adds one entry per detected
 * file with appendSample, then calls finish, which drops the report and submits it only when
 * setting ULSETT_a6 is on and its "files" array is not empty. Open reports live in one map keyed
 * by id, and the three public methods reach it under the instance lock. For APK targets each entry
 * also carries package metadata plus the Base64 contents of the signature and manifest entries,
 * read back through a temporary file under the app files directory.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.telteno.ufo.Infection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SampleReporter {
    private Context context;
    private String filesDir;
    /**
     * Open reports keyed by the caller's id; each holds a "files" array created by startReport,
     * and finish removes the entry.
     */
    private HashMap<Long, JSONObject> pendingReports;

    @SuppressLint("UseSparseArrays")
    public SampleReporter(final Context context) {
        this.context = context;
        // Cached once so readUnpackedFile can build temporary paths under filesDir + "/tmp".
        this.filesDir = context.getFilesDir().getAbsolutePath();
        this.pendingReports = new HashMap<Long, JSONObject>();

    }

    /**
     * Packs package name, permissions, certificate strings and installer into one object; if a put
     * throws, the keys already written stay and the partial object is still returned.
     */
    private static JSONObject buildApkMeta(final ApkInfo apkInfo) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mf.packagename", apkInfo.getPackageName());
            jsonObject.put("mf.permissions", toJsonArray(apkInfo.getPermissions()));
            jsonObject.put("cert", certificatesJson(apkInfo));
            jsonObject.put("installer", apkInfo.getInstaller());
        } catch (JSONException e) {
            e.getMessage();
        }
        return jsonObject;
    }

    /**
     * Returns the Base64 text (flag 2, NO_WRAP) of entry entryPath of the APK, or "" when an input is
     * missing or any step fails. Only the last path segment names the temp file:
     * "META-INF/CERT.RSA" becomes filesDir + "/tmp/unpacked_CERT.RSA".
     */
    private String readUnpackedFile(final ApkInfo apkInfo, final String entryPath) {
        String encoded = "";
        if (apkInfo == null || TextUtils.isEmpty(entryPath)) {
            return encoded;
        }
        final String absolutePath = apkInfo.getAbsolutePath();
        final String[] segments = entryPath.split("/");
        final String entryName = segments[segments.length - 1];
        final String tempPath = this.filesDir + "/tmp/unpacked_" + entryName;
        FileInputStream input = null;
        try {
            PlatformUtils.extractZipEntry(absolutePath, entryPath, tempPath);
            final File file = new File(tempPath);
            input = new FileInputStream(file);
            final byte[] content = new byte[(int) file.length()];
            input.read(content);
            encoded = Base64.encodeToString(content, Base64.NO_WRAP);
            file.delete();
        } catch (Exception ex) {
        } catch (Throwable t) {
            StreamCloser.closeQuietly(input);
            throw t;
        }
        // Closes the stream on both the success path and the swallowed-exception path.
        if (input != null) {
            try {
                input.close();
            } catch (IOException ex2) {
            }
        }
        return encoded;
    }

    /**
     * A null or empty set yields an empty array; element order follows the set's iterator.
     */
    private static JSONArray toJsonArray(final Set<String> set) {
        final JSONArray jsonArray = new JSONArray();
        if (set == null || set.isEmpty()) {
            return jsonArray;
        }
        final Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            jsonArray.put(iterator.next());
        }
        return jsonArray;
    }

    /**
     * One string per signature, taken from its base64 field; a null signature set gives an empty
     * array.
     */
    private static JSONArray certificatesJson(final ApkInfo apkInfo) {
        final JSONArray jsonArray = new JSONArray();
        final Set<ApkInfo.Signature2> signatures = apkInfo.getSignatures();
        if (signatures != null) {
            final Iterator<ApkInfo.Signature2> iterator = signatures.iterator();
            while (iterator.hasNext()) {
                jsonArray.put(iterator.next().base64);
            }
        }
        return jsonArray;
    }

    /**
     * Returns the service's Future only when ULSETT_a6 is true and "files" has at least one entry;
     * a missing "files" key throws JSONException and also yields null.
     */
    private static Future<Integer> submitSample(final JSONObject report) {
        if (!UltralightSettings.getInstance().getBoolean("ULSETT_a6")) {
            return null;
        }
        try {
            if (report.getJSONArray("files").length() > 0) {
                return ClientProvider.service.submit(new SampleSubmission(report));
            }
        } catch (JSONException ex) {
        }
        return null;
    }

    /**
     * An unknown id does nothing; removal comes before submission so the id is free again for
     * startReport, and the returned Future is not kept.
     */
    public final synchronized void finish(final long reportId) {
        final JSONObject report = this.pendingReports.get(reportId);
        if (report == null) {
            return;
        }
        this.pendingReports.remove(reportId);
        submitSample(report);
    }

    /**
     * Adds one file entry to a started report. Returns false if startReport was not called for reportId
     * or if building the JSON fails.
     */
    public final synchronized boolean appendSample(final long reportId, final Infection infection, final ScanTarget scanTarget, final ScanRecord scanRecord) {
        final JSONObject report = this.pendingReports.get(reportId);
        if (report == null) {
            return false;
        }
        try {
            // getJSONArray throws rather than returning null when the key is missing, which lands
            // in the catch below and returns false.
            final JSONArray files = report.getJSONArray("files");
            if (files == null) {
                return false;
            }
            final JSONObject sample = new JSONObject();
            sample.put("type", "samplemeta-v1");
            // ResultFlag MIND picks the first engine label; every other flag picks the second.
            sample.put("engine", (scanRecord.replyDetail == ScanTally.DetectionResult.ResultFlag.MIND) ? "Lynx" : "Example Cloud");
            sample.put("sha1", scanTarget.getMd5());
            final UltralightSettings instance = UltralightSettings.getInstance();
            String uuid;
            // The uuid is generated once and stored under ULSETT_z26, so every later sample on
            // this install reuses the same value.
            if (TextUtils.isEmpty(uuid = instance.getString("ULSETT_z26"))) {
                uuid = UUID.randomUUID().toString();
                instance.setString("ULSETT_z26", uuid);
            }
            sample.put("uuid", uuid);
            // Written as 1 or 0 from setting ULSETT_a4.
            sample.put("test_call", UltralightSettings.getInstance().getBoolean("ULSETT_a4") ? 1 : 0);
            sample.put("client_os", ClientInfo.getOsInfo());
            sample.put("component", ClientInfo.getSdkInfo());
            sample.put("fs_product", ClientInfo.getAppInfo(this.context));
            final JSONArray detections = new JSONArray();
            final JSONObject detection = new JSONObject();
            detection.put("name", infection.description);
            detection.put("disinfect", "none");
            detection.put("detected", true);
            detections.put(detection);
            sample.put("detections", detections);
            // Only APK targets are cast to ApkInfo and get the "apk" and "android_files" blocks;
            // other file types carry just the common fields.
            if (scanTarget.getFileType() == ScanTarget.FileType.APK) {
                final ApkInfo apkInfo = (ApkInfo)scanTarget;
                sample.put("apk", buildApkMeta(apkInfo));
                final JSONObject androidFiles = new JSONObject();
                androidFiles.put("timestamp", new File(apkInfo.getAbsolutePath()).lastModified());
                androidFiles.put("filename", apkInfo.getAbsolutePath());
                // readUnpackedFile returns "" on any failure, so the "signature" and "manifest"
                // keys are still written.
                androidFiles.put("signature", this.readUnpackedFile(apkInfo, "META-INF/CERT.RSA"));
                androidFiles.put("sha1", apkInfo.getMd5());
                androidFiles.put("manifest", this.readUnpackedFile(apkInfo, "META-INF/MANIFEST.MF"));
                sample.put("android_files", androidFiles);
            }
            // The sample is appended only after every field is set, so a JSONException part way
            // leaves the report's files unchanged.
            files.put(sample);
            return true;
        }
        catch (JSONException ex) {
            return false;
        }
    }

    /**
     * A duplicate id returns false and keeps the existing report untouched; a new report starts
     * with an empty "files" array.
     */
    public final synchronized boolean startReport(final long reportId) {
        if (this.pendingReports.containsKey(reportId)) {
            return false;
        }
        final JSONObject report = new JSONObject();
        try {
            report.put("files", new JSONArray());
        }
        catch (JSONException ex) {
            return false;
        }
        this.pendingReports.put(reportId, report);
        return true;
    }

    /**
     * Wraps a finished report for the submission service under the fixed key
     * "android_ultralight_sample"; toJson returns the stored object itself.
     */
    static final class SampleSubmission implements ClientProvider.Metadata
    {
        private final JSONObject payload;

        SampleSubmission(final JSONObject payload) {
            this.payload = payload;
        }

        @Override
        public final JSONObject toJson() {
            return this.payload;
        }

        @Override
        public final String getKey() {
            return "android_ultralight_sample";
        }
    }
}
