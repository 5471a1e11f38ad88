/*
 * Keeps running totals for a scan session and classifies scan targets from lookup results.
 * accumulate adds each batch of counts and detection ids onto the public fields. For
 * classification, collectTargets builds the hash and signature entries for a target. classify then
 * reads each entry's networkId category, ssid, bssid, keyType and active flag, and sends online
 * targets to evaluateDetections and APKs to evaluateApk. Those two write a name and severity into
 * the Infection through applyDetection, and evaluateApk may change the entries it is given.
 * createTarget picks the ScanTarget subtype for a file.
 */
package app.scan;

import android.text.TextUtils;

import com.telteno.ufo.Infection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Aggregated statistics for a scan session.
 */
public final class ScanTally {

    public ScanTally()
    {
        detectionIds = new ArrayList<Integer>();
    }

    /**
     * All counters start at zero and are filled by one accumulate call. The result equals a
     * no-argument ScanTally followed by accumulate with the same arguments.
     */
    public ScanTally(List<Integer> detIds, long nFiles, long nInfected,
                     long elapsedMs, long nArchives,
                     long nClean, long nBytes,
                     long nUnknown, long nSkipped,
                     long totalSize)
    {
        detectionIds = new ArrayList<Integer>();

        accumulate(
                detIds, nFiles, nInfected, elapsedMs, nArchives,
                nClean, nBytes, nUnknown, nSkipped,
                totalSize);
    }

    /**
     * Adds each count onto its running total, so repeated calls sum batches. For example, calling
     * it with nFiles 3 and then nFiles 5 leaves fileCount at 8.
     */
    public final void accumulate(List<Integer> detIds, long nFiles, long nInfected,
                                 long elapsedMs, long nArchives,
                                 long nClean, long nBytes,
                                 long nUnknown, long nSkipped,
                                 long totalSize)
    {
        // A null id list is skipped, and the counters are still added.
        if(detIds != null)
            detectionIds.addAll(detIds);

        this.fileCount += nFiles;
        this.threatCount += nInfected;
        this.elapsedMs += elapsedMs;
        this.archiveCount += nArchives;
        this.scanDepth = this.scanDepth;
        this.cleanCount += nClean;
        this.bytesScanned += nBytes;
        this.unknownCount += nUnknown;
        this.maxDepth = this.maxDepth;
        this.skippedCount += nSkipped;
        this.totalSize += totalSize;
    }

    /**
     * Ids are appended in call order, and duplicates across calls are kept.
     */
    public List<Integer> detectionIds;

    public long fileCount;

    public long threatCount;

    public long elapsedMs;

    public long archiveCount;

    public long scanDepth;

    public long cleanCount;

    public long bytesScanned;

    public long unknownCount;

    public long maxDepth;

    public long skippedCount;

    public long totalSize;

    /**
     * Builds the detection name from desc and writes it with a severity into the infection. Each
     * [sha1] placeholder, matched in any letter case, is replaced by the first ten characters of
     * ssid, so ssid must hold at least ten characters. For example, " Trojan:Android/X.[SHA1] "
     * with ssid "0123456789abcdef" becomes "Trojan:Android/X.0123456789".
     */
    public static void applyDetection(Infection infection, String ssid, String desc, boolean isTrojan) {
        if (desc != null) {
            desc = desc.trim();
        }
        if (desc != null && !"".equals(desc)) {
            desc = desc.replaceAll("\\[[sS][hH][aA]1\\]", ssid.substring(0, 10));
        }

        // names with unresolved placeholders are dropped
        if (desc != null && !"".equals(desc) && desc.matches(".*\\[.*\\].*")) {
            desc = null;
        }

        // The generic name goes through the same replacement, so a null or unusable desc still
        // produces a name containing the ssid prefix.
        if (desc == null || "".equals(desc)) {
            desc = isTrojan ? "Trojan:Android/Generic.[sha1]!Online"
                    : "Application:Android/Generic.[sha1]!Online";
            desc = desc.replaceAll("\\[[sS][hH][aA]1\\]", ssid.substring(0, 10));
        }
        // Trojans get severity 1 and everything else gets 2.
        int severity = isTrojan ? 1 : 2;
        infection.description = desc;
        infection.severity = severity;
    }

