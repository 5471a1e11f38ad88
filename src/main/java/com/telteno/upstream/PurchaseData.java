/*
 * Holds counters of query outcomes as public fields set by callers and turns them into JSON.
 * toJson groups them into top-level totals, a return_codes object keyed by status text and a
 * query_exceptions object keyed by exception kind.
 */
package com.telteno.upstream;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseData {
    
    public long queries;
    public long timeouts;
    public long errors;
    public long returnCode200;
    public long returnCode400;
    public long returnCode401;
    public long returnCode403;
    public long returnCode429;
    public long returnCode5xx;
    public long returnCodeOther;
    public long socketTimeoutExceptions;
    public long socketExceptions;
    public long endOfFileExceptions;
    public long keyManagementExceptions;
    public long noSuchAlgorithmExceptions;
    public long certificateExceptions;
    public long nullPointerExceptions;
    public long otherExceptions;
    
    /**
     * Checked exception with no message and no fields.
     */
    public static class PurchaseException extends Exception {
        
    }
    
    public PurchaseData() {}
    
    /**
     * Builds a new JSONObject on each call without changing the counters, and writes every
     * counter, zeros included. For example, queries 3 and returnCode200 2 give "queries":3 at the
     * top level and "200":2 inside return_codes.
     */
    public final JSONObject toJson() throws JSONException {
        
        JSONObject json = new JSONObject();
        
        json.put("queries", queries);
        json.put("timeouts", timeouts);
        json.put("errors", errors);
        
        // 5xx and other are single keys, so the JSON keeps no finer split of those codes.
        final JSONObject returnCodes = new JSONObject();
        returnCodes.put("200", returnCode200);
        returnCodes.put("400", returnCode400);
        returnCodes.put("401", returnCode401);
        returnCodes.put("403", returnCode403);
        returnCodes.put("429", returnCode429);
        returnCodes.put("5xx", returnCode5xx);
        returnCodes.put("other", returnCodeOther);
        
        json.put("return_codes", returnCodes);
        
        final JSONObject exceptions = new JSONObject();
        exceptions.put("socket_timeout_exceptions", socketTimeoutExceptions);
        exceptions.put("socket_exceptions", socketExceptions);
        exceptions.put("end_of_file_exceptions", endOfFileExceptions);
        exceptions.put("key_management_exceptions", keyManagementExceptions);
        exceptions.put("no_such_algorithm_exceptions", noSuchAlgorithmExceptions);
        exceptions.put("certificate_exceptions", certificateExceptions);
        exceptions.put("nullpointer_exceptions", nullPointerExceptions);
        exceptions.put("other_exceptions", otherExceptions);
        
        json.put("query_exceptions", exceptions);
        
        return json;
    }   
}
