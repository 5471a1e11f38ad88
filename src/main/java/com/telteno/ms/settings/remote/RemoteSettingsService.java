/*
 * Runs one remote-settings pass per queued Intent: it applies XML passed in the Intent or, when
 * none is given, downloads the configuration file whose id differs from the last handled one,
 * provided the subscription is active. RemoteSettingsWorker validates the file and applies it. The
 * service then records the handled file id, broadcasts whether settings changed and, for
 * downloads, reports an apply status upstream. REMOTE_SETTING_FILE_VERSION carries state between
 * runs: it starts at LAST_HANDLED_DOWNLOAD_ID, becomes the applied file id, or moves to "IDLE".
 */
package com.telteno.ms.settings.remote;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.core.app.JobIntentService;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.scan.HttpConnections;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.scan.NotificationHelper;
import app.scan.SecureStorage;
import app.scan.SubscriptionInfo;
import app.scan.SubscriptionManager;
import app.scan.ConfigStore;
import app.scan.UpdateAction;
import app.scan.UpstreamClient;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A service that would update application defaults.
 */
public class RemoteSettingsService extends JobIntentService {

    /**
     * Taken from the application singleton rather than from the service itself; used for the local
     * broadcast and the status request.
     */
    private final Context appContext = MobileSecurityApplication.getInstance();
    static final String PARAMETER_EXTRA_SHOW_NOTIFICATION = "rss.extra.show_notification";
    static final String PARAMETER_EXTRA_XML_CONTENT = "rss.extra.xml_content";
    static final String PARAMETER_EXTRA_REQUEST_ID = "rss.extra.request_id";
    static final String PARAMETER_OUT_EXTRA_CHANGES_MADE = "rss.bc_extra_changes_happened";
    static final String PARAMETER_OUT_EXTRA_REQUEST_ID = "rss.bc_extra_request_id";
    public static final String OUTPUT_INTENT = "rss.bc_remote_settings_handled";
    public static final String OUTPUT_INTENT_LOCAL = "com.example.ms.rss.bc_remote_settings_handled";
    /**
     * Value stored as the handled file version before any download has been recorded; the end of
     * onHandleWork compares against it to switch the version to "IDLE".
     */
    public static final String LAST_HANDLED_DOWNLOAD_ID = "0";

    @Override
    public final void onHandleWork(Intent intent) {
        // Defaults to false, so callers that omit the extra get no user notification even when
        // settings change.
        boolean showNotification = intent.getBooleanExtra(PARAMETER_EXTRA_SHOW_NOTIFICATION, false);
        String xmlContent = intent.getStringExtra(PARAMETER_EXTRA_XML_CONTENT);
        // XML content passed with the intent is applied directly, otherwise the file is downloaded
        boolean isLocalUpdate = xmlContent != null;
        // Seeding happens only while the key is unset, so an existing file id or "IDLE" survives
        // between runs and is what the skip check below compares with.
        if (!isLocalUpdate) {
            SecureStorage settings = ApplicationSettings.isBatchEditing();
            if (settings.getString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION) == null) {
                settings.storeValue(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION, LAST_HANDLED_DOWNLOAD_ID);
            }
        }

        // The worker starts with allHandled true and settingsChanged false, so every path that
        // skips or fails to apply ends as "no changes, all handled".
        RemoteSettingsWorker worker = new RemoteSettingsWorker(showNotification);

