/*
 * Serves two roles. The static part is a file logger: init picks the log directory and build
 * settings, log and writeLog append tagged lines to log file 1, and file 1 is rotated into file 2
 * once it reaches 5 MiB. Lines may also be forwarded to a log dispatcher, and shareLogs offers the
 * files to an email app. Each instance wraps one JSON event, either built from a template plus
 * content or restored from stored JSON. isValid and getConsent read its fields, and PendingRequest
 * batches and serializes it.
 */
package app.scan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Patterns;

import androidx.core.content.FileProvider;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpstreamEvent {
    /**
     * Address used both in the mailto selector and in EXTRA_EMAIL by shareLogs.
     */
    public static String supportEmail;
    /**
     * Absolute path with a %d slot for the file number: 1 is the file being written, 2 the rotated
     * older one. It stays null until init runs, and while null writeLog writes nothing.
     */
    private static String logFilePattern;
    /**
     * Used only inside class-synchronized methods (writeLog and writeDeviceInfo), so this one
     * SimpleDateFormat is never used by two threads at once.
     */
    private static final SimpleDateFormat timestampFormat;
    /**
     * Counts writes since the last size check, so the file length is read only about once per
     * thousand lines.
     */
    private static int writeCount;
    public static boolean loggingEnabled;
    /**
     * Only messages whose tag is in this set are written; a null set writes nothing.
     */
    public static HashSet<String> enabledTags;
    /**
     * When true, lines are also forwarded to the log dispatcher in release builds; non-release
     * builds always forward.
     */
    public static boolean remoteLogging;
    private static boolean isRelease;
    private static boolean debugInfoEnabled;
    private static String packageName;
    private static String versionName;
    private static String buildType;
    private static String buildInfo;
    /**
     * Limits the retry after an IOException to one per process; nothing resets it.
     */
    private static boolean reinitDone;
    public JSONObject json;

    static {
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        writeCount = 0;
        isRelease = false;
        buildType = null;
        reinitDone = false;
    }

    public UpstreamEvent() {
    }

    /**
     * bType must not be null, since equals is called on it. The internal files directory is used
     * when external storage is not mounted or has no app directory. init ends by rotating an
     * oversized file 1 and writing the device header, which appears only when debug info is
     * enabled.
     */
    public static void init(Context context, boolean isDebugInfoEnabled, String pName, String bType, String vName, String bInfo) {
        if (Environment.getExternalStorageState().equals("mounted")) {
            File file = context.getExternalFilesDir(null);
            if (file != null) {
                UpstreamEvent.logFilePattern = file.getAbsolutePath() + File.separator + "fsdump.%d.dat";
            } else
                UpstreamEvent.logFilePattern = context.getFilesDir().getAbsolutePath() + File.separator + "fsdump.%d.dat";
        } else {
            UpstreamEvent.logFilePattern = context.getFilesDir().getAbsolutePath() + File.separator + "fsdump.%d.dat";
        }
        UpstreamEvent.debugInfoEnabled = isDebugInfoEnabled;
        UpstreamEvent.isRelease = bType.equals("release");
        UpstreamEvent.buildType = bType;
        UpstreamEvent.versionName = vName;
        UpstreamEvent.buildInfo = bInfo;
        if (pName == null || pName.length() != 0)
            UpstreamEvent.packageName = pName;
        else
            UpstreamEvent.packageName = null;
        UpstreamEvent.rotateIfNeeded();
        UpstreamEvent.writeDeviceInfo();
    }

    public synchronized static void log(String tag, String level, String message) {
        // Every call targets file 1 and counts as customer visible. Such lines are written even in
        // release builds, with their URLs shortened.
        UpstreamEvent.writeLog(tag, level, message, String.format(Locale.US, logFilePattern, new Object[]{(Integer) 1}), true);
    }

    synchronized private static void writeLog(String tag, String level, String message, String filePath, boolean customerVisible) {
        // All of these must hold: logging enabled, the tag in the enabled set, init already run,
        // and either a customer-visible message or a non-release build.
        if (UpstreamEvent.loggingEnabled && (customerVisible || !UpstreamEvent.isRelease) && UpstreamEvent.enabledTags != null && UpstreamEvent.enabledTags.contains(tag) && UpstreamEvent.logFilePattern != null) {
            // After more than 1000 writes, the size of file 1 is checked; at 5242880 bytes (5 MiB)
            // it is rotated and a fresh device header written. The counter resets whether or not
            // rotation happened.
            if (UpstreamEvent.writeCount > 1000) {
                File file = new File(String.format(Locale.US, UpstreamEvent.logFilePattern, 1));
                if (file.length() >= 5242880L) {
                    UpstreamEvent.rotateLogs();
                    UpstreamEvent.writeDeviceInfo();
                }
                UpstreamEvent.writeCount = 0;
            } else {
                ++UpstreamEvent.writeCount;
            }
            try {
                // The file is opened in append mode and closed after each line, so nothing stays
                // buffered between calls.
                BufferedWriter bw = new BufferedWriter(new FileWriter(filePath, true), 1024);
                String header = tag + "[" + level + "] " + UpstreamEvent.timestampFormat.format(Calendar.getInstance().getTime()) + ": ";
                String content = customerVisible ? UpstreamEvent.abbreviateUrls(message) : message;
                bw.write(header + content);
                bw.newLine();
                bw.close();
                if (UpstreamEvent.remoteLogging || !UpstreamEvent.isRelease) {
                    TimingState ts = ServiceLocator.getInstance().timingState;
                    long elapsed = System.currentTimeMillis() - ts.startTime;
                    LogDispatcher dispatcher = ts.dispatcher;
                    // The forwarded line carries the milliseconds since the timing state's start
                    // time, together with the same header and text written to the file.
                    dispatcher.taskQueue.enqueue(new LogDispatcher.LogLineTask(dispatcher, elapsed, header + content));
                }
            } catch (IOException ioException) {
                // A failed write re-runs init with the stored settings and retries the same line
                // to the same path once.
                if (!UpstreamEvent.reinitDone) {
                    UpstreamEvent.reinitDone = true;
                    UpstreamEvent.init(MobileSecurityApplication.getInstance(), UpstreamEvent.debugInfoEnabled, UpstreamEvent.packageName, UpstreamEvent.buildType, UpstreamEvent.versionName, UpstreamEvent.buildInfo);
                    UpstreamEvent.writeLog(tag, level, message, filePath, customerVisible);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Shortens the first capturing group of each WEB_URL match to its first 13 characters, three
     * dots and its last 4 characters. For a 30-character URL that keeps characters 0 to 12 and 26
     * to 29. String.replace changes every occurrence of that text in the message.
     */
    private static String abbreviateUrls(String message) {
        Pattern urlPattern = Patterns.WEB_URL;
        Matcher matcher = urlPattern.matcher(message);

        while (matcher.find()) {
            String group = matcher.group(1);
            String url = matcher.group(1);
            int max = Math.min(13, url.length());
            String substringHead = url.substring(0, max);
            String substringTail = url.substring(url.length() - 4);
            String abbreviation = substringHead + "..." + substringTail;
            message = message.replace(group, abbreviation);
        }

        return message;
    }

    /**
     * Returns true only when a chooser was started with at least one attachment. The selector
     * restricts handlers to apps that accept a mailto URI, while the main intent carries several
     * file streams.
     */
    public static boolean shareLogs(Context context, String authorityPostfix) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        Intent intent1 = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + UpstreamEvent.supportEmail));
        intent.setSelector(intent1);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{UpstreamEvent.supportEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, "SAFE Android Log");
        intent.putExtra(Intent.EXTRA_TEXT, "Please describe the problem here:");
        ArrayList<Uri> files = new ArrayList();
        boolean fileFound = false;
        File logFolder = (new File(UpstreamEvent.logFilePattern)).getParentFile();
        if (logFolder != null) {
            String[] logFileNames = logFolder.list();
            String latestCrashFile = null;
            if (logFileNames != null) {
                // Log files are recognized by the part of the file name pattern before %d, so both
                // file 1 and file 2 are attached.
                String[] fsdumptokens = "fsdump.%d.dat".split("%");
                String pattern = fsdumptokens[0];
                int i = 0;

                for (int ref = logFileNames.length; i < ref; ++i) {
                    String logFileName = logFileNames[i];
                    if (logFileName.startsWith("MobileSecurityCrash")) {
                        // Of all crash files, only the one whose name sorts greatest in string
                        // order is attached.
                        if (latestCrashFile == null || latestCrashFile.compareTo(logFileName) < 0) {
                            latestCrashFile = logFileName;
                        }
                    } else if (logFileName.startsWith(pattern)) {
                        File logFile = new File(logFolder, logFileName);
                        // Files are shared as content URIs through the FileProvider whose
                        // authority is the given prefix plus .fileprovider. That provider must
                        // cover the log folder, or getUriForFile throws.
                        Uri uri = FileProvider.getUriForFile(context, authorityPostfix + ".fileprovider", logFile);
                        files.add(uri);
                    }
                }
            }

            if (latestCrashFile != null) {
                File latestCrash = new File(logFolder, latestCrashFile);
                Uri latestCrashUri = FileProvider.getUriForFile(context, authorityPostfix + ".fileprovider", latestCrash);
                files.add(latestCrashUri);
            }

            if (files.size() > 0) {
                intent.putExtra(Intent.EXTRA_STREAM, files);

                try {
                    context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.io_upstream_action_send_log)));
                    fileFound = true;
                } catch (ActivityNotFoundException activityNotFoundException) {
                }
            }
        }

        return fileFound;
    }

    /**
     * Same 5 MiB check as in writeLog, run from init regardless of writeCount.
     */
    private static void rotateIfNeeded() {
        File file = new File(String.format(Locale.US, logFilePattern, 1));
        if (file.length() >= 5242880L) {
            rotateLogs();
            writeDeviceInfo();
        }
    }

    /**
     * Drops file 2 and renames file 1 to file 2, leaving no file 1 until the next append creates
     * it. The loop body runs once, with i equal to 1.
     */
    private static void rotateLogs() {
        File oldFile = new File(String.format(Locale.US, logFilePattern, 2));
        if (oldFile.exists()) {
            oldFile.delete();
        }

        for (int i = 1; i > 0; i--) {
            File file = new File(String.format(Locale.US, logFilePattern, 1));
            if (file.exists() && file.renameTo(new File(String.format(Locale.US, logFilePattern, i + 1))) && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * When device info is enabled, appends a timestamped version line to file 1, followed by
     * manufacturer, model, Android version, fingerprint, hardware, ABIs and VM version. Any
     * failure is ignored.
     */
    private static synchronized void writeDeviceInfo() {
        if (UpstreamEvent.debugInfoEnabled && UpstreamEvent.logFilePattern != null) {
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(String.format(Locale.US, logFilePattern, new Object[]{(Integer) 1}), true), 1024);
                String format = UpstreamEvent.timestampFormat.format(Calendar.getInstance().getTime());
                bw.write(format);
                bw.write(": ");
                bw.write("Version: " + UpstreamEvent.versionName + " " + buildInfo);
                bw.newLine();
                bw.write(String.format(Locale.US, "Manufacturer: %s\n", Build.MANUFACTURER));
                bw.write(String.format(Locale.US, "Model: %s\n", Build.MODEL));
                bw.write(String.format(Locale.US, "Brand: %s\n", Build.BRAND));
                bw.write(String.format(Locale.US, "Android version: %s %s %s\n", Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, Build.VERSION.CODENAME));
                bw.write(String.format(Locale.US, "Fingerprint: %s\n", Build.FINGERPRINT));
                bw.write(String.format(Locale.US, "Hardware: %s\n", Build.HARDWARE));
                bw.write(String.format(Locale.US, "ABIs: %s\n", Arrays.toString(Build.SUPPORTED_ABIS)));
                bw.write(String.format(Locale.US, "VM version: %s\n", System.getProperty("java.vm.version")));
                bw.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Copies template through its string form, so the caller's template is not changed. It then
     * sets time.create_timestamp and a random event_id before merging in a copy of content through
     * JsonUtils.JsonMerge. PendingRequest later writes send_timestamp into this time object.
     */
    public UpstreamEvent(JSONObject template, JSONObject content) throws JSONException {
        json = new JSONObject(template.toString());
        JSONObject item = new JSONObject();
        long timestamp = System.currentTimeMillis();
        item.put("create_timestamp", timestamp);
        json.put("time", item);
        json.put("event_id", UUID.randomUUID().toString());
        if (content != null) {
            JSONObject copy = new JSONObject(content.toString());
            JsonUtils.JsonMerge.merge(copy, json, false);
        }
    }

    /**
     * Wraps obj directly, without copying; PendingRequest uses this when restoring stored events.
     */
    public UpstreamEvent(JSONObject obj) {
        json = obj;
    }

    @Override
    public final String toString() {
        return json.toString();
    }

    /**
     * Requires the top-level ids and type, time.create_timestamp and consent. It also requires the
     * application name, version and package name, and the device fields down to operating_system
     * kind and version. Only presence is checked, except that consent must contain
     * product_improvement or a true force_send. A nested key holding a non-object throws
     * JSONException, which is logged and yields false.
     */
    public final boolean isValid() {
        try {
            if (!json.has("event_id")) {
                return false;
            } else if (!json.has("source")) {
                return false;
            } else if (!json.has("format")) {
                return false;
            } else if (!json.has("tenant_id")) {
                return false;
            } else if (!json.has("type")) {
                return false;
            } else if (!json.has("time")) {
                return false;
            } else if (!(json.getJSONObject("time").has("create_timestamp"))) {
                return false;
            } else if (!json.has("consent")) {
                return false;
            } else {
                JSONObject consent = json.getJSONObject("consent");
                if (!consent.has("product_improvement") && !consent.optBoolean("force_send", false)) {
                    return false;
                } else if (!json.has("application")) {
                    return false;
                } else {
                    JSONObject application = json.getJSONObject("application");
                    if (!application.has("name")) {
                        return false;
                    } else if (!application.has("version")) {
                        return false;
                    } else if (!application.has("package_name")) {
                        return false;
                    } else if (!json.has("device")) {
                        return false;
                    } else {
                        JSONObject device = json.getJSONObject("device");
                        if (!device.has("device_id")) {
                            return false;
                        } else if (!device.has("manufacturer")) {
                            return false;
                        } else if (!device.has("model")) {
                            return false;
                        } else if (!device.has("language")) {
                            return false;
                        } else if (!device.has("display_resolution")) {
                            return false;
                        } else if (!device.has("operating_system")) {
                            return false;
                        } else {
                            JSONObject os = device.getJSONObject("operating_system");
                            if (!os.has("kind")) {
                                return false;
                            } else {
                                if (os.has("version")) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            UpstreamLog.logError("Upstream.UpstreamEvent", e.toString());
            return false;
        }
    }

    /**
     * Returns true when force_send is true, otherwise the product_improvement value, otherwise
     * null when neither is set or consent is absent. A product_improvement that getBoolean cannot
     * read is logged and also yields null.
     */
    public final Boolean getConsent() {
        Boolean consent = null;
        try {
            if (json.has("consent")) {
                JSONObject jsonConsent = json.getJSONObject("consent");
                if (jsonConsent.optBoolean("force_send", false)) {
                    consent = true;
                } else if (jsonConsent.has("product_improvement")) {
                    consent = jsonConsent.getBoolean("product_improvement");
                }
            }
        } catch (JSONException e) {
            UpstreamLog.logError("Upstream.UpstreamEvent", e.toString());
            UpstreamLog.logError("Upstream.UpstreamEvent", Log.getStackTraceString(e));
        }

        return consent;
    }
}
