package com.telteno.ms.updater;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.telteno.updater.UpdaterService;

import app.scan.EventListener;
import app.scan.UpdateInfo;
import app.scan.ScanVerdict;

/**
 * Bridge that lets an external process run the update functionality over Binder and receive the
 * result through a callback.
 */
public class ExtUpdateService extends Service implements EventListener {

  /**
   * Only one callback is kept, so a later registration replaces the earlier one.
   */
  IExtUpdateCallback callback = null;

  public ExtUpdateService() {}

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  private IExtUpdateManager.Stub binder =
      new IExtUpdateManager.Stub() {

        @Override
        public final void registerCallback(IExtUpdateCallback cb) {
          // only a single callback is kept
          callback = cb;

          // register to be notified...
          UpdaterManagerClient.getInstance().addListener(ExtUpdateService.this);

          // Start the updater service
          Intent intent = new Intent(ExtUpdateService.this, UpdaterService.class);
          intent.putExtra("com.telteno.updater.UpdaterService.SERVICE_TYPE", 1);
          ExtUpdateService.this.startService(intent);
        }
      };

  /** Passes the state to the callback and stops listening. */
  private void notifyCallbackAndStop(int state) {

    // A RemoteException, such as from a caller process that has gone away, is ignored. The
    // listener is still removed.
    if (callback != null) {
      try {
        callback.onResult(state);
      } catch (RemoteException ignored) {
      }
    }

    UpdaterManagerClient.getInstance().removeListener(this);
    callback = null;
  }

  @Override
  public final void onStateA(int state) {
    // A state of 1 is passed over. Any other value is sent as the result and ends listening.
    if (state != 1) {
      notifyCallbackAndStop(state);
    }
  }

  @Override
  public final void onItem(int type, UpdateInfo update) {
    // The UpdateInfo argument is not used. Only a type other than 1 ends listening.
    if (type != 1) {
      notifyCallbackAndStop(type);
    }
  }

  @Override
  public final void onStateB(int state) {
    // Always ends listening, whatever the state.
    notifyCallbackAndStop(state);
  }

  @Override
  public final void onStateC(int state) {}

  @Override
  public final void onResult(ScanVerdict result) {}
}
