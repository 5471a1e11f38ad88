/*
 * Binds to UltralightService and relays scan requests, results and trigger settings through the
 * IScanManager binder. connect starts and binds the service. On connection the logger,
 * credentials, reporter and settings intent are set, triggers are pushed, and message 6 reports
 * readiness to the Callback. A main-looper handler serializes work: 2 resyncs triggers, 3
 * reapplies scheduling, 5 disconnects then posts 7 for failure, 8 sends paths to scan and 9 hands
 * package names to the infection monitor. state goes 0 (unbound), 1 (binding), 2 (ready), then
 * back to 0.
 */
package app.scan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.telteno.antivirus.InfectedFile;
import com.telteno.core.WifiConnectivityChangeReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.ScanEventHandler;
import com.telteno.ufo.UltralightService;

import java.util.ArrayList;
import java.util.List;

public final class ScanServiceClient implements Handler.Callback, ChangeListener {
  /**
   * Holds the service's module name once connected; empty before that.
   */
  public final synchronized String getToken() {
    return this.token;
  }
  
  final Handler handler;
  
  public final synchronized void connect() {
    // From state 0 it starts the service with a start-type extra, removes that extra, binds with
    // flag 1 (BIND_AUTO_CREATE) and moves to state 1. In state 2 it reposts readiness so onReady
    // runs again; in state 1 it does nothing.
    if (this.state == 0) {
      Intent intent = new Intent(this.context, UltralightService.class);
      intent.putExtra("extra_data_starttype", 1);
      this.context.startService(intent);
      intent.removeExtra("extra_data_starttype");
      this.context.bindService(intent, this.connection, 1);
      this.state = 1;
      return;
    }
    if (this.state == 2) {
      this.handler.sendEmptyMessage(6);
    }
  }
  
  private final ApplicationSettings settings;
  
  /**
   * With register set, this registers the callback and returns whether that succeeded. Otherwise
   * it unregisters it and returns true. No service, or a remote failure, gives false.
   */
  public final synchronized boolean sendScanRequest(IScanCallback callback, boolean register)
  {
    boolean result = false;
    if (this.service != null) {
      try
      {
        if (register)
        {
          result = this.service.registerCallback(callback);
        }
        else
        {
          result = true;
          this.service.unregisterCallback(callback);
        }
      }
      catch (RemoteException e) {}
    }
    return result;
  }
  
