/*
 * Android service that owns one LorspClient, fills it with connection settings from each start
 * intent and hands it out as the binder to clients that bind with the matching action.
 */
package com.telteno.spapi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.scan.LorspClient;
import app.scan.OrspService;

public class SpApiService extends Service {

	private LorspClient binder;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.binder = new LorspClient(this);		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart can deliver a null intent; then no settings change and no message
		// is sent.
		if(intent != null) {
			String doorman = intent.getStringExtra("INTENT_EXTRA_DOORMAN_URL");
			String productId = intent.getStringExtra("INTENT_EXTRA_USER");
			String tokenField = intent.getStringExtra("INTENT_EXTRA_PASSWD");
			LorspClient client = binder;
			client.productId = productId;
			client.setTokenField = tokenField;
			client.doormanUrl = doorman;
			// The fields are assigned before message 1 is sent, so its handling can read the new
			// values.
			client.handler.sendEmptyMessage(1);
		}
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {        	
    	intent.getAction();
		
    	// Only clients asking for the interface by its class name get the binder
    	if (OrspService.class.getName().equals(intent.getAction())) {
       		return binder;
       	}
    	
    	intent.getAction();
       	return null;
    }
	
}
