/*
 * Checks that CollectDeviceInfoCallable reuses a stored device id instead of making a new one. The
 * test writes an id in the stored layout under key "sa" into a map-backed LogSink, runs the
 * callable once, and catches what it submits through an UpstreamSink. It then compares the device
 * section's device_id with JsonUtils.JsonMerge.encode of that id.
 */
package app.scan;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device info of the analytics pipeline: the device id stored by an earlier run is sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectDeviceInfoCallableTest {

    @Test
    public void theStoredDeviceIdIsSentAgain() {
        // stored as the callable writes it: the CRC32 of the id (here 0xc028d2ef), then the id
        byte[] id = "device-0".getBytes();
        CRC32 crc = new CRC32();
        crc.update(id);
        Map<String, String> kept = new HashMap<>();
        // The layout is 4 big-endian CRC bytes followed by the 8 id bytes, 12 bytes in all,
        // Base64-encoded with no padding or line breaks.
        kept.put("sa", Base64.encodeToString(ByteBuffer.allocate(id.length + 4).putInt((int) crc.getValue()).put(id).array(),
                Base64.NO_PADDING | Base64.NO_WRAP));
        LogSink store = new LogSink() {
            @Override
            public void log(String category, String text) {
                // Writes land in the same map that transform reads, so anything the callable
                // stores during the call can be read back within it.
                kept.put(category, text);
            }

            @Override
            public String transform(String category, String level) {
                // Acts as a lookup whose second argument is the default: a stored key returns its
                // value, and any other key returns the argument unchanged.
                return kept.getOrDefault(category, level);
            }
        };
        JSONObject[] sent = new JSONObject[1];
        UpstreamSink sink = new UpstreamSink() {
            @Override
            public void submit(JSONObject data) {
                // Keeps only the last submission; the test expects one call to submit.
                sent[0] = data;
            }

            @Override
            public void addSection(String section, JSONObject data) {
            }
        };

        new CollectDeviceInfoCallable(sink, store, RuntimeEnvironment.getApplication()).call();

        // The expected value is computed with the same encode call and key argument, so the test
        // checks that the stored id was reused, not how encode works.
        assertEquals(JsonUtils.JsonMerge.encode("device-0", "DEVICE_ID_KEY_PLACEHOLDER"),
                sent[0].optJSONObject("device").optString("device_id"));
    }
}