    /**
     * Targets of any other type, such as EICAR, and a null target or list all give UNKNOWN with
     * the NORMAL flag.
     */
    public static DetectionResult classify(ScanTarget target, List<WifiProfile> networkIds, Infection infection)
    {
        if (target == null || networkIds == null) {
            return new DetectionResult(ScanService.ScanStatus.UNKNOWN, DetectionResult.ResultFlag.NORMAL);
        }

        if (target.getFileType() == ScanTarget.FileType.APK) {
            // APK targets must be ApkInfo instances, because of this cast.
            return evaluateApk((ApkInfo) target, networkIds, infection);
        }
        if (target.getFileType() == ScanTarget.FileType.ONLINE_PRECOGNIZED) {
            return evaluateDetections(networkIds,infection);
        }
        return new DetectionResult(ScanService.ScanStatus.UNKNOWN, DetectionResult.ResultFlag.NORMAL);
    }

    /**
     * Pairs a scan status with a flag. Both are fixed at construction.
     */
    public static final class DetectionResult {

        public final ScanService.ScanStatus status;
        public final ResultFlag flag;
        public DetectionResult(ScanService.ScanStatus status, ResultFlag flag) {
            this.status = status;
            this.flag = flag;
        }

        /**
         * NORMAL marks an ordinary verdict. _101 marks a clean result from category 101. MIND
         * marks a verdict from an entry whose active flag is set. value carries 1, 2 or 3.
         */
        public enum ResultFlag {
            NORMAL(1),
            _101(2),
            MIND(3);
            public final int value;

            ResultFlag(int value) {
                this.value = value;
            }
        }
    }

    /**
     * Lowercases with the default locale and strips a leading "android.permission." prefix, which
     * is 19 characters. For example, "android.permission.INTERNET" becomes "internet".
     */
    private static String normalizePermission(String matcher) {
        String matcherLower = matcher.toLowerCase(Locale.getDefault());
        try {
            if (matcherLower.startsWith("android.permission.")) {
                matcherLower = matcherLower.substring(19);
            }
        } catch (IndexOutOfBoundsException ignored) {
        }

        return matcherLower;
    }

    /**
     * Only category 2 can be cleared here, and any other category returns false. An empty details
     * string, or a null or empty permission set, clears at once. Otherwise details is read as a
     * JSON array of regular expressions.
     */
    private static boolean matchesAllowList(int cat, Set<String> permissions, String details) {
        if (cat != 2) {
            return false;
        }

        if (TextUtils.isEmpty(details)) {
            return true;
        }

        if (permissions == null) {
            return true;
        }

        if (permissions.isEmpty()) {
            return true;
        }

        try {
            JSONArray mList = new JSONArray(details);

            // any permission matching one of the listed patterns fails the check
            for (int i = 0; i < mList.length(); i++) {
                // Patterns are lowercased to match the lowercased permissions, and empty patterns
                // are skipped.
                String trend = mList.get(i).toString().toLowerCase(Locale.getDefault());
                if (TextUtils.isEmpty(trend)) {
                    continue;
                }
                for (String matcher : permissions) {
                    // String.matches needs the whole normalized name to match. For example, the
                    // pattern "send_.*" matches "android.permission.SEND_SMS" and fails the check.
                    if (normalizePermission(matcher).matches(trend)) {
                        return false;
                    }
                }
            }

            return true;
        }
        catch (JSONException e) {
            // Details that are not a JSON array fail the check.
            return false;
        }
    }

    /**
     * The MD5 entry comes first. Signature SHA-256 values, SHA-1 digests and, when the ULSETT_z40
     * setting is on, SHA-256 digests follow. The size is checked before each add, and the three
     * loops share the same list, so the list never holds more than 512 entries.
     */
    private static ArrayList<WifiProfile> collectApkTargets(ApkInfo apk) {
        ArrayList<WifiProfile> wifiProfiles = new ArrayList<>();
        String primary = apk.getMd5();
        if (primary != null) {
            wifiProfiles.add(new WifiProfile(primary));
        }

        // Only APKs whose fromFile flag is false get signature and digest entries.
        if (!apk.fromFile) {
            Set<ApkInfo.Signature2> sigs2 = apk.getSignatures();

            if (sigs2 != null) {
                for (ApkInfo.Signature2 s : sigs2) {
                    if (wifiProfiles.size() >= 512) {
                        break;
                    }
                    wifiProfiles.add(new WifiProfile(s.sha256));
                }
            }
            Set<String> sha1Sigs = apk.getSha1Digests();
            if (sha1Sigs != null) {
                for (String s : sha1Sigs) {
                    if (wifiProfiles.size() >= 512) {
                        break;
                    }
                    wifiProfiles.add(new WifiProfile(s));
                }
            }
            UltralightSettings store = UltralightSettings.getInstance();
            if (store.getBoolean("ULSETT_z40")) {
                Set<String> sha256Sigs = apk.getSha256Digests();
                if (sha256Sigs != null) {
                    for (String s : sha256Sigs) {
                        if (wifiProfiles.size() >= 512) {
                            break;
                        }
                        wifiProfiles.add(new WifiProfile(s));
                    }
                }
            }
        }

        return wifiProfiles;
    }