        // Check the subscription status before doing anything
        final SubscriptionInfo subInfo = SubscriptionManager.getInstance().getSubscriptionInfo();
        // Expired or Undefined subscriptions skip local XML and downloads alike; allHandled then
        // stays true, so no status request is sent either.
        if (subInfo.status != SubscriptionInfo.ActivationStatus.Expired
                && subInfo.status != SubscriptionInfo.ActivationStatus.Undefined) {
            // If subscription is enabled, process remote configuration
            boolean hasNewFile = true;
            if (xmlContent == null) {
                String settingValue = FsmsUpdateInformation.getInstance(worker.context).getSettingValue27();
                String fileId = FsmsUpdateInformation.getInstance(worker.context).getSettingValue29();
                String handledFileId = ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION);
                // Nothing to download or the file has already been handled
                if (settingValue == null || settingValue.length() == 0 || fileId == null || fileId.equals(handledFileId)) {
                    worker.allHandled = true;
                    hasNewFile = false;
                }
            }
            if (hasNewFile) {
                InputStream ins = null;
                try {
                    if (xmlContent != null) {
                        // Local XML is turned into UTF-8 bytes, the same encoding the declaration
                        // check decodes with.
                        final byte[] bytes = xmlContent.getBytes("UTF-8");
                        ins = new ByteArrayInputStream(bytes);
                    } else {
                        UpstreamClient client = new UpstreamClient(worker.context);
                        final String url = UpstreamClient.buildUrl(client.configStore.getBaseUrl(UpdateAction.mmtRemoteSettingsDownload),
                                                                   client.configStore.getQuery(UpdateAction.mmtRemoteSettingsDownload));
                        final HttpURLConnection openConnection = HttpConnections.open(new URL(url));
                        openConnection.connect();
                        ins = client.openStream(openConnection);
                    }
                    // Parse only if a stream was obtained.
                    if (ins != null) {
                        // Create an XML document from data in ins
                        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        BufferedInputStream bufInputStream = new BufferedInputStream(ins);
                        // The buffered wrapper lets the declaration check read ahead and rewind;
                        // input whose first 38 bytes are anything else is never parsed.
                        if (RemoteSettingsWorker.startsWithXmlDeclaration(bufInputStream)) {
                            Document document = builder.parse(bufInputStream);
                            // allHandled is cleared only after the headers validate, so for a
                            // valid document it ends true only if a handler reports its items as
                            // handled.
                            if (worker.hasValidHeaders(document)) {
                                worker.allHandled = false;
                                worker.settingsChanged = worker.applyDocument(document);
                                if (worker.settingsChanged && worker.showNotification) {
                                    new NotificationHelper(worker.context).showNotification(-30, new Object[0]);
                                }
                            }
                        }
                    }
                } catch (MalformedURLException urlMalformed) {
                } catch (ParserConfigurationException parserFailed) {
                } catch (SAXException saxFailed) {
                } catch (IOException connectionFailed) {
                } finally {
                    if (ins != null) {
                        try {
                            ins.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
        }

        Pair<Boolean, Boolean> result = new Pair<>(worker.settingsChanged, worker.allHandled);
        boolean changesMade = result.first;
        boolean allHandled = result.second;


        // If changes were made but not reported as handled, store the download id in storage
        if (changesMade) {
            // The file id is remembered only when settings changed and no handler reported them
            // handled; otherwise the stored version keeps its previous value, such as "0".
            if (!allHandled) {
                if (!isLocalUpdate) {
                    // The id is read again here; it is the same id used for the skip check above.
                    final String downloadId = FsmsUpdateInformation.getInstance(this).getSettingValue29();
                    ApplicationSettings.isBatchEditing().putString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION, downloadId);
                }
            }
        }


        String output = isLocalUpdate ? OUTPUT_INTENT_LOCAL : OUTPUT_INTENT;
        // Create a broadcast intent
        final Intent local = new Intent(output);
        // add extra parameters indicating that certain settings were changed or not
        local.putExtra(PARAMETER_OUT_EXTRA_CHANGES_MADE, changesMade);


        // Send a local broadcast for downloaded files, otherwise a general one with the request id
        if (!isLocalUpdate) {
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(local);
        } else {
            // The caller's request id is echoed back, or 0 if none was passed, so the receiver can
            // match the broadcast to its request.
            local.putExtra(PARAMETER_OUT_EXTRA_REQUEST_ID, intent.getIntExtra(PARAMETER_EXTRA_REQUEST_ID, 0));
            sendBroadcast(local);
        }


        boolean updateStatus = false;
        if (!isLocalUpdate) {
            SecureStorage settings = ApplicationSettings.isBatchEditing();
            // Example: a first run that stored "0" and applied nothing turns it into "IDLE" and
            // sends no status; because the key is now set, later runs never reset it to "0".
            if (LAST_HANDLED_DOWNLOAD_ID.equals(settings.getString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION))) {
                // If 0 set it to IDLE
                settings.putString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION, "IDLE");
                updateStatus = true;
            }
        }

        // A handler reporting its items as handled suppresses the status request.
        if (allHandled) {
            updateStatus = true;
        }

        // Send the RSS apply status response
        if (!updateStatus && !isLocalUpdate) {
            try {
                UpstreamClient client = new UpstreamClient(appContext);
                String url = client.configStore.getBaseUrl(UpdateAction.mmtRemoteSettingsResponse);
                Hashtable<String, String> query = new Hashtable<>();
                FsmsUpdateInformation updateInfo = FsmsUpdateInformation.getInstance(client.configStore.context);
                query.put("KEY", updateInfo.getSettingValue13());
                query.put("FILE_ID", updateInfo.getSettingValue29());
                query.put("APPLY_STATUS", "1");
                url = UpstreamClient.buildUrl(url, ConfigStore.toQueryString(query));
                URL responseUrl = new URL(url);
                // The response body is not read, and any failure building or sending the request
                // is ignored.
                client.openStream(client.requestQueue.openConnection(responseUrl));
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Queues the work; every request for this service uses the same job id.
     */
    public static void start(Context context, Intent work) {
        // JobIntentService passes each queued Intent to onHandleWork one at a time on a background
        // thread; work for one service class has to be enqueued with a consistent job id.
        enqueueWork(context, RemoteSettingsService.class, 1006, work);
    }

}
