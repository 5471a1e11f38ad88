/*
 * Collects OS version, manufacturer, model, display size, a persistent device id, language,
 * timezone and fixed SDK fields into one JSON record, then submits it. The device id is read from
 * the LogSink under key "sa" and checked against a CRC32 stored in front of it. If it is missing
 * or corrupt, the code uses ANDROID_ID, or a random 64-bit hex string when that is empty, and
 * stores the result so later calls reuse it.
 */
package app.scan;

import static app.scan.UpstreamLog.logError;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONException;
import org.json.JSONObject;

final class CollectDeviceInfoCallable implements Callable<Object> {

    private final UpstreamSink sink;
    private final LogSink store;
    private final Context context;

    public CollectDeviceInfoCallable(UpstreamSink sink, LogSink store, Context context) {
        this.sink = sink;
        this.store = store;
        this.context = context;
    }

    @Override
    public Object call() {
        try {
            JSONObject result = new JSONObject();
            JSONObject device = new JSONObject();

            JSONObject OS = new JSONObject();
            OS.put("kind", "android");
            OS.put("version", Build.VERSION.RELEASE);
            OS.put("name", "Android " + Build.VERSION.RELEASE);
            device.put("operating_system", OS);

            device.put("manufacturer", Build.MANUFACTURER);
            device.put("model", Build.MODEL);

            JSONObject resolution = new JSONObject();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            // From API 13 the display size comes from getSize; older devices use the separate
            // width and height getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                Point size = new Point();
                display.getSize(size);
                resolution.put("width", size.x);
                resolution.put("height", size.y);
            }
            else
            {
                resolution.put("width", display.getWidth());
                resolution.put("height", display.getHeight());
            }
            device.put("display_resolution", resolution);

            // transform returns null when nothing is stored, which readStoredDeviceId turns into
            // null.
            String deviceId = readStoredDeviceId(store.transform(STORE_KEY, null));
            if (TextUtils.isEmpty(deviceId))
            {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (TextUtils.isEmpty(deviceId))
                {
                    // toHexString treats the long as unsigned and drops leading zeros: -1 gives
                    // "ffffffffffffffff" and 255 gives "ff".
                    deviceId = Long.toHexString(new SecureRandom().nextLong());
                }
                // Stored only when regenerated, so the same id is reported on every later call.
                store.log(STORE_KEY, writeStoredDeviceId(deviceId));
            }
            device.put("device_id", JsonUtils.JsonMerge.encode(deviceId, "DEVICE_ID_KEY_PLACEHOLDER"));

            device.put("language", Locale.getDefault().getLanguage());
            device.put("timezone", java.util.TimeZone.getDefault().getID());
            device.put("rooted", false);
            result.put("device", device);

            JSONObject sdk = new JSONObject();
            sdk.put("version", "0.0.0-SNAPSHOT");
            sdk.put("date", "2018-08-31T10:56:56+0300");
            result.put("sdk", sdk);

            sink.submit(result);
        } catch (JSONException e) {
            logError(TAG , e.toString());
            logError(TAG , Log.getStackTraceString(e));
        }

        return null;
    }

    // Stored value layout: 4-byte CRC32 of the id followed by the id bytes, Base64 encoded.
    private static String readStoredDeviceId(String encodedValue) {
        // Returns null for null input, for input under 6 characters, for undecodable Base64 or for
        // a CRC mismatch. Six Base64 characters decode to 4 bytes, just enough for the CRC header.
        String deviceId = null;
        if (encodedValue != null) {
            try {
                if ( encodedValue.length() >= 6) {

                    byte[] value = Base64.decode(encodedValue, Base64.DEFAULT);
                    // Masking turns the signed int into the unsigned range of CRC32.getValue(), so
                    // an int of -1 compares as 4294967295.
                    long expectedCrc = ByteBuffer.wrap(value, 0, 4).getInt() & 0xFFFFFFFFL;

                    byte[] data = new byte[value.length - 4];
                    System.arraycopy(value, 4, data, 0, value.length - 4);
                    Checksum crc32 = new CRC32();
                    crc32.update(value, 4, value.length - 4);
                    long checkSum = crc32.getValue();
                    // On a mismatch deviceId stays null, so the caller generates and stores a new
                    // id.
                    if (checkSum == expectedCrc)
                        deviceId = new String(data);
                }
            } catch (Exception ignore) {
                logError(TAG , ignore.toString());
                logError(TAG , Log.getStackTraceString(ignore));
            }
        }

        return deviceId;
    }

    /**
     * Layout is a 4-byte CRC32 of the id bytes followed by those bytes. For "ab" that is 6 bytes,
     * which encode to 8 Base64 characters with no padding or line breaks. An empty id throws.
     */
    private static String writeStoredDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) throw new IllegalArgumentException();

        byte[] value = deviceId.getBytes();
        Checksum crc32 = new CRC32();
        crc32.update(value, 0, value.length);
        long checkSum = crc32.getValue();
        ByteBuffer buffer = ByteBuffer.allocate(value.length + 4);
        // The cast keeps the low 32 bits of the checksum, written big-endian as ByteBuffer does by
        // default.
        buffer.putInt((int) checkSum);
        buffer.put(value);
        return Base64.encodeToString(buffer.array(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Preference key under which the encoded device id is kept.
     */
    private static final String STORE_KEY = "sa";
    private static final String TAG = "Upstream." + CollectDeviceInfoCallable.class.getSimpleName();
}