    /**
     * A null target, or a type other than APK or ONLINE_PRECOGNIZED, gives an empty list. An
     * online target gives exactly one entry built from its MD5.
     */
    public static ArrayList<WifiProfile> collectTargets(ScanTarget target) {
        ArrayList<WifiProfile> wifiProfiles = new ArrayList<>();
        if (target == null) {
            return wifiProfiles;
        }
        if (target.getFileType() == ScanTarget.FileType.APK) {
            return collectApkTargets((ApkInfo) target);
        }
        if (target.getFileType() == ScanTarget.FileType.ONLINE_PRECOGNIZED) {
            String md5 = target.getMd5();
            wifiProfiles.add(new WifiProfile(md5));
        }
        return wifiProfiles;
    }

    // the first entry with a known category decides
    static DetectionResult evaluateDetections(List<WifiProfile> wifiProfiles, Infection infection)
    {
        for (WifiProfile wifiProfile : wifiProfiles) {
            int networkId = wifiProfile.networkId;

            boolean isTrojan = networkId >= 90 && networkId <= 100;
            if (isTrojan) {
                // The entry's bssid is the name template and its ssid fills the placeholder.
                applyDetection(infection, wifiProfile.ssid, wifiProfile.bssid, true);
                return new DetectionResult(ScanService.ScanStatus.INFECTED, DetectionResult.ResultFlag.NORMAL);
            }

            boolean isPua = networkId >= 10 && networkId <= 89;
            if (isPua) {
                applyDetection(infection, wifiProfile.ssid, wifiProfile.bssid, false);
                return new DetectionResult(ScanService.ScanStatus.INFECTED_PUA, DetectionResult.ResultFlag.NORMAL);
            }

            boolean isClean = (networkId >= 0 && networkId <= 9) || networkId == 101;
            if (isClean) {
                if (networkId == 101) {
                    return new DetectionResult(ScanService.ScanStatus.CLEAN, DetectionResult.ResultFlag._101);
                }
                return new DetectionResult(ScanService.ScanStatus.CLEAN, DetectionResult.ResultFlag.NORMAL);
            }
        }

        return new DetectionResult(ScanService.ScanStatus.UNKNOWN, DetectionResult.ResultFlag.NORMAL);
    }

