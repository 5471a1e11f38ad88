/*
 * Background sender for app list data. Each check moves everything waiting into the sending slot,
 * POSTs it to the DIS app list endpoint, and clears the slot only on 200. A failed send leaves the
 * data in the sending slot, where the next check merges it with any newer pending data. A failure
 * also queues a delayed re-check through a Handler message, with delays taken from a growing
 * table. After the last entry, the counter resets and no re-check is queued.
 */
package com.telteno.ms.dis;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.dc.R;

import java.util.HashMap;

import app.scan.HttpConnections;
import app.scan.NrsResponseParser;
import app.scan.UltralightClient;

public class DisService extends JobIntentService implements Handler.Callback {

  private final static int JOB_ID = 1003;

  static final String REQUEST_SEND_CHECK_ACTION = "check_pending_requests";

  /**
   * Delays in milliseconds for 10, 30, 30, 60, 60, 180, 180, 360, 360, 720, 720, 1440 and 1440
   * minutes; e.g. the first entry is 600000 ms.
   */
  private final int retryDelays[] = new int[]{
    ((10 * 60) * 1000),
    (((10 + 20) * 60) * 1000),
    (((10 + 20) * 60) * 1000),
    ((60 * 60) * 1000),
    ((60 * 60) * 1000),
    (((60 + 120) * 60) * 1000),
    (((60 + 120) * 60) * 1000),
    ((360 * 60) * 1000),
    ((360 * 60) * 1000),
    ((60 * 720) * 1000),
    ((60 * 720) * 1000),
    ((60 * 1440) * 1000),
    ((60 * 1440) * 1000)
  };

  /**
   * Index of the next delay to use; reset on success, when nothing is waiting and once the table
   * is used up.
   */
  private int retryIndex = 0;
  private Handler handler = new Handler(this);

  static void enqueueCheck(@NonNull Context context, @NonNull Intent work) {
    enqueueWork(context, DisService.class, JOB_ID, work);
  }

  @Override
  public final void onHandleWork(Intent intent) {
    if (intent != null && REQUEST_SEND_CHECK_ACTION.equals(intent.getAction())) {

      final DisSettings store = DisSettings.getSettingsStore();
      DisSettingItem pendingData = null;
      // Pending and sending are combined under the lock, so data left by a failed send goes out
      // again together with anything added since.
      synchronized (store.getLock()) {

        // Read pending data item
        final DisSettingItem oldPendingData =
          (DisSettingItem) store.getValue(DisSettings.Key.PENDING_DATA, DisSettingItem.class);

        // Read currently sending data item
        final DisSettingItem oldSendingData =
          (DisSettingItem) store.getValue(DisSettings.Key.SENDING_DATA, DisSettingItem.class);

        // Combine
        pendingData = new DisSettingItem(oldPendingData, oldSendingData);

        // Are there sending data?
        if (pendingData.isAnyItemsToSend()) {

          // Move pending data to sending
          store.putAll(new PendingToSendingValues(pendingData));
        } else {
          // With nothing to send, null skips the network call and resets the retry state below.
          pendingData = null;
        }
      }

      if (pendingData != null) {
        final String baseUrl = getString(R.string.dis_url);
        TextUtils.isEmpty(baseUrl);

        // The token client is shared process-wide through CcrManager's static field.
        final UltralightClient tokenClient = (new CcrManager()).getTokenClient();
        HttpConnections.init();
        final String connectionConfig = NrsResponseParser.buildUserAgent(this, "DIS/na");
        final DisConnection disConnection = new DisConnection(baseUrl, tokenClient, connectionConfig);

        final int responseCode = disConnection.postJson(
          "/dis/v1/topic/app-list-update/contentformat/client-v1", pendingData.getDisJson(this));

        if (200 == responseCode) {

          // Clear sending data element
          DisSettings.getSettingsStore().putValue(
            DisSettings.Key.SENDING_DATA, new DisSettingItem(), DisSettingItem.class);

          // Reset retries counter
          retryIndex = 0;
          // Drops any queued re-check, since the data has just gone out.
          handler.removeMessages(42);

        } else {

          // Retry after specific time or full reset
          if (retryIndex < retryDelays.length) {
            // Only one delayed re-check is queued at a time, and a failure while one is waiting
            // does not advance the index. For example, the first failure queues message 42 after
            // 600000 ms and sets retryIndex to 1.
            if (!handler.hasMessages(42)) {
              handler.sendEmptyMessageDelayed(42, retryDelays[retryIndex++]);
            }
          } else {
            // Once all 13 delays have been used, the counter resets and no re-check is queued, so
            // sending waits for the next enqueueCheck.
            retryIndex = 0;
            handler.removeMessages(42);
          }
        }
      } else {
        // Reset retries
        retryIndex = 0;
        handler.removeMessages(42);
      }
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    boolean processed = false;
    // Message 42 restarts the service with the check action through enqueueWork.
    if (msg.what == 42) {
      final Intent intent = new Intent(this, DisService.class);
      intent.setAction(DisService.REQUEST_SEND_CHECK_ACTION);
      enqueueCheck(this, intent);
      processed = true;
    }
    return processed;
  }

  /*package*/
  static class PendingToSendingValues extends HashMap<DisSettings.Key, Object>{

      private DisSettingItem sendingItem;

      /**
       * The data being sent goes to SENDING_DATA and PENDING_DATA is emptied, both in one putAll.
       */
      PendingToSendingValues(DisSettingItem pendingData) {
          super();
          sendingItem = pendingData;
          put(DisSettings.Key.SENDING_DATA, sendingItem);
          put(DisSettings.Key.PENDING_DATA, new DisSettingItem());
      }
  }
}
