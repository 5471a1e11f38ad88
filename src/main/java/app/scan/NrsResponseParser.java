/*
 * Turns a rules-service JSON reply into a verdict. processResponse copies the u1 category scores
 * and optional ttl into a tuple. It then asks computeAction for an action level by testing those
 * scores against the policy's rule sets. The levels run 0 < SHOW 1 < BLOCK 2 < STOP 3, and the
 * highest matching one wins. buildUserAgent is a separate static helper.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.telteno.spapi.OrspNrsCategory;
import com.telteno.spapi.OrspNrsTuple;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an OrspNrsTuple for callback and a CacheEntry for the caller from a rules JSON
 * reply. Both successful parses and JSON errors are reported to callback.
 */
public final class NrsResponseParser {
    public String domain;
    /**
     * processResponse and notifyReport use it without a null check, so it must be set before
     * either is called.
     */
    public OrspResponseListener callback;

    public NrsResponseParser() {
    }

    public NrsResponseParser(final String domain, final OrspResponseListener callback) {
        this.domain = domain;
        this.callback = callback;
    }

    /**
     * The version name is re-decoded from ISO-8859-1 bytes, so unmappable characters become '?',
     * and spaces become underscores. If the package lookup fails, the version stays "na".
     */
    public static String buildUserAgent(final Context context, final String content) {
        ActivationState.getInstance();
        String safe = "safe".toUpperCase();
        ActivationState.getInstance();
        String version = "na";
        
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = new String(packageInfo.versionName.getBytes("ISO-8859-1")).replace(" ", "_");
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        catch (UnsupportedEncodingException e) {
        }
        
        // The trailing null formats as "null", which becomes a space that the second replace
        // collapses: "...Android/13 null" ends as "...Android/13 " with one trailing space. Any
        // "null" inside content is replaced too.
        return String.format("%s/%s (operator %s) %s Android/%s %s", safe, version, "666", content, Build.VERSION.RELEASE, null).replace("null", " ").replace("  ", " ");
    }

