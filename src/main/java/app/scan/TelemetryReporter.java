/*
 * Builds a telemetry JSON document from a TelemetryReport, device and app information, and a set
 * of stored boolean settings, then submits it through ClientProvider.service and waits for the
 * result. upload returns true only when the submitted TelemetryRequest completes within four
 * minutes with result 0. A missing service, a JSON failure, an interruption, an execution failure
 * or a timeout all return false. The nested objects (preferences with privacy_flags, infections,
 * the component sections and idle_scan) are all filled in before anything is submitted.
 */
package app.scan;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TelemetryReporter {
    /**
     * Used only to read the app information for the fs_product field.
     */
    private final Context context;

    public TelemetryReporter(Context context) {
        this.context = context;
    }

    public final boolean upload(TelemetryReport telemetryReport) {
        try {
            Context appContext = this.context;
            JSONObject json = new JSONObject();
            json.put("type", "ul-telemetry-v5");
            json.put("uuid", telemetryReport.uuid.toString());
            // Locale.US and UTC make the timestamps come out as ASCII digits in yyyy-MM-dd
            // HH:mm:ss form in one zone, whatever the device locale or time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            json.put("start_time",
                    simpleDateFormat.format(telemetryReport.startTime));
            // end_time is left out entirely, rather than set to null, when the report has no
            // lastSeen time.
            if (telemetryReport.lastSeen != null) {
                json.put("end_time",
                        simpleDateFormat.format(telemetryReport.lastSeen));
            }
            json.put("client_os", ClientInfo.getOsInfo());
            json.put("component", ClientInfo.getSdkInfo());
            json.put("fs_product", ClientInfo.getAppInfo(appContext));
            UltralightSettings instance = UltralightSettings.getInstance();
            JSONObject preferences = new JSONObject();
            // Every boolean setting is written as the integer 1 or 0 rather than as a JSON
            // boolean.
            preferences.put("allow_mobile_data", instance.getBoolean("ULSETT_a3") ? 1 : 0);
            preferences.put("on_install_scan", instance.getBoolean("ULSETT_a1") ? 1 : 0);
            JSONObject privacyFlags = new JSONObject();
            privacyFlags.put("qos_component_telemetry",
                    instance.getBoolean("ULSETT_a5") ? 1 : 0);
            privacyFlags.put("qos_service_telemetry",
                    instance.getBoolean("ULSETT_a6") ? 1 : 0);
            privacyFlags.put("crash_trace", instance.getBoolean("ULSETT_a7") ? 1 : 0);
            privacyFlags.put("crash_dump", instance.getBoolean("ULSETT_a8") ? 1 : 0);
            privacyFlags.put("metadata", instance.getBoolean("ULSETT_a9") ? 1 : 0);
            privacyFlags.put("application_files",
                    instance.getBoolean("ULSETT_a10") ? 1 : 0);
            privacyFlags.put("data_files", instance.getBoolean("ULSETT_a16") ? 1 : 0);
            privacyFlags.put("3rd_party_hash_lookup",
                    instance.getBoolean("ULSETT_a17") ? 1 : 0);
            privacyFlags.put("3rd_party_cloud_upload",
                    instance.getBoolean("ULSETT_a18") ? 1 : 0);
            preferences.put("privacy_flags", privacyFlags);
            json.put("preferences", preferences);
            json.put("test_call", instance.getBoolean("ULSETT_a4") ? 1 : 0);
            json.put("scanned_files_on_install",
                    telemetryReport.filesScannedOnInstall);
            json.put("scanned_files_on_idle",
                    telemetryReport.filesScannedOnIdle);
            json.put("scanned_files_on_memcard_insert",
                    telemetryReport.filesScannedOnMemcardInsert);
            json.put("scanned_files_on_apicall",
                    telemetryReport.filesScannedOnApicall);
            json.put("scanned_files_on_reboot",
                    telemetryReport.filesScannedOnReboot);
            JSONObject infections = new JSONObject();
            infections.put("malware", telemetryReport.malwareInfections);
            infections.put("pua", telemetryReport.puaInfections);
            json.put("infections", infections);
            json.put("scan_verdicts", telemetryReport.scanVerdicts.toJson());
            // Each component section comes from that object's own toJson, so its keys are defined
            // there.
            json.put("lorsp_frs", telemetryReport.lorspFrs.toJson());
            json.put("karma_sdk", telemetryReport.karmaSdk.toJson());
            json.put("scanbox", telemetryReport.scanbox.toJson());
            json.put("mind", telemetryReport.mind.toJson());
            json.put("doorman", telemetryReport.doorman.toJson());
            JSONObject idleScan = new JSONObject();
            idleScan.put("interval_hist",
                    telemetryReport.idleScanIntervals.toJson());
            idleScan.put("wait_hist",
                    telemetryReport.idleScanWaits.toJson());
            json.put("idle_scan", idleScan);
            // Without a service, nothing is submitted and the document built above is discarded.
            if (ClientProvider.service == null) {
                return false;
            }
            // Blocks the calling thread for up to four minutes, so upload must run on a thread
            // that can wait. Only a result of exactly 0 counts as success; any other integer
            // returns false.
            if (((Integer) ClientProvider.service
                    .submit(new TelemetryRequest(json))
                    .get(4, TimeUnit.MINUTES)).intValue() == 0) {
                return true;
            }
            return false;
        } catch (JSONException | InterruptedException | ExecutionException
                | TimeoutException e) {
            return false;
        }
    }
}
