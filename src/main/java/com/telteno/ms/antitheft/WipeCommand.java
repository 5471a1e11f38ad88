/*
 * Carries out a remote wipe request: execute optionally starts binding to UltralightService,
 * buildResponse sends the acknowledgement, and finish performs the wipe and then unbinds. The
 * binding is asynchronous, so the ServiceConnection stores the IScanManager and releases bindLatch
 * when it arrives, and configureUltralight waits on that latch before disabling scanning. The
 * service field is shared between the connection callbacks and the wipe path.
 */
package com.telteno.ms.antitheft;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ufo.UltralightService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.scan.AntiTheftManager;
import app.scan.DeviceAdminHelper;
import app.scan.DeviceIdentifier;
import app.scan.FeatureFlag;
import app.scan.IScanManager;
import app.scan.PushRegistry;
import app.scan.SecureStorage;

/**
 * Wipe the device of all personal data
 * 
 */
public class WipeCommand extends ATCommand {
	
	/**
	 * Created only in execute when the feature is allowed and counted down once on connect; while
	 * it is null, configureUltralight does nothing.
	 */
	private CountDownLatch bindLatch;
	private final ServiceConnection connection;
	Context context;

    private IScanManager service = null; 
    
    public WipeCommand(Context context, ATCommandRequest request){
        super(request);
        final WipeCommand self = this;
        
		// Binding callbacks arrive on the main thread after bindService returns, so they publish
		// the binder through the service field and the latch instead of through a return value.
		this.connection =  new ServiceConnection() {

			@Override
			public void onServiceConnected(final ComponentName className,
					IBinder binder) {
				synchronized (this) {
					service = IScanManager.Stub.asInterface(binder);
					// Releases the wait in configureUltralight so the wipe can go on with a live
					// service.
					self.bindLatch.countDown();
				}
			}

			@Override
			public void onServiceDisconnected(final ComponentName className) {
				// Clearing the field makes finish skip unbindService and configureUltralight skip
				// its remote calls.
				service = null;
			}
		};
		
		this.context = context;
    }
    
    /* (non-Javadoc)
     * @see com.telteno.ms.antitheft.ATCommand#execute()
     */
    @Override
    protected void execute(){
    	FeatureFlag ft = FeatureFlag.ANTI_VIRUS;
		
		// The scan service is bound only when the current licence tier allows the anti-virus
		// feature, so bindLatch stays null otherwise.
		if (FeatureFlag.LicenseTier.current().isAllowed(context, ft)) {
			bindLatch = new CountDownLatch(1);
			context.bindService(new Intent(context, UltralightService.class), connection,
					Context.BIND_AUTO_CREATE);
		}
		
       // complete runs without waiting for the connection; the wait for the binder happens later,
       // in configureUltralight.
       complete();
    }
    
	/* (non-Javadoc)
	 * @see com.telteno.ms.antitheft.ATCommand#buildResponse()
	 */
	@Override
	protected final void buildResponse()
	{
        // A non-empty fullMessage gets a response with null text; otherwise an SMS text is
        // formatted from a resource string.
        if(request.fullMessage != null && request.fullMessage.length() > 0)
        {
            request.sendResponse(null, Calendar.getInstance().getTimeInMillis(), this);
        }
        else
        {
	        Context context = MobileSecurityApplication.getInstance();
	    	String wipeCommandReceivedFormat = context.getString(R.string.antitheft_wipe_command_received_sms_format);
            
            Date date = new Date();
            // Formats the current time to minute precision in the US locale, so the digits and
            // separators do not change with the device language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            // The resource format takes the device identifier first and the formatted time second.
            String formattedReponseSMS = String.format(wipeCommandReceivedFormat, DeviceIdentifier.getDeviceId(context), dateFormat.format(date));
            request.sendResponse(formattedReponseSMS, Calendar.getInstance().getTimeInMillis(), this);
        }
	}
	

	/* (non-Javadoc)
	 * @see com.telteno.ms.antitheft.ATCommand#finish(boolean)
	 */
	@Override
	protected boolean finish(final boolean successfullyFinished)
	{
		// The wipe runs whatever successfullyFinished says, and the method always reports true.
		wipeDevice();
		if (this.service != null) {
			context.unbindService(connection);
			this.service = null;
		}
		return true;
	}
	
	@SuppressWarnings("deprecation")
	final void wipeDevice()
	{
        final AntiTheftManager antiTheftManager = AntiTheftManager.getInstance();    
        final PushRegistry dataHelper = antiTheftManager.getDataHelper();
        boolean registered = dataHelper.isRegistered();
        // The wipe steps run only when the push registry reports it is not registered.
        if(!registered)
        {
            // The registry is switched on for the wipe and switched off again after the wipe call.
            dataHelper.setEnabled(true);
	    	
	    	// disable automatic scans
	    	SecureStorage settings = ApplicationSettings.isBatchEditing();
	    	// Both automatic-scan settings are stored as JSON-encoded false values.
	    	settings.storeValue(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION,
	    			settings.gson.toJson(Boolean.FALSE, boolean.class));
	    	settings.storeValue(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED,
	    			settings.gson.toJson(Boolean.FALSE, boolean.class));
	    	
	    	configureUltralight();
	    	
			// Any exception from the wipe call is swallowed, so the registry is still disabled
			// afterwards.
			try {
				final DeviceAdminHelper dah = DeviceAdminHelper
						.getInstance();
				// reset phone
				dah.policyManager.wipeData(0);
			} catch (Exception e) {
			}
        	
	    	dataHelper.setEnabled(false);
        }
	}

	private void configureUltralight() {
        if(bindLatch != null){
			try{
	            // Waits at most five seconds; after a timeout or an interrupt it carries on, and
	            // service may still be null.
	            bindLatch.await(5,(TimeUnit.SECONDS));
	        }catch(InterruptedException re){
	            
	        }
	        
			try {
				if (service != null) {
					// Disables two modules by name and cancels scanning before the reset, guarded
					// against a service that never connected.
					service.enableModule("ULSETT_a1", false);
	        		service.enableModule("ULSETT_a2", false);
	        		service.cancelScan(Long.MAX_VALUE);
				}
			} catch (RemoteException e) {
			}
        }
	}
	
}