    /**
     * Resolves an APK's status in a fixed order. The first hash match decides. Otherwise the APK
     * is clean when at least one signer entry exists and every signer entry passes the allow-list.
     * Failing that, any trojan entry wins, then any negative id, then any PUA. Otherwise the
     * result is UNKNOWN.
     */
    private static DetectionResult evaluateApk(ApkInfo apk, List<WifiProfile> networkIds, Infection infection)
    {
        boolean foundKnown;

        // Changes the caller's entries: a category-2 entry whose ssid is not one of the APK's
        // signers becomes 0, which counts as clean if its ssid also matches the APK's hash.
        for (WifiProfile wifiProfile : networkIds) {
            if(wifiProfile.networkId == 2) {
                if(!apk.isSignedBy(wifiProfile.ssid)) {
                    wifiProfile.networkId = 0;
                }
            }
        }

        // pass 0: the first installer match decides
        for (WifiProfile wifiProfile1 : networkIds) {
            // Entries whose ssid does not match the APK's hash are skipped, so only the first
            // hash-matching entry is judged.
            if (!apk.matchesHash(wifiProfile1.ssid)) {
                continue;
            }
            // explicit clean match wins
            int networkId = wifiProfile1.networkId;
            // Category 101 always gives the _101 flag. Categories 0 to 9 give MIND when the entry
            // is active.
            foundKnown = networkId >= 0 && networkId <= 9
                    || networkId == 101;
            if (foundKnown) {
                if(networkId == 101)
                    return new DetectionResult(ScanService.ScanStatus.CLEAN, DetectionResult.ResultFlag._101);
                return new DetectionResult(ScanService.ScanStatus.CLEAN, wifiProfile1.active ? DetectionResult.ResultFlag.MIND : DetectionResult.ResultFlag.NORMAL);
            }

            // explicit known trojan wins
            if (networkId >= 90 && networkId <= 100) {
                applyDetection(infection, wifiProfile1.ssid, wifiProfile1.bssid, true);
                return new DetectionResult(ScanService.ScanStatus.INFECTED,
                        wifiProfile1.active ? DetectionResult.ResultFlag.MIND : DetectionResult.ResultFlag.NORMAL);
            }

            // explicit known pua wins
            if (networkId >= 10 && networkId <= 89) {
                applyDetection(infection, wifiProfile1.ssid, wifiProfile1.bssid, false);
                return new DetectionResult(ScanService.ScanStatus.INFECTED_PUA,
                        wifiProfile1.active ? DetectionResult.ResultFlag.MIND : DetectionResult.ResultFlag.NORMAL);
            }

            // A hash match in no known category, such as a negative id, ends this pass without a
            // verdict.
            break;
        }

        // pass 1: clean if every signer match passes the permission check
        boolean allCleared = true;
        // Needed so that an APK with no signer entries is not called clean just because nothing
        // failed.
        boolean anyMatched = false;
        for (WifiProfile wifiProfile : networkIds) {
            if (!apk.isSignedBy(wifiProfile.ssid)) {
                continue;
            }
            // Any signer entry whose category is not 2 fails here, so a single such entry prevents
            // the clean verdict. For example, one signer entry of category 2 with empty keyType
            // passes.
            boolean cleared = matchesAllowList(wifiProfile.networkId, apk.getPermissions(), wifiProfile.keyType);

            if (!cleared) {
                allCleared = false;
                anyMatched = true;
                break;
            }
            anyMatched = true;
        }

        if (allCleared && anyMatched) {
            return new DetectionResult(ScanService.ScanStatus.CLEAN, DetectionResult.ResultFlag.NORMAL);
        }

        //detections
        for (WifiProfile wifiProfile : networkIds) {
            // This pass and the later ones scan all entries, not only matched ones. A trojan
            // anywhere therefore outranks a negative id, which outranks a PUA.
            boolean isTrojan = wifiProfile.networkId >= 90
                    && wifiProfile.networkId <= 100;
            if (isTrojan) {
                applyDetection(infection, wifiProfile.ssid, wifiProfile.bssid, true);
                return new DetectionResult(ScanService.ScanStatus.INFECTED,
                        wifiProfile.active ? DetectionResult.ResultFlag.MIND : DetectionResult.ResultFlag.NORMAL);
            }
        }

        // pass 3: errors
        for (WifiProfile wifiProfile1 : networkIds) {
            boolean isUnknown = (wifiProfile1.networkId < 0);
            if (isUnknown) {
                return new DetectionResult(ScanService.ScanStatus.UNKNOWN_PARTIAL,
                        wifiProfile1.active ? DetectionResult.ResultFlag.MIND : DetectionResult.ResultFlag.NORMAL);
            }
        }

        for (WifiProfile wifiProfile1 : networkIds) {
            boolean isPua = (wifiProfile1.networkId >= 10 &&
                    wifiProfile1.networkId <= 89);
            if (isPua) {
                applyDetection(infection, wifiProfile1.ssid, wifiProfile1.bssid, false);
                return new DetectionResult(ScanService.ScanStatus.INFECTED_PUA,
                        wifiProfile1.active ? DetectionResult.ResultFlag.MIND : DetectionResult.ResultFlag.NORMAL);
            }
        }
        // Reached when no entry falls into any category handled above, including an empty list.
        return new DetectionResult(ScanService.ScanStatus.UNKNOWN, DetectionResult.ResultFlag.NORMAL);
    }

    /**
     * A file with isArchive false always becomes an ApkInfo, whether or not it exists. With
     * isArchive true, only an existing, readable regular file gets a target: EICAR first, then a
     * zip archive, then an entry-based scan when state is non-empty.
     */
    protected static ScanTarget createTarget(File file, boolean isArchive, List<ScanEntry> state) {
        ScanTarget result = null;
        if (state != null) {
            int l = state.size();
            file.getPath();
            for (ScanEntry s : state) {
            }
        }

        if (isArchive == false) {
            // The second argument is true when the file lacks a zip header.
            return new ApkInfo(file, !ApkFileChecker.hasZipHeader(file));
        }

        boolean exists = file.exists();
        boolean isFile = exists && file.isFile();
        boolean canRead = isFile && file.canRead();

        if (canRead) {
            // very special case of EICAR
            if (ApkFileChecker.isKnownSample(file)) {
                return new EicarTarget(file);
            }

            if (ApkFileChecker.isZipArchive(file)) {
                return new ApkInfo(file, !ApkFileChecker.hasZipHeader(file));
            }
            if (state != null && state.size() > 0) {
                return ApkFileChecker.scanWithEntries(file, state);
            }

        }
        // Null when the file cannot be read, or when it is neither EICAR nor a zip archive and
        // there are no entries.
        return result;
    }


}
