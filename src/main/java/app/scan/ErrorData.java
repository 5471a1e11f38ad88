package app.scan;

import static app.scan.UpstreamLog.logError;

import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the error as JSON: reason always, and code, category, message and stack_trace only when
 * present.
 */
public final class ErrorData {

	public enum ErrorCategory {
		/** application crashed or closed unexpectedly
		 */
		CRASH,
		/** network access was needed and it failed due to network problems
		 */
		NETWORK, 
		/**	request failed in a way that it would have worked in better conditions (lower load, 
		 * 	less competition for resources, etc.)
		 */
		MEMORY, 
		/**	request failed due to disk operation failure 
		 */
		DISK,
		/**
		 * 	request failed due to missing or insufficient permissions granted or denied by the
		 * 	user
		 */
		PERMISSION, 
		/** request failed due to user wrong/invalid entry of some parameters
		 */
		USER,
		/** other unknown reasons
		 */
    	OTHER;
    	
		@Override
		public String toString() {
			// Locale.US keeps the lowercase names independent of the device locale, e.g.
			// "network".
			return super.toString().toLowerCase(Locale.US);
		}
	}
	
    /**
     * Using this constructor creates an error data reason automatically creating the
     * reason out of the exception class name and some light formatting
     */
    public ErrorData(String errorCode, Throwable t) {
    	String reason = t.getClass().getName();
    	if (errorCode == null) {
    		// IOException becomes "ioexception", and SocketTimeoutException becomes
    		// "socket-timeout-exception".
    		final int ind = t.getClass().getName().lastIndexOf('.');
    		reason = reason.substring(ind + 1);
    		// add hyphens to the classname: 
    		//		AbCdE -> ab-cd-e
    		//		ABCDE -> abcde
    		reason = reason.replaceAll("([^\\-A-Z])([A-Z])","$1-$2");
    		reason = reason.toLowerCase(Locale.US);
    	} else
    		reason = errorCode;
     	
    	// The code field holds the fully qualified class name.
    	putFields(reason, t.getClass().getName(), null, t.toString(), Log.getStackTraceString(t));
    	
	}

    /**
     * Creates new error data with some user define error code and user classified 
     * error category
     */
    public ErrorData(String errorCode, ErrorCategory category) {
    	putFields(errorCode, null, category.toString(), null, null);
    }

    
    
   	private void putFields(String reason, String code, String category, String message, String stackTrace) {
		
   		// A null reason is logged and replaced, so the "reason" key is always present.
   		if (reason == null) {
   			logError(TAG , "ErrorData is missing mandatory 'reason' field!");
   			logError(TAG , Log.getStackTraceString(new Exception(
   					"ErrorData is missing mandatory field 'reason'!")));
   			reason = "";
   		}
   		
        try {
            data.put("reason", reason);
        	if (code != null)
        		data.put("code", code);
        	if (category != null)
        		data.put("category", category);
        	if (message != null)
        		data.put("message", message);
        	if (stackTrace != null)
        		data.put("stack_trace", stackTrace);
		} catch (JSONException e) {
			e.printStackTrace();
		}
   	}

    /**
     * Filled only by the constructors through putFields().
     */
    final JSONObject data = new JSONObject();
    
    private static final String TAG = "Upstream." + ErrorData.class.getSimpleName();
}