  public final synchronized void enableScheduledScan(boolean enable) {
    // false does nothing. true clears the pending flag and disables the Wi-Fi connectivity
    // receiver (state 2 is disabled, flag 1 keeps the app running), then reschedules if the
    // scheduled-scan setting is on.
    if (!enable) {
      return;
    }
    Context context = this.context;
    SecureStorage storage = ApplicationSettings.isBatchEditing();
    ApplicationSettings.Key key = ApplicationSettings.Key.SCHEDULED_SCAN_PENDING;
    storage.storeValue(key, storage.gson.toJson(Boolean.valueOf(false), Boolean.TYPE));
    ComponentName receiver = new ComponentName(context, WifiConnectivityChangeReceiver.class);
    PackageManager packageManager = context.getPackageManager();
    if (packageManager.getComponentEnabledSetting(receiver) != 2) {
      packageManager.setComponentEnabledSetting(receiver, 2, 1);
    }
    if (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN)) {
      ScheduledScanner.schedule();
    }
  }
  
  public final synchronized void cancelScan() {
    // With no service there is nothing to cancel; a remote failure is ignored.
    if (this.service == null) {
      return;
    }
    try {
      this.service.stopScan();
    }
    catch (RemoteException e) {}
  }
  
  public interface Callback {
    public abstract void onFailed();
    
    public abstract void onReady(ScanServiceClient client);
  }
  
  /**
   * Set on connection and cleared on disconnect, so each method checks it for null first.
   */
  volatile IScanManager service = null;
  
  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      synchronized (ScanServiceClient.this) {
        // Back to state 0 so a later connect starts and binds again.
        service = null;
        state = 0;
      }
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Setup runs under the client lock so other synchronized calls see the service only after it
      // finishes; a failed credential check or a remote error posts 5, which disconnects and
      // reports failure.
      synchronized (ScanServiceClient.this) {
        ScanServiceClient.this.service = IScanManager.Stub.asInterface(binder);
        try
        {
          ScanServiceClient.this.service.attachLogger(logger);
          if (!verifyTokens())
          {
            handler.sendEmptyMessage(5);
            return;
          }
          token = service.getModuleInfo().moduleName;
          // state becomes 2 only after the credentials were accepted.
          state = 2;
          // The service registers the reporter; unregisterReporter drops it.
          service.registerReporter(scanEvents);
          Intent intent = NotificationIntents.getIntent(context, -24);
          service.setSettingsIntent(intent);
          syncScanStates();
          handler.sendEmptyMessage(6);
        }
        catch (RemoteException e)
        {
          handler.sendEmptyMessage(5);
        }
      }
    }
  };
  
  final ILogger logger = new ILogger.Stub() {
    @Override
    public final void log(int level, String tag, String message) {
      // Levels 4, 5 and 6 are Android's INFO, WARN and ERROR and are forwarded as I, W and E; any
      // other level is dropped.
      switch (level)
      {
      case 4: 
        UpstreamEvent.log("I", tag, message);
        return;
      case 5: 
        UpstreamEvent.log("W", tag, message);
        return;
      case 6: 
        UpstreamEvent.log("E", tag, message);
        return;
      default: 
        return;
      }
    }
  };
  
  // Hands the token endpoint and the two configured credential strings to the service; a remote failure drops the connection.
  final boolean verifyTokens() {
    try {
      this.service.setTokenEndpoint("https://tokens.example/v1/tokens");
      String[] tokens = this.context.getResources().getStringArray(R.array.iv);
      // Succeeds only with exactly two configured strings that the service accepts; another count
      // returns false without posting, while a remote failure also posts 5.
      return (tokens != null) && (tokens.length == 2) && (this.service.setCredentials(tokens[0], tokens[1]));
    } catch (RemoteException e) {}
    this.handler.sendEmptyMessage(5);
    return false;
  }
  
  /**
   * Pushes credentials again, then reports each trigger's state to the service and runs the
   * scheduled-scan trigger; failed credentials post 5.
   */
  final void syncScanStates() {
    if (this.service == null) {
      return;
    }
    if (!verifyTokens())
    {
      this.handler.sendEmptyMessage(5);
      return;
    }
    try {
      ScanTrigger.BOOT_SCAN.report(this.service);
      ScanTrigger.SD_CARD_SCAN.report(this.service);
      ScanTrigger.ON_INSTALL_SCAN.report(this.service);
      ScanTrigger.DOWNLOAD_SCAN.report(this.service);
      ScanTrigger.ALLOW_MOBILE_DATA.report(this.service);
      ScanTrigger.SCHEDULED_SCAN.execute();
    } catch (RemoteException e) {}
  }
  
  /**
   * Returns how many entries are applications. With [app A, plain file B] and parental control
   * off, both paths go out in message 8 and the result is 1; with it on, A's package goes in
   * message 9 and B's path in 8. No service or an empty list returns 0 and sends nothing.
   */
  public final synchronized int reportInfectedFiles(List<InfectedFile> files) {
    IScanManager service = this.service;
    if ((service == null) || (files == null) || (files.size() == 0)) {
      return 0;
    }
    boolean parentalControl = FeatureFlag.PARENTAL_CONTROL.isActive(this.context);
    List paths = new ArrayList();
    ArrayList packages = new ArrayList();
    int flaggedCount = 0;
    for (InfectedFile file : files) {
      if (file.isApplication) {
        flaggedCount++;
        if (parentalControl) {
          packages.add(file.packageName);
        } else {
          paths.add(file.path);
        }
      } else {
        paths.add(file.path);
      }
    }
    if (paths.size() > 0) {
      this.handler.sendMessage(this.handler.obtainMessage(8, paths));
    }
    if (packages.size() > 0) {
      this.handler.sendMessage(this.handler.obtainMessage(9, packages));
    }
    return flaggedCount;
  }
  
  volatile int state = 0;
  final ScanEventHandler scanEvents;
  String token = "";
  Context context = null;
  private final Callback listener;
  
  @Override
  public final void onChanged(Object value) {
    ApplicationSettings.Key key = (ApplicationSettings.Key) value;
    // Reacts only while the anti-virus feature is enabled.
    if (!FeatureFlag.ANTI_VIRUS.isEnabled(this.context)) {
      return;
    }
    if ((key == ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION) || (key == ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED) || (key == ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED) || (key == ApplicationSettings.Key.AV_DATA_USAGE))
    {
      // DOWNLOAD_SCAN follows the install-scan setting, and AV_DATA_USAGE of 1 turns mobile data
      // off; message 2 then syncs on the handler thread.
      ScanTrigger.BOOT_SCAN.setEnabled(this.settings.getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED));
      ScanTrigger.SD_CARD_SCAN.setEnabled(this.settings.getBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));
      ScanTrigger.ON_INSTALL_SCAN.setEnabled(this.settings.getBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION));
      ScanTrigger.DOWNLOAD_SCAN.setEnabled(this.settings.getBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION));
      int dataUsage = this.settings.getInt(ApplicationSettings.Key.AV_DATA_USAGE);
      boolean allowMobileData = true;
      ScanTrigger trigger = ScanTrigger.ALLOW_MOBILE_DATA;
      if (dataUsage == 1) {
        allowMobileData = false;
      }
      trigger.setEnabled(allowMobileData);
      this.handler.sendEmptyMessage(2);
      return;
    }
    if ((key == ApplicationSettings.Key.SCAN_FREQUENCY) || (key == ApplicationSettings.Key.SCAN_DAY) || (key == ApplicationSettings.Key.SCAN_TIME) || (key == ApplicationSettings.Key.SCHEDULED_SCAN)) {
      // Schedule changes post 3, which rereads SCHEDULED_SCAN and reapplies scheduling.
      this.handler.sendEmptyMessage(3);
    }
  }
  
  public ScanServiceClient(Callback callback, Context context) {
    this.listener = callback;
    this.context = context;
    this.handler = new Handler(Looper.getMainLooper(), this);
    this.settings = ApplicationSettings.isBatchEditing();
    // The listener is registered before triggers are computed. Here SD card, install and download
    // triggers follow only the anti-virus flag, while boot and scheduled scans also need their
    // settings.
    ApplicationSettings.isBatchEditing().addListener(this);
    this.scanEvents = new ScanEventHandler();
    boolean mobileDataRestricted = false;
    boolean antiVirusActive = FeatureFlag.ANTI_VIRUS.isActive(this.context);
    ScanTrigger.BOOT_SCAN.setEnabled(antiVirusActive && this.settings.getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED));
    ScanTrigger.SD_CARD_SCAN.setEnabled(antiVirusActive);
    ScanTrigger.ON_INSTALL_SCAN.setEnabled(antiVirusActive);
    ScanTrigger.DOWNLOAD_SCAN.setEnabled(antiVirusActive);
    ScanTrigger.SCHEDULED_SCAN.setEnabled(antiVirusActive && this.settings.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN));
    if (this.settings.getInt(ApplicationSettings.Key.AV_DATA_USAGE) == 1) {
      mobileDataRestricted = true;
    }
    ScanTrigger.ALLOW_MOBILE_DATA.setEnabled((antiVirusActive) && (!mobileDataRestricted));
    // A scan left pending is scheduled right away when scheduled scanning is enabled.
    if ((ScanTrigger.SCHEDULED_SCAN.enabled) && (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN_PENDING))) {
      ScheduledScanner.schedule();
    }
  }
  
  public final synchronized void applySettings(boolean scanEnabled, boolean persist) {
    // With persist set, it writes scanEnabled to the scan-on-install and scan-on-mount settings
    // with its own listener removed around the batch and added back after. It then recomputes
    // triggers as the constructor does and syncs on the calling thread.
    if (persist) {
      ApplicationSettings.isBatchEditing().removeListener(this);
      this.settings.beginBatchEdit();
      SecureStorage storage = this.settings;
      storage.storeValue(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION, storage.gson.toJson(Boolean.valueOf(scanEnabled), boolean.class));
      storage.storeValue(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, storage.gson.toJson(Boolean.valueOf(scanEnabled), boolean.class));
      this.settings.notifyPendingChanges();
      ApplicationSettings.isBatchEditing().addListener(this);
    }
    boolean antiVirusActive = FeatureFlag.ANTI_VIRUS.isActive(this.context);
    ScanTrigger.BOOT_SCAN.setEnabled(antiVirusActive && this.settings.getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED));
    ScanTrigger.SD_CARD_SCAN.setEnabled(antiVirusActive);
    ScanTrigger.ON_INSTALL_SCAN.setEnabled(antiVirusActive);
    ScanTrigger.DOWNLOAD_SCAN.setEnabled(antiVirusActive);
    ScanTrigger.SCHEDULED_SCAN.setEnabled(antiVirusActive && this.settings.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN));
    boolean mobileDataRestricted = this.settings.getInt(ApplicationSettings.Key.AV_DATA_USAGE) == 1;
    ScanTrigger.ALLOW_MOBILE_DATA.setEnabled(antiVirusActive && !mobileDataRestricted);
    syncScanStates();
  }
  
  public final synchronized IScanManager getService() {
    return this.service;
  }
  
  private synchronized void disconnect() {
    // In state 0 it does nothing; otherwise it unregisters the reporter, ignoring remote errors,
    // unbinds and resets to state 0.
    if (this.state != 0) {
      try {
        this.service.unregisterReporter(this.scanEvents);
      } catch (RemoteException e) {}
      this.context.unbindService(this.connection);
      this.state = 0;
      this.service = null;
    }
  }
  
  /**
   * Returns false only when the full scan (startAppsAndStorageScan) returns a job id. No service or a remote failure yields
   * true.
   */
  public final synchronized boolean scanDevice() {
    boolean clean = true;
    if (this.service != null) {
      try {
        Intent intent = NotificationIntents.getIntent(this.context, -24);
        this.service.setSettingsIntent(intent);
        if (this.service.startAppsAndStorageScan(false) != 0L) {
          clean = false;
        }
      } catch (RemoteException e) {}
    }
    return clean;
  }
  
  /**
   * Same rule as scanDevice: a nonzero job id from startScanOf gives false, while no service or a
   * remote failure gives true.
   */
  public final synchronized boolean isPathClean(String path) {
    boolean clean = true;
    if (this.service != null) {
      try {
        if (this.service.startScanOf(path, false) != 0L) {
          clean = false;
        }
      } catch (RemoteException e) {}
    }
    return clean;
  }
  
  @Override
  public final synchronized boolean handleMessage(Message message) {
    // Runs on the main looper; true marks codes handled here, and false leaves others to the
    // Handler.
    switch (message.what) {
    default: 
      return false;
    case 9: 
      {
        InfectionMonitor monitor = ProtectionManager.getInstance().tracker;
        if (monitor != null)
        {
          ArrayList packages = (ArrayList) message.obj;
          // Replaces the monitor's pending list under its queue lock, then removes any queued 9 on
          // the monitor's handler before sending one, so back-to-back reports lead to one pass
          // over the latest list. Without a monitor the packages are dropped.
          synchronized (InfectionMonitor.queueLock) {
            if (monitor.pendingPackages == null) {
              monitor.pendingPackages = new ArrayList<>();
            }
            monitor.pendingPackages.clear();
            monitor.pendingPackages.addAll(packages);
          }
          monitor.handler.removeMessages(9);
          monitor.handler.sendEmptyMessage(9);
        }
        return true;
      }
    case 8: 
      try {
        ArrayList paths = (ArrayList) message.obj;
        if (this.service != null) {
          this.service.scanPaths(paths);
        }
      } catch (RemoteException e) {}
      return true;
    case 7: 
      if (this.listener != null) {
        this.listener.onFailed();
      }
      return true;
    case 6: 
      if (this.listener != null) {
        this.listener.onReady(this);
      }
      return true;
    case 5: 
      // Disconnect comes first, and 7 is posted so onFailed runs as its own message after the
      // binding is gone.
      disconnect();
      this.handler.sendEmptyMessage(7);
      return true;
    case 3: 
      {
        // Unlike the constructor, SCHEDULED_SCAN here follows the setting alone, without the
        // anti-virus flag; after running the trigger it clears the pending flag and disables the
        // receiver as enableScheduledScan does.
        ScanTrigger.SCHEDULED_SCAN.setEnabled(this.settings.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN));
        ScanTrigger.SCHEDULED_SCAN.execute();
        Context context = this.context;
        SecureStorage storage = ApplicationSettings.isBatchEditing();
        ApplicationSettings.Key key = ApplicationSettings.Key.SCHEDULED_SCAN_PENDING;
        storage.storeValue(key, storage.gson.toJson(Boolean.valueOf(false), Boolean.TYPE));
        ComponentName receiver = new ComponentName(context, WifiConnectivityChangeReceiver.class);
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.getComponentEnabledSetting(receiver) != 2) {
          packageManager.setComponentEnabledSetting(receiver, 2, 1);
        }
        return true;
      }
    case 2: 
      syncScanStates();
      return true;
    }
  }
}
