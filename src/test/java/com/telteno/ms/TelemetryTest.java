package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.telteno.ms.doorman.DoormanHelper;
import com.telteno.ms.doorman.DoormanHelperListener;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.scan.DataPipeline;
import app.scan.ProtectionManager;
import app.scan.ScanServiceClient;
import app.scan.TelemetryReport;
import app.scan.TelemetryReporter;
import app.scan.UsageTelemetry;

/**
 * The tracking events of the screens and the scan telemetry, against the analytics and obus
 * stand-ins of the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest extends CloudStub {
    /** Where the pipeline posts the events of tenant 666 (the default tenant). */
    private static final String EVENTS = "https://tokens.example/analytics/tenant/666/topic/analytics/contentformat/base-v2-client";

    private File storage;
    private static String bindRealServices;

    /** The host binds the app's own services (here: the scan service) for this class's tests. */
    @BeforeClass
    public static void bindRealServices() {
        bindRealServices = System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void restoreBinding() {
        if (bindRealServices == null) {
            System.clearProperty("robolectric.bindRealServices");
        } else {
            System.setProperty("robolectric.bindRealServices", bindRealServices);
        }
    }

    @Before
    public void setUp() throws Exception {
        // external storage on a file system of its own, so the scan's volume search stays inside it
        storage = Files.createTempDirectory(new File("/dev/shm").toPath(), "telemetry-storage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // the app's start (its init thread, which binds the scan service) is over
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        for (long end = System.currentTimeMillis() + 20000; !app.isInitialized() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(storage.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        // the next start of the app (another test) finds no licence, starts no features and tracks nothing
        FsmsUpdateInformation.getInstance(RuntimeEnvironment.getApplication()).clearInfoXml();
        ApplicationSettings.isBatchEditing().putBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, false);
    }

    /**
     * Connects a scan client to the app's scan service as the app does; this gives the engine its
     * account.
     */
    private static ScanServiceClient connectScanService(AppHost host) {
        final boolean[] ready = new boolean[1];
        ScanServiceClient client = new ScanServiceClient(new ScanServiceClient.Callback() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onReady(ScanServiceClient c) {
                ready[0] = true;
            }
        }, host.app);
        ProtectionManager.getInstance().featureController = client;
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("scan service connected", ready[0]);
        return client;
    }

    /** The service addresses fetch of the app's start, waited for until the pipeline has them. */
    private static void fetchServices() throws InterruptedException {
        final CountDownLatch fetched = new CountDownLatch(1);
        DoormanHelperListener listener = services -> fetched.countDown();
        DoormanHelper.getInstance().listeners.add(listener);
        DoormanHelper.getInstance().client.refresh();
        assertTrue("services fetched", fetched.await(30, TimeUnit.SECONDS));
        DoormanHelper.getInstance().listeners.remove(listener);
    }

    private static JSONArray receivedEvents() throws Exception {
        return new JSONArray(request("GET", EVENTS, null));
    }

    /** Index of the first event at or after from with that type and, if given, view, else -1. */
    private static int find(JSONArray events, int from, String type, String view) throws Exception {
        for (int i = from; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (type.equals(event.getString("type")) && (view == null
                    || view.equals(event.getJSONObject("user_interaction").optString("view_id")))) {
                return i;
            }
        }
        return -1;
    }

    private void fullScan(AppHost host, ScanServiceClient client) throws Exception {
        File downloads = new File(storage, "Download");
        downloads.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(downloads, "eicar.com"))) {
            out.write("X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII));
        }
        client.scanDevice();
        Uri jobs = Uri.parse("content://" + host.app.getPackageName() + ".ScanContentProvider/jobs");
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (Cursor c = host.app.getContentResolver().query(jobs, new String[]{"c2"}, "c1 = ?", new String[]{"5"}, "_id DESC")) {
                if (c != null && c.moveToFirst() && c.getInt(0) >= 2) {
                    return;
                }
            }
        }
        throw new AssertionError("scan did not finish");
    }

    @Test
    public void allowedTrackingSendsTheScreensEventsAndTheScanTelemetry() throws Exception {
        AppHost host = new AppHost();
        ScanServiceClient client = connectScanService(host);
        StartApp.storeState(host, "licensed");
        ApplicationSettings.isBatchEditing().putBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, true);
        fetchServices();
        int before = receivedEvents().length();

        host.launch(new Intent(host.app, MainActivity.class));
        fullScan(host, client);
        // the scan service's daily telemetry run
        UsageTelemetry telemetry = UsageTelemetry.getInstance(host.app);
        TelemetryReport report = telemetry.takeSnapshot();
        boolean uploaded = new TelemetryReporter(host.app).upload(report);
        telemetry.commitSnapshot(uploaded);
        assertTrue("telemetry uploaded", uploaded);

        JSONArray reports = new JSONArray(request("GET", "https://tokens.example/obus/telemetry", null));
        JSONObject last = reports.getJSONObject(reports.length() - 1);
        assertEquals("ul-telemetry-v5", last.getString("type"));
        long scanned = 0;
        for (String trigger : new String[]{"install", "idle", "memcard_insert", "apicall", "reboot"}) {
            scanned += last.getLong("scanned_files_on_" + trigger);
        }
        assertTrue(last.toString(), scanned > 0);

        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            JSONArray events = receivedEvents();
            if (find(events, 0, "launch", null) >= 0
                    && find(events, before, "user_interaction", "msclient:view:main_activity") >= 0) {
                JSONObject view = events.getJSONObject(find(events, before, "user_interaction", "msclient:view:main_activity"));
                assertTrue(view.getJSONObject("consent").getBoolean("product_improvement"));
                assertEquals("666", view.getString("tenant_id"));
                return;
            }
        }
        throw new AssertionError("no launch and main screen view among " + receivedEvents());
    }

    @Test
    public void withoutTrackingNothingIsSent() throws Exception {
        AppHost host = new AppHost();
        connectScanService(host);
        StartApp.storeState(host, "licensed");
        ApplicationSettings.isBatchEditing().putBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, false);
        fetchServices();
        DataPipeline.flush();
        Thread.sleep(2000);
        int before = receivedEvents().length();

        host.launch(new Intent(host.app, MainActivity.class));
        DataPipeline.flush();
        Thread.sleep(3000);
        assertEquals(receivedEvents().toString(), before, receivedEvents().length());
    }
}
