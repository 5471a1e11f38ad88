/*
 * Turns system broadcasts about mounted or removed media, added or removed packages, power, screen
 * and boot into start requests for UltralightService, each tagged with an int start type in
 * extra_data_starttype. Most events first check a boolean setting and do nothing when it is false,
 * while unmount and package removal always start the service. Settings are read through the
 * UltralightSettings singleton when ScanService.appContext is set and through initialize(context)
 * otherwise. The service is started with ContextCompat.startForegroundService, which on newer
 * Android requires it to enter foreground soon after starting.
 */
package com.telteno.ufo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import app.scan.ScanService;
import app.scan.UltralightSettings;

public class SystemEventListener extends BroadcastReceiver {
	
    public SystemEventListener() {
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	// Both null checks guard every branch; a null context or intent is ignored.
    	if(context != null && intent != null) {
    		
    		String action = intent.getAction();
    		Intent ultralightIntent = null;
    		Uri uri = intent.getData();
    		
    		if(Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
    			
    			// The mount point is the URI path; a missing or empty path starts nothing.
    			if(uri != null) {
	    			String mountPoint = uri.getPath();
	    			if(mountPoint != null && !"".equals(mountPoint)) {
	    				
	    				// Mount scans depend on ULSETT_a2, unlike package, power and screen events
	    				// which use ULSETT_a1.
	    				boolean runAsIs = 
	    						(ScanService.appContext != null) ? 
	    								UltralightSettings.getInstance().getBoolean("ULSETT_a2") : 
	    								UltralightSettings.initialize(context).getBoolean("ULSETT_a2");
    				    				
	    				if(runAsIs) {
	    				
		    				ultralightIntent = new Intent(context, UltralightService.class);
		    				ultralightIntent.putExtra("extra_data_starttype", 3);
		    				ultralightIntent.putExtra("extra_data_mountpoint", mountPoint);
		    				ContextCompat.startForegroundService(context, ultralightIntent);	
				                
	    				}
		            }
    			}
    			
    		} else if(action.equals(Intent.ACTION_PACKAGE_ADDED)) {
    								    					
				// EXTRA_REPLACING is true when an installed package is being replaced by a new
				// version rather than installed fresh.
				boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
    			if(uri != null) {
	    			// Package broadcasts carry a package: URI, so for package:com.example.app the
	    			// scheme-specific part is com.example.app.
	    			String pkgName = uri.getEncodedSchemeSpecificPart();
	    			if(pkgName != null && !"".equals(pkgName)) {
	    				
	    				boolean runAsIs = 
	    						(ScanService.appContext != null) ? 
	    								UltralightSettings.getInstance().getBoolean("ULSETT_a1") : 
	    								UltralightSettings.initialize(context).getBoolean("ULSETT_a1");
    				    				
	    				if(runAsIs) {
	    				
		    				ultralightIntent = new Intent(context, UltralightService.class);
		    				ultralightIntent.putExtra("extra_data_starttype", 2);
		    				ultralightIntent.putExtra("extra_data_pkgname", pkgName);
		    				ultralightIntent.putExtra("extra_data_is_update", isUpdate);		    				
		    				ContextCompat.startForegroundService(context, ultralightIntent);   				
				                
	    				}
		            }
    			}
		    			
    		} else if(Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
    			
    			// Unmount is not gated by any setting, so start type -4 is sent whenever the path
    			// is non-empty.
    			if(uri != null) {
	    			String mountPoint = uri.getPath();
	    			if(mountPoint != null && !"".equals(mountPoint)) {
		    			Intent removeScanIntent = new Intent(context, UltralightService.class);
		    			removeScanIntent.putExtra("extra_data_starttype", -4);
		    			removeScanIntent.putExtra("extra_data_mountpoint", mountPoint);
		    			ContextCompat.startForegroundService(context, removeScanIntent);
	    			}
    			}
    			
    		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) ||
    				Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
    			// Removals that are part of an update (EXTRA_REPLACING true) are skipped, so an
    			// upgrade reaches the service only through the added broadcast handled above with
    			// extra_data_is_update set.
    			if(!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
	    			if(uri != null) {
		    			String pkgName = uri.getEncodedSchemeSpecificPart();
		    			if(pkgName != null && !"".equals(pkgName)) {
			    			Intent removeScanIntent = new Intent(context, UltralightService.class);
			    			removeScanIntent.putExtra("extra_data_starttype", -3);
			    			removeScanIntent.putExtra("extra_data_pkgname", pkgName);
			    			ContextCompat.startForegroundService(context, removeScanIntent);
		    			}
	    			}
    			}
    		} else if (android.content.Intent.ACTION_POWER_CONNECTED.equals(action)) {    			
    			sendPowerEvent(context, true);
    		} else if (android.content.Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
    			sendPowerEvent(context,false);
    		}  else if (action.equals(android.content.Intent.ACTION_SCREEN_OFF)) {
    			startServiceWithType(context, -5);
			} else if (action.equals(android.content.Intent.ACTION_SCREEN_ON)) {
				startServiceWithType(context, -6);
			} else if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				
				// Boot handling is gated by its own setting, ULSETT_a11, and sends start type -10
				// with no other extras.
				boolean runAsIs = 
						(ScanService.appContext != null) ? 
								UltralightSettings.getInstance().getBoolean("ULSETT_a11") : 
								UltralightSettings.initialize(context).getBoolean("ULSETT_a11");
				    				
				if(runAsIs) {
    				
    				ultralightIntent = new Intent(context, UltralightService.class);
    				ultralightIntent.putExtra("extra_data_starttype", -10);		    				
    				ContextCompat.startForegroundService(context, ultralightIntent); 
    				
	            }				
			}
    	}
	}	
	
	/**
	 * Shared by the screen events: start type -5 for screen off and -6 for screen on, both gated
	 * by ULSETT_a1.
	 */
	private static final void startServiceWithType(Context context, int type) {
		
		boolean runAsIs = 
     				(ScanService.appContext != null) ? 
     						UltralightSettings.getInstance().getBoolean("ULSETT_a1") : 
     						UltralightSettings.initialize(context).getBoolean("ULSETT_a1");
		
		if(runAsIs) {
			Intent intent = new Intent(context, UltralightService.class);
			intent.putExtra("extra_data_starttype", type);			
			ContextCompat.startForegroundService(context, intent);
		}
	}

	private static final void sendPowerEvent(Context context, boolean charging) {
		
		boolean runAsIs = 
	 			(ScanService.appContext != null) ? 
	 					UltralightSettings.getInstance().getBoolean("ULSETT_a1") : 
	 					UltralightSettings.initialize(context).getBoolean("ULSETT_a1");
		if(runAsIs) {
		
			// Power connected maps to -7 and disconnected to -8.
			int type = charging ? -7 : -8;
			Intent intent = new Intent(context, UltralightService.class);
			intent.putExtra("extra_data_starttype", type);			
			ContextCompat.startForegroundService(context, intent);
		}
	}
}
