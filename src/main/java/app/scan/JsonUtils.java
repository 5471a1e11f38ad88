/*
 * Holds JsonMerge, which merges one org.json object into another, compares JSON values by
 * structure and produces keyed hex hashes of strings.
 */
package app.scan;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers of the analytics pipeline.
 */
final class JsonUtils {

    private JsonUtils() {
    }

    static final class JsonMerge {

        private JsonMerge() {
        }

        /**
         * Copies the keys of from into to. Objects on both sides are merged key by key; any other
         * value already in to is replaced only when overwrite is set. Returns whether to changed.
         */
        static boolean merge(JSONObject from, JSONObject to, boolean overwrite) throws JSONException {
            boolean changed = false;
            // Walks only the keys of from; keys that exist only in to are left untouched.
            Iterator<String> keys = from.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = from.get(key);
                // opt gives null for an absent key, while a stored JSONObject.NULL is a present
                // value and counts as existing.
                Object current = to.opt(key);
                if (current instanceof JSONObject && value instanceof JSONObject) {
                    // When both sides are objects, the merge recurses into to's object instead of
                    // replacing it, even when overwrite is false. For example, from {b:{c:2}} into
                    // {b:{d:1}} yields {b:{d:1,c:2}}.
                    changed |= merge((JSONObject) value, (JSONObject) current, overwrite);
                } else if (current == null || (overwrite && !isEqual(value, current))) {
                    to.put(key, value);
                    changed = true;
                }
            }
            return changed;
        }

        /**
         * Compares two JSON values by content; the key order of objects does not matter.
         */
        static boolean isEqual(Object a, Object b) {
            // Two nulls are equal; a single null never equals anything.
            if (a == null || b == null) {
                return a == b;
            }
            if (a instanceof JSONObject && b instanceof JSONObject) {
                JSONObject x = (JSONObject) a;
                JSONObject y = (JSONObject) b;
                // Equal sizes, plus every key of x being present in y with an equal value, means
                // the two key sets are the same.
                if (x.length() != y.length()) {
                    return false;
                }
                Iterator<String> keys = x.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!y.has(key) || !isEqual(x.opt(key), y.opt(key))) {
                        return false;
                    }
                }
                return true;
            }
            if (a instanceof JSONArray && b instanceof JSONArray) {
                JSONArray x = (JSONArray) a;
                JSONArray y = (JSONArray) b;
                if (x.length() != y.length()) {
                    return false;
                }
                // Arrays compare element by element in order, so [1,2] and [2,1] differ.
                for (int i = 0; i < x.length(); i++) {
                    if (!isEqual(x.opt(i), y.opt(i))) {
                        return false;
                    }
                }
                return true;
            }
            // Leaves such as strings, numbers, booleans and JSONObject.NULL fall back to equals,
            // and an object compared with an array ends here as false.
            return a.equals(b);
        }

        /**
         * The keyed hash (HMAC-SHA256, lower-case hex) of value, so the raw id never leaves the
         * device.
         */
        static String encode(String value, String key) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                // The key is used as its UTF-8 bytes, so the same value and key always give the
                // same output.
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                // HMAC-SHA256 yields 32 bytes, so the result is always 64 hex characters.
                byte[] hash = mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : hash) {
                    // b & 0xff turns the signed byte into 0..255, so -1 prints as ff rather than
                    // as a sign-extended value.
                    hex.append(String.format("%02x", b & 0xff));
                }
                return hex.toString();
            } catch (GeneralSecurityException e) {
                // Checked crypto errors become IllegalStateException, so callers need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
