/*
 * Base service that records whether foreground mode was requested and lets subclasses react when
 * it is left.
 */
package com.telteno.ufo;

import android.app.Notification;
import android.app.Service;

import app.scan.ScanService;

public abstract class UltraLightServiceBase extends Service {   
  
	private boolean foreground;
    
    @Override
    public void onCreate() {	
    	super.onCreate();
    }
    
    public final void stopForegroundMode() {
    	
    	// While ScanService.initialized is true the platform call is skipped, yet the flag still
    	// changes, so isForeground reports the requested mode rather than the real one.
    	if(!ScanService.initialized)
    		super.stopForeground(true);
    	    	
    	this.foreground = false;
    	onForegroundStopped();
    }
    
    public final void startForegroundMode(int notificationId, Notification notification) {
    	if(!ScanService.initialized)
    		super.startForeground(notificationId, notification);
    	this.foreground = true;
    }
    
    protected final boolean isForeground() {
    	return this.foreground;
    }
    
    protected abstract void onForegroundStopped();
}
