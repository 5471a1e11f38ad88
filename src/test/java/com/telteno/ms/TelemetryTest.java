/*
 * Checks which analytics events reach the stub server's event list for tenant 666. Each test first
 * notes how many events have already been received. It then starts through the EULA with or
 * without the usage-statistics switch and looks only at events after that count, polling because
 * events arrive some time after the screens show. setUp moves external storage into a temporary
 * directory and tearDown deletes it. The last test checks that a finished PendingRequest batch
 * keeps its state through Java serialization.
 */
package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telteno.ms.ui.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.scan.PendingRequest;
import app.scan.UpstreamEvent;

/**
 * The tracking events of the screens against the analytics stand-in of the stub server, from the
 * app's start: the user allows usage statistics, or not, on the EULA screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest extends CloudStub {
    /** Where the pipeline posts the events of tenant 666 (the default tenant). */
    private static final String EVENTS = "https://tokens.example/analytics/tenant/666/topic/analytics/contentformat/base-v2-client";

    private final AppHost host = new AppHost();
    private File storage;

    @Before
    public void setUp() throws Exception {
        // external storage on a file system of its own, so the first start's scan stays inside it
        storage = Files.createTempDirectory(new File("/dev/shm").toPath(), "telemetry-storage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
    }

    @After
    public void tearDown() throws Exception {
        ScreensTestHelp.closeAll(host);
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(storage.toPath())) {
            // Reverse order puts every path after the paths inside it, so files and subdirectories
            // are deleted before the directory that holds them, which must be empty to be deleted.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private static JSONArray receivedEvents() throws Exception {
        // Each call fetches every event the server has received so far, including those from
        // earlier tests.
        return new JSONArray(request("GET", EVENTS, null));
    }

    /** Index of the first event at or after from with that type and, if given, view, else -1. */
    private static int find(JSONArray events, int from, String type, String view) throws Exception {
        // Starting at from skips events that were sent before the test began.
        for (int i = from; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // The view is compared only when one is given; getJSONObject throws JSONException if
            // an event of the matching type has no user_interaction object, and a missing view_id
            // reads as an empty string.
            if (type.equals(event.getString("type")) && (view == null
                    || view.equals(event.getJSONObject("user_interaction").optString("view_id")))) {
                return i;
            }
        }
        return -1;
    }

    /** Starts the app from its launcher and goes through the EULA screen to the main screen. */
    private void startThroughEula(boolean allowStatistics) {
        host.launchFromLauncher();
        // With statistics allowed, the switch's text must be tappable; without them the switch is
        // left as shown.
        assertTrue(host.screenTexts().toString(), !allowStatistics
                || host.tap("Send anonymous usage statistics to help improve the app"));
        assertTrue(host.tap("Accept and continue"));
        host.tap("Allow");
        assertTrue(host.trail.toString(), host.current() instanceof MainActivity);
    }

    @Test
    public void allowedStatisticsSendTheLaunchAndMainScreenEvents() throws Exception {
        int before = receivedEvents().length();
        startThroughEula(true);

        // Up to 30 seconds, polling every 200 ms; the sleep is the loop's update step.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            host.settle();
            JSONArray events = receivedEvents();
            int view = find(events, before, "user_interaction", "msclient:view:main_activity");
            // Both a launch event and the main_activity view must have arrived; their order is not
            // checked.
            if (find(events, before, "launch", null) >= 0 && view >= 0) {
                // consent.product_improvement true shows the EULA switch reached the event.
                assertTrue(events.getJSONObject(view).getJSONObject("consent").getBoolean("product_improvement"));
                assertEquals("666", events.getJSONObject(view).getString("tenant_id"));
                return;
            }
        }
        throw new AssertionError("no launch and main screen view among " + receivedEvents());
    }

    @Test
    public void withoutStatisticsNothingIsSent() throws Exception {
        int before = receivedEvents().length();
        startThroughEula(false);
        // A fixed five-second wait gives the app time to post anything; the count must not grow.
        Thread.sleep(5000);
        host.settle();
        assertEquals(receivedEvents().toString(), before, receivedEvents().length());
    }

    /** Stores the batches as the event queue does and reads them back, as after a restart. */
    private static LinkedList<PendingRequest> storeAndRestore(LinkedList<PendingRequest> batches) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The whole list is serialized, so PendingRequest and everything it holds must be
            // Serializable.
            out.writeObject(batches);
        }
        return (LinkedList<PendingRequest>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void aBatchRestoredAfterARestartTakesNoEventsAndIsStoredAgain() throws Exception {
        LinkedList<PendingRequest> batches = new LinkedList<>();
        batches.add(new PendingRequest(new UpstreamEvent(new JSONObject("{\"type\":\"launch\"}"))));
        // The batch is finished before it is stored, so the restored copy must keep that finished
        // state.
        batches.getFirst().finish();

        LinkedList<PendingRequest> restored = storeAndRestore(batches);
        // addEvent returns false, showing the finished state survived the round trip.
        assertFalse(restored.getFirst().addEvent(new UpstreamEvent(new JSONObject("{\"type\":\"launch\"}"))));
        // After a second store and restore the batch still holds its single event.
        assertEquals(1, storeAndRestore(restored).getFirst().events.size());
    }
}
