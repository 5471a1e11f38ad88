/*
 * Feeds application events into app.scan.DataPipeline. The constructor makes this object the
 * upstream logger, initializes the pipeline, pushes tenant and license context, and registers for
 * service-config updates, as the reporter and as a settings listener. trackEvent then turns each
 * numbered event and its positional values into a screen view, click, crash or application action,
 * usually with a small JSON payload. Tenant-id changes and the heartbeat event re-push context,
 * and each services update reconfigures the pipeline endpoint. Event numbers that no case matches
 * do nothing.
 */
package com.telteno.ms.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.doorman.DoormanHelper;
import com.telteno.ms.doorman.DoormanHelperListener;
import com.telteno.ms.doorman.DoormanServicesJSON;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import app.scan.ExploitationProtectionController;
import app.scan.InfectionMonitor;
import app.scan.NotificationHelper;
import app.scan.ProtectionManager;
import app.scan.UpstreamLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is package-private, so instances are created only from within
 * com.telteno.ms.tracking; the synchronized trackEvent is the only method that touches
 * initialEventSent.
 */
public class DataPipelineTracker
    implements ITrackingHelper, UpstreamLog.Logger, app.scan.ChangeListener, app.scan.ReporterRegistry.Reporter {

    /**
     * Per-instance and not persisted, so a launch is tracked on the first event 0 that each new
     * instance receives.
     */
    private boolean initialEventSent = false;

    /**
     * On each services update, replaces the pipeline's analytics URL, headers and params; every
     * object on the path allowed_apis.dis2.analytics must be non-null or this throws.
     */
    private final DoormanHelperListener doormanListener = new DoormanHelperListener() {
        @Override
        public final void onServicesUpdated(final DoormanServicesJSON doormanServicesJSON) {
            app.scan.DataPipeline.configure(doormanServicesJSON.allowed_apis.dis2.analytics.serviceUrl,
                    doormanServicesJSON.allowed_apis.dis2.analytics.headers,
                    doormanServicesJSON.allowed_apis.dis2.analytics.params);
        }
    };

    @Override
    public final void log(final int severity, final String msg, final String msg2) {
        final Object[] logArgs = {severity, msg, msg2};
    }

    @Override
    public final void write(final String key, final String value) {
        final Object[] logArgs = {6, key, value};
    }

    /**
     * Only toggles the pipeline; trackEvent does not check any enabled state itself and hands
     * every event on.
     */
    @Override
    public final void setTrackingEnabled(final boolean enabled) {
        app.scan.DataPipeline.setEnabled(enabled);
    }

    /**
     * Keeps DataPipeline.init ahead of every other pipeline call made here, and pushes tenant and
     * license context before registering the listeners and reporter that can call back later.
     */
    DataPipelineTracker(final Context context) {
        app.scan.UpstreamLog.setLogger(this);
        app.scan.DataPipeline.init(context);
        reportTenantId();
        DoormanHelper.getInstance().listeners.add(doormanListener);
        app.scan.ReporterRegistry.setReporter(this);
        reportLicenseInfo();
        ApplicationSettings.isBatchEditing().addListener(this);
    }

    /**
     * Invoked for every settings change; only the TENANT_ID key, matched by reference, causes the
     * tenant context to be pushed again.
     */
    @Override
    public final void onChanged(final Object key) {
        if (key == ApplicationSettings.Key.TENANT_ID) {
            MobileSecurityApplication.getInstance();
            reportTenantId();
        }
    }

    /**
     * Reporting sends nothing directly; it only asks the doorman client to refresh.
     */
    @Override
    public final void report() {
        DoormanHelper.getInstance().client.refresh();
    }

    /**
     * Values are positional and each case indexes or casts them without checking length or type.
     * Too few values throws ArrayIndexOutOfBoundsException, except in cases 61, 65 and 66, whose
     * catch of Exception swallows it. The synchronized modifier makes the check-and-set of
     * initialEventSent in case 0 happen once even with concurrent callers.
     */
    @Override
    public final synchronized void trackEvent(int event, final Object... values) {
        switch (event) {
        case 5:
            // Values that are not trackable views are skipped silently; a view named "home" is
            // sent as "msclient:view:home".
            if (values[0] instanceof com.telteno.ms.tracking.TrackingHelper.ITrackableView) {
                app.scan.DataPipeline
                        .trackScreenView("msclient:view:"
                                + ((TrackingHelper.ITrackableView) values[0])
                                        .getScreenName());
            }
            break;
        case 31:
            final JSONObject registration = new JSONObject();
            try {
                registration.put("type", (String) "completed");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            // The payload always carries type "completed"; no value from the caller is used for
            // this event.
            app.scan.DataPipeline.trackApplicationAction("registration", registration, null, true);
            break;
        case 45:
            final String eulaVersion = (String) values[0];
            // A null or empty version does nothing. Otherwise the account config is set first,
            // then sign-in is tracked as completed, then the pipeline is stopped.
            if (!TextUtils.isEmpty(eulaVersion)) {
                app.scan.DataPipeline.setTrackingConfig(new app.scan.AccountInfo(eulaVersion));
                app.scan.DataPipeline.trackSignIn(app.scan.DataPipeline.SignInState.COMPLETED);
                app.scan.DataPipeline.stop();
            }
            break;
        case 0:
            // Launch is sent before the screen view, so the very first event 0 produces a launch
            // followed by a view.
            if (!this.initialEventSent) {
                app.scan.DataPipeline.trackLaunch();
                this.initialEventSent = true;
            }
            if (values[0] instanceof TrackableActivity) {
                final String screenName = ((TrackableActivity) values[0]).
                    getScreenName();
                // An activity returning a null screen name sends no view, but it still counts
                // toward the one-time launch above.
                if (null != screenName) {
                    app.scan.DataPipeline.trackScreenView("msclient:view:" + screenName);
                }
            }
            break;
        case 6:
            reportLicenseInfo();

            // Only the "automatic" trigger attaches malware counts and notification state. Any
            // other value, including null, goes straight to the heartbeat actions below, while
            // license info is re-pushed in every case.
            if ("automatic".equals(values[0])) {
                    final AbstractMap values1 = new HashMap<>();

                    final InfectionMonitor tracker = ProtectionManager.getInstance().tracker;
                    // Both counts go into one gauge named "malware": 2 infected and 1 risky give
                    // {av_infection_count: 2, av_pua_count: 1}. The gauge list is passed second
                    // and the first list is empty.
                    values1.put("msclient.featurestatus.av_infection_count", tracker.infectedCount);
                    values1.put("msclient.featurestatus.av_pua_count", tracker.riskyCount);
                    final LinkedList<app.scan.MarketingData.Gauge> experiments = new LinkedList<>();
                    experiments.add(new app.scan.MarketingData.Gauge("malware", values1));
                    app.scan.DataPipeline.setExperiments(new LinkedList<>(), experiments);

                    new NotificationHelper(MobileSecurityApplication.getInstance()).reportNotificationState();
            }

            final JSONObject timeSinceLastHeartbeat = new JSONObject();
            try {
                // The time since the last heartbeat is read here, and the timer is reset only at
                // the end of this case, so the value spans the whole interval since the previous
                // reset.
                timeSinceLastHeartbeat.put("time_since_last_heartbeat", TrackingHelper.getTimeSinceLastHeartbeat());
            } catch (JSONException e) {
                /* ignore */
            }
            app.scan.DataPipeline.trackApplicationAction("alive", timeSinceLastHeartbeat, null, true);

            final JSONObject navigationCount = new JSONObject();
            try {
                navigationCount.put("ignored_system_ui_event_count", FsAccessibility.getNavigationCount());
            } catch (JSONException ignore) {
            }
            final JSONObject actionCount = new JSONObject();
            try {
                actionCount.put("ignored_coctailbar_service_event_count", FsAccessibility.getGlobalActionCount());
            } catch (JSONException ignore) {
            }
            // The two counters go out as two separate actions under the same name rather than as
            // one merged payload.
            app.scan.DataPipeline.trackApplicationAction("msclient:ignored_accessibility_events", navigationCount, null, true);
            app.scan.DataPipeline.trackApplicationAction("msclient:ignored_accessibility_events", actionCount, null, true);

            final JSONObject parentalControlState = new JSONObject();
            try {
                final ExploitationProtectionController instance = ExploitationProtectionController.getInstance();
                final boolean isBatchEditing = ParentalControlSettings.loadFromFile().isBatchEditing();
                // Enabled only when the license tier allows parental control, a master password
                // exists and the loaded settings report batch editing. The && operator skips the
                // later checks once one fails, and only JSONException is caught here.
                final boolean isParentalControlEnabled = app.scan.FeatureFlag.LicenseTier.current().isAllowed(instance.context, app.scan.FeatureFlag.PARENTAL_CONTROL) && FSMSPasswordUtility.hasMasterPassword() && isBatchEditing;
                parentalControlState.put("parental_control_enabled", isParentalControlEnabled);
            } catch (JSONException ignore) {
            }
            app.scan.DataPipeline.trackApplicationAction("msclient:parental_control_state", parentalControlState, null, true);

            // These resets must stay after the reads above, so that each heartbeat payload carries
            // the values accumulated since the previous reset.
            FsAccessibility.resetGlobalActionCount();
            FsAccessibility.resetNavigationCount();

            TrackingHelper.resetHeartbeatTimer();
            break;
        case 11:
            // Expects block type, browser and the digiparenting flag at values[0..2], the order
            // that SafeBrowserTracker uses for event 11.
            app.scan.DataPipeline.trackClick("msclient:view:browser", "block_page", buildBlockPageJson(values));
            break;
        case 65:
            try {
                final JSONObject jsonObject = new JSONObject();
                // Both status and error are taken from values as given, and any failure, including
                // a missing value, drops the whole event.
                jsonObject.put("fcm_status", values[0]);
                jsonObject.put("fcm_error", values[1]);
                app.scan.DataPipeline.trackApplicationAction("msclient:fcm_registration_completed", jsonObject, null, false);
            } catch (final Exception e) {
                /* ignore */
            }
            break;
        case 66:
            try {
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("fail_reason", values[0]);
                app.scan.DataPipeline.trackApplicationAction("msclient:push_service_registration_completed", jsonObject, null, false);
            } catch (final Exception e) {
                /* ignore */
            }
            break;
        case 41:
            final JSONObject pushNotificationReceived = new JSONObject();
            try {
                // Lowercasing with Locale.US keeps the result independent of the device locale; a
                // null type becomes the string "null". Opt-out and campaign id are expected at
                // values[1] and values[2].
                pushNotificationReceived.put("push_notification_type", String.valueOf(values[0]).toLowerCase(Locale.US));
                pushNotificationReceived.put("opt-out", values[1]);
                pushNotificationReceived.put("pns_campaign_id", values[2]);
            } catch (JSONException ignore) {
            }
            app.scan.DataPipeline.trackApplicationAction("msclient:push_notification:received", pushNotificationReceived, null, true);
            break;
        case 44:
            // Events 44, 55, 43 and 42 share buildPushJson and differ only in view and control
            // name; SafeBrowserTracker sends event 44 with type, url and campaign id in that
            // order.
            app.scan.DataPipeline.trackClickImmediate("msclient:system:push_notification", "notification", buildPushJson(values), true);
            break;
        case 55:
            app.scan.DataPipeline.trackClickImmediate("msclient:view:dialog:push_notification", "close_button", buildPushJson(values), true);
            break;
        case 43:
            app.scan.DataPipeline.trackClickImmediate("msclient:view:dialog:push_notification", "action_button", buildPushJson(values), true);
            break;
        case 42:
            app.scan.DataPipeline.trackClickImmediate("msclient:view:dialog:push_notification", "back_button", buildPushJson(values), true);
            break;
        case 56: {
            // Cases 56 to 60 each wrap values[0] as "version". Case 56 records a view of
            // license_terms, and cases 57 to 60 record clicks on its controls.
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("version", values[0]);
            } catch (final JSONException e) {
                /* ignore */
            }
            app.scan.DataPipeline.trackViewWithContext("license_terms", jsonObject);
            break;
        }
        case 57: {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("version", values[0]);
            } catch (final JSONException e) {
                /* ignore */
            }
            app.scan.DataPipeline.trackClick("license_terms", "ok_button", jsonObject);
            break;
        }
        case 58: {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("version", values[0]);
            } catch (final JSONException e) {
                /* ignore */
            }
            app.scan.DataPipeline.trackClick("license_terms", "messageEulaChangedViewSkipButton", jsonObject);
            break;
        }
        case 59: {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("version", values[0]);
            } catch (final JSONException e) {
                /* ignore */
            }
            app.scan.DataPipeline.trackClick("license_terms",
                    "messageEulaChangedViewLicenseTermsLinkAction",
                    jsonObject);
            break;
        }
        case 60: {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("version", values[0]);
            } catch (final JSONException e) {
                /* ignore */
            }
            app.scan.DataPipeline.trackClick("license_terms", "messageEulaChangedViewPrivacyTermsLinkAction", jsonObject);
            break;
        }
        case 22:
            reportLicenseInfo();
            break;
        case 25:
            app.scan.DataPipeline.trackApplicationAction("msclient.action.app_process_created", null, null, false);
            break;
        case 26:
            // values[0] must be a String or null, otherwise the cast throws ClassCastException;
            // null is passed through as the install info.
            final String installInfo = (String) values[0];
            app.scan.DataPipeline.setMarketingData(new app.scan.MarketingData("install", installInfo));
            break;
        case 61:
            try {
                // Both casts and the indexing sit inside the catch of Exception, so a wrong type
                // or a missing value drops the crash report without any trace.
                final String reason = (String) values[0];
                final Throwable throwable = (Throwable) values[1];
                app.scan.DataPipeline.trackCrash(new app.scan.ErrorData(reason, throwable));
            } catch (Exception e) {
                /* ignore */
            }
            break;
        case 62:
            final JSONObject wrongCert = new JSONObject();
            try {
                wrongCert.put("package_name", values[0]);
            } catch (JSONException ignore) {
            }
            // Cases 62, 63, 64 and 67 are the only cases that call flush() right after tracking
            // their action.
            app.scan.DataPipeline.trackApplicationAction("msclient:tampering_check:wrong_certificate", wrongCert, null, true);
            app.scan.DataPipeline.flush();
            break;
        case 63:
            final JSONObject wrongPackage = new JSONObject();
            try {
                wrongPackage.put("expected_package_name", values[0]);
                wrongPackage.put("current_package_name", values[1]);
            } catch (JSONException ignore) {
            }
            app.scan.DataPipeline.trackApplicationAction("msclient:tampering_check:wrong_package_name", wrongPackage, null, true);
            app.scan.DataPipeline.flush();
            break;
        case 64:
            final JSONObject wrongInstaller = new JSONObject();
            try {
                wrongInstaller.put("package_name", values[0]);
                wrongInstaller.put("installer_name", values[1]);
            } catch (JSONException ignore) {
            }
            app.scan.DataPipeline.trackApplicationAction("msclient:tampering_check:wrong_installer_name", wrongInstaller, null, true);
            app.scan.DataPipeline.flush();
            break;
        case 67:
            final JSONObject failInfo = new JSONObject();
            try {
                failInfo.put("error", values[0]);
                failInfo.put("job_type", values[1]);
            } catch (final JSONException ignore) {
            }
            app.scan.DataPipeline.trackApplicationAction("msclient:ultralight:file_scan_failed", failInfo, null, true);
            app.scan.DataPipeline.flush();
            break;
        case 68:
            final JSONObject cosmosRequestData = new JSONObject();
            try {
                cosmosRequestData.put("forced", values[0]);
                cosmosRequestData.put("source", values[1]);
            } catch (final JSONException ignore) {
                /*ignore*/
            }
            app.scan.DataPipeline.trackApplicationAction("msclient:cosmos_manager:cosmos_settings_request", cosmosRequestData, null, false);
            break;
        case 52:
            final JSONObject data = new JSONObject();
            try {
                data.put("response_code", values[0]);
            } catch (final JSONException ignore) {
                /*ignore*/
            }
            app.scan.DataPipeline.trackApplicationAction("msclient:digiparenting:cosmos_settings_received", data, null, false);
            break;
        case 51:
            final JSONObject cosmosNotification = new JSONObject();
            // Sent with an empty JSON object, not null, and without reading any values.
            app.scan.DataPipeline.trackApplicationAction("msclient:digiparenting:cosmos_refresh_push_msg_received", cosmosNotification, null, false);
            break;
        case 49:
            final JSONObject switchUserFinish = new JSONObject();
            try {
                switchUserFinish.put("result", values[0]);
            } catch (final JSONException ignore) {
                /* ignore */
            }
            app.scan.ErrorData _errorData;
            // values[0] must be non-null. When it equals "error", values[1] becomes the error
            // message with category OTHER; otherwise no error data is attached. For example,
            // ("ok") sends result ok with null error data, and ("error", "timeout") also attaches
            // ErrorData("timeout", OTHER).
            if (values[0].equals("error")) {
                _errorData = new app.scan.ErrorData((String) values[1], app.scan.ErrorData.ErrorCategory.OTHER);
            } else {
                _errorData = null;
            }
            app.scan.DataPipeline.trackApplicationAction("msclient:digiparenting:switch_user:finish", switchUserFinish, _errorData, false);
            break;
        case 48:
            app.scan.DataPipeline.trackScreenView("msclient:view:digiparenting_switch_user_init");
            break;
        case 50:
            final JSONObject parentalControlEnabled = new JSONObject();
            try {
                parentalControlEnabled.put("digiparenting_enabled", values[0]);
            } catch (final JSONException ignored) {
            }
            app.scan.DataPipeline.trackApplicationAction("msclient:parental_control:time_limit_reached", parentalControlEnabled, null, false);
            break;
        case 69:
            app.scan.DataPipeline.trackApplicationAction("msclient:action:ccr_credentials_from_msp_received", null, null, false);
            break;
        case 53: {
            app.scan.DataPipeline.trackApplicationAction("family_rules_enabled_adult", null, null, false);
            break;
        }
        case 47: {
            app.scan.DataPipeline.trackApplicationAction("family_rules_enabled_child", null, null, false);
            break;
        }
        case 54: {
            app.scan.DataPipeline.trackApplicationAction("family_rules_not_supported", null, null, false);
            break;
        }
        case 70: {
            // Expects eight values in this fixed order; a shorter array throws before anything is
            // tracked, since only JSONException is caught.
            final JSONObject powerSettings = new JSONObject();
            try {
                powerSettings.put("is_background_restricted", values[0]);
                powerSettings.put("app_standby_bucket", values[1]);
                powerSettings.put("is_power_save_mode", values[2]);
                powerSettings.put("is_device_idle_mode", values[3]);
                powerSettings.put("is_interactive", values[4]);
                powerSettings.put("battery_percentage", values[5]);
                powerSettings.put("is_ignoring_battery_optimizations", values[6]);
                powerSettings.put("when", values[7]);
            } catch (final JSONException e) {
                //ignore
            }
            app.scan.DataPipeline.trackApplicationAction("current_power_settings", powerSettings, null, false);
            break;
        }
        case 71: {
            final JSONObject userAgentRegexFailed = new JSONObject();
            try {
                // SafeBrowserTracker sends event 71 with the failed user agent as the only value.
                userAgentRegexFailed.put("failed_user_agent", values[0]);
            } catch (final JSONException e) {
                //ignore
            }
            app.scan.DataPipeline.trackApplicationAction("safe_browser_user_agent_regular_expression_failed", userAgentRegexFailed, null, false);
            break;
        }
        case 72: {
            app.scan.DataPipeline.trackApplicationAction("huawei_ultra_battery_exploitation_detected", null, null, false);
            break;
        }
        case 73: {
            // Cases 73 to 78 record the instructions view and its follow-up view; the button
            // clicks on them go through trackClickImmediate with no payload.
            app.scan.DataPipeline.trackView("msclient:view:huawei_ultra_battery_instructions");
            break;
        }
        case 74: {
            app.scan.DataPipeline.trackClickImmediate("msclient:view:huawei_ultra_battery_instructions", "settings_button", null, false);
            break;
        }
        case 75: {
            app.scan.DataPipeline.trackClickImmediate("msclient:view:huawei_ultra_battery_instructions", "continue_button", null, false);
            break;
        }
        case 76: {
            app.scan.DataPipeline.trackView("msclient:view:huawei_ultra_battery_instructions_followup");
            break;
        }
        case 77: {
            app.scan.DataPipeline.trackClickImmediate("msclient:view:huawei_ultra_battery_instructions_followup", "yes_button", null, false);
            break;
        }
        case 78: {
            app.scan.DataPipeline.trackClickImmediate("msclient:view:huawei_ultra_battery_instructions_followup", "no_button", null, false);
            break;
        }
        case 79: {
            app.scan.DataPipeline.trackApplicationAction("guest_mode_exploitation_detected", null, null, false);
            break;
        }
        case 80: {
            // values[0] must already be a JSONObject, which is passed through unchanged; anything
            // else throws ClassCastException.
            app.scan.DataPipeline.trackApplicationAction("notification_channel_status", (JSONObject) values[0], null, false);
            break;
        }
        case 81: {
            app.scan.DataPipeline.trackApplicationAction("time_zone_exploitation_detected", null, null, false);
            break;
        }
        case 82: {
            final JSONObject warningDialogInfo = new JSONObject();
            try {
                warningDialogInfo.put("activity_variant", values[0]);
                final Object pressedButton = values[1];
                // The pressed button is added only when non-null, so a dialog closed without a
                // press sends only activity_variant.
                if (pressedButton != null) {
                    warningDialogInfo.put("pressed_button", pressedButton);
                }
            }
            catch (JSONException e) {
                //ignore
            }
            app.scan.DataPipeline.trackApplicationAction("background_restriction_warning_activity", warningDialogInfo, null, false);
            break;
        }
        case 83: {
            app.scan.DataPipeline.trackApplicationAction("pc_settings_cleared_bug_detected", null, null, true);
            break;
        }
        case 84: {
            app.scan.DataPipeline.trackApplicationAction("pc_settings_cleared_bug_instructions_shown", null, null, false);
            break;
        }
        case 85: {
            app.scan.DataPipeline.trackApplicationAction("pc_settings_cleared_bug_fixed", null, null, true);
            break;
        }
        case 86: {
            app.scan.DataPipeline.trackApplicationAction("screen_pinning_exploitation_detected", null, null, false);
            break;
        }
        default:
          break;
        }
    }

  /**
   * Reads block type, browser and digiparenting flag from values[0..2]. A missing entry throws
   * ArrayIndexOutOfBoundsException to the caller, since only JSONException is caught.
   */
  private static JSONObject buildBlockPageJson(final Object[] values) {
    final JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("block_type", values[0]);
      jsonObject.put("blocked_browser", values[1]);
      jsonObject.put("digiparenting_enabled", values[2]);
    } catch (JSONException e) {
      /* ignore */
    }
    return jsonObject;
  }

  /**
   * Shared by the push click events: it builds a lowercased type, url and campaign id from
   * values[0..2]. For example, ("ALERT", url, "c1") gives push_notification_type "alert" and
   * pns_campaign_id "c1".
   */
  private static JSONObject buildPushJson(final Object[] values) {
    final JSONObject pushNotificationInfo = new JSONObject();
    try {
      pushNotificationInfo.put("push_notification_type", String.valueOf(values[0]).toLowerCase(Locale.US));
      pushNotificationInfo.put("url", values[1]);
      pushNotificationInfo.put("pns_campaign_id", values[2]);
    } catch (JSONException e) {
      // Ignore
    }
    return pushNotificationInfo;
  }

  /**
   * Builds license state and expiry from the update information and hands them to the pipeline as
   * "v1.0" data. It is called at construction and for events 6 and 22.
   */
  private static void reportLicenseInfo() {
    final FsmsUpdateInformation instance = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getInstance());

    final JSONObject content = new JSONObject();
    try {
      content.put("license", instance.getServiceState().toString());
      // expires_at is the expiry Date's epoch milliseconds as a decimal string; a getTime() of
      // 12345 becomes "12345".
      content.put("expires_at", Long.valueOf(instance.getDate().getTime()).toString());
    } catch (final JSONException e) {
      /* ignore */
    }
    app.scan.DataPipeline.setViewListener(new app.scan.UserAgentData("v1.0", content));
  }

  /**
   * Sends the tenant id from settings together with the fixed label "safe" and the default
   * locale's language code, such as "de" for a German locale. It runs at construction and whenever
   * TENANT_ID changes.
   */
  private static void reportTenantId() {
    final String _tenantId = ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.TENANT_ID);
    final Object[] logArgs = {"safe", _tenantId};
    app.scan.DataPipeline.setSettings(new app.scan.ApiResults("safe", _tenantId, Locale.getDefault().getLanguage()));
  }
}