    /**
     * response becomes the tuple's domain, while domain keys the returned CacheEntry. Null is
     * returned for an empty rulesJson, which is reported with a null message.
     */
    public final CacheEntry processResponse(final String response, final String domain, final String rulesJson, final String defaultAction) {
        if (TextUtils.isEmpty(rulesJson)) {
            notifyReport(null);
            return null;
        }

        Object[] args = new Object[]{rulesJson, defaultAction};
        OrspNrsTuple tuple = null;
        CacheEntry id = null;
        
        try {
            JSONObject jsonObject = new JSONObject(rulesJson);
            JSONObject u1 = jsonObject.getJSONObject("u1");
            JSONObject category = u1.getJSONObject("c");
            
            tuple = new OrspNrsTuple();
            // Bit 0x1 marks a parsed verdict; notifyReport sets 0x10 instead.
            tuple.flags |= 1;
            // Categories are copied before computeAction, which may add "unknown" to the same
            // object. The tuple then lists only the reported categories, while the rules also see
            // the added one.
            tuple.cats = parseCategories(category);
            tuple.action = computeAction(defaultAction, category);
            tuple.domain = response;
            
            long expiresAt = 0L;
            // ttl is added to the current time in milliseconds, so "60000" expires one minute
            // after parsing. Without a ttl, the expiry stays 0.
            if (u1.has("ttl")) {
                long ttl = Long.parseLong(u1.getString("ttl").trim());
                expiresAt = ttl + System.currentTimeMillis();
            }
            
            id = new CacheEntry(domain, tuple.action, expiresAt);
        }
        catch (JSONException e) {
            e.printStackTrace();
            
            notifyReport(rulesJson);
            // The CacheEntry is built last, so any JSON error leaves id null here.
            return id;
        }

        try {
            // A RemoteException here is only logged, and the entry is still returned.
            callback.QueryNrsResponseReceived(tuple, new String[]{rulesJson});
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        
        return id;
    }

    /**
     * A null action gives 0 without evaluating any rules. Otherwise the result is the
     * default_action level, raised by each rule set whose rules all hold. A missing key throws
     * JSONException, which processResponse reports.
     */
    private static int computeAction(final String action, final JSONObject category) throws JSONException {
        if (action == null) {
            return 0;
        }
        
        JSONObject policy = new JSONObject(action);
        int defaultAction = parseAction(policy.getString("default_action"));
        JSONArray ruleSets = policy.getJSONArray("rule_sets");
        
        if (ruleSets == null) {
            return defaultAction;
        }
        
        // Levels only rise: with default BLOCK (2), a matching SHOW (1) set leaves 2.
        int strongest = defaultAction;
        
        markUnknownCategory(category);
        
        // Rule sets are evaluated until the strongest action (STOP) is reached
        for (int i = 0; i < ruleSets.length() && strongest != 3; ++i) {
            JSONObject ruleSet = ruleSets.getJSONObject(i);
            JSONArray rules = ruleSet.getJSONArray("rules");
            
            if (rules != null) {
                boolean allMatch = true;
                
                // Rules in a set are ANDed. A rule id "adult" with op ">=" and value 50 holds
                // against {"adult":70}. A rule id absent from the category fails its set.
                for (int j = 0; j < rules.length() && allMatch; ++j) {
                    JSONObject rule = rules.getJSONObject(j);
                    String key = rule.getString("id");
                    
                    if (category.has(key)) {
                        int score = category.getInt(key);
                        String op = rule.getString("op").trim();
                        int value = rule.getInt("value");
                        boolean matches = false;
                        
                        // An unrecognized op leaves matches false, so the set cannot match.
                        if ("=".equals(op)) {
                            matches = (score == value);
                        }
                        else if (">=".equals(op)) {
                            matches = (score >= value);
                        }
                        else if (">".equals(op)) {
                            matches = (score > value);
                        }
                        else if ("<=".equals(op)) {
                            matches = (score <= value);
                        }
                        else if ("<".equals(op)) {
                            matches = (score < value);
                        }
                        
                        allMatch &= matches;
                        Object[] details = {key, matches};
                    }
                    else {
                        (new Object[1])[0] = key;
                        allMatch = false;
                    }
                }
                
                if (allMatch) {
                    String ruleSetAction = ruleSet.getString("action");
                    int ruleSetLevel = parseAction(ruleSetAction);
                    
                    if (ruleSetLevel > strongest) {
                        strongest = ruleSetLevel;
                    }
                }
            }
        }
        
        (new Object[1])[0] = strongest;
        
        return strongest;
    }

    /**
     * Sends an otherwise empty tuple flagged 0x10. A non-null message travels as the only string; null
     * sends a null array.
     */
    public final void notifyReport(final String message) {
        final OrspNrsTuple orspNrsTuple = new OrspNrsTuple();
        orspNrsTuple.flags |= 0x10;
        try {
            String[] array = null;
            if (message != null) {
                array = new String[] { message };
            }
            callback.QueryNrsResponseReceived(orspNrsTuple, array);
        }
        catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An empty object gives null, not an empty array. A non-integer score throws JSONException.
     */
    private static OrspNrsCategory[] parseCategories(final JSONObject jsonObject) throws JSONException {
        if (jsonObject.length() == 0) {
            return null;
        }
        
        int n = 0;
        final OrspNrsCategory[] array = new OrspNrsCategory[jsonObject.length()];
        
        final Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String name = keys.next();
            final OrspNrsCategory orspNrsCategory = new OrspNrsCategory();
            orspNrsCategory.name = name;
            orspNrsCategory.value = jsonObject.getInt(name);
            array[n] = orspNrsCategory;
            ++n;
        }
        
        return array;
    }

    /**
     * The test is a case-sensitive substring match, so {"unsafe":5} still gets the flag, as does
     * an empty object. A key such as "adult" leaves the object unchanged. The put changes the
     * caller's object.
     */
    private static void markUnknownCategory(final JSONObject jsonObject) {
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String next = iterator.next();
            if (!next.contains("safe")) {
                (new Object[1])[0] = next;
                return;
            }
        }

        // Only "safe" categories were reported, so the result is flagged as unknown
        try {
            jsonObject.put("unknown", 100);
        }
        catch (JSONException ex) {
        }
    }

    /**
     * Case-insensitive; null or any other text maps to 0.
     */
    private static int parseAction(final String s) {
        if ("SHOW".equalsIgnoreCase(s)) {
            return 1;
        }
        if ("BLOCK".equalsIgnoreCase(s)) {
            return 2;
        }
        if ("STOP".equalsIgnoreCase(s)) {
            return 3;
        }
        return 0;
    }
}
