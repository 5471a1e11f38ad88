package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ufo.Infection;
import com.telteno.ufo.SystemEventListener;
import com.telteno.ufo.UltralightService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * The antivirus jobs through the app's own scan service (UltralightService and its IScanManager
 * binder, connected with the credentials the UI's ScanServiceClient hands over), against the
 * back-end stand-in (stubs.server.StubServer) reached under the app's fixed host names.
 */
@RunWith(RobolectricTestRunner.class)
// The stand-in's TLS server runs in this JVM on the JDK's own providers.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AntivirusJobsTest {
    static {
        // The app names fixed hosts (tokens.example); they resolve to this machine.
        System.setProperty("jdk.net.hosts.file", new File("stubs/hosts").getAbsolutePath());
    }

    private static StubServer server;
    private File storage;
    private ServiceController<UltralightService> serviceController;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start("127.0.0.1", 443, new File("stubs"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // External storage on its own file system, so the scan's volume search stays inside it.
        storage = Files.createTempDirectory(new File("/dev/shm").toPath(), "av-storage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
    }

    @After
    public void tearDown() throws Exception {
        if (serviceController != null) {
            serviceController.destroy();
        }
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(storage.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private IScanManager connect() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(UltralightService.class).create();
        IBinder binder = serviceController.get().onBind(new Intent(app, UltralightService.class));
        IScanManager service = IScanManager.Stub.asInterface(binder);
        service.setTokenEndpoint("https://tokens.example/v1/tokens");
        String[] tokens = app.getResources().getStringArray(R.array.iv);
        assertTrue(service.setCredentials(tokens[0], tokens[1]));
        return service;
    }

    /** The device's files: the EICAR test file, a clean file and a sample that the reputation stand-in rates as malware. */
    public static void writeDevice(File storage) throws Exception {
        File downloads = new File(storage, "Download");
        downloads.mkdirs();
        // The standard EICAR test file.
        write(new File(downloads, "eicar.com"), "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII));
        write(new File(downloads, "notes.txt"), "shopping list: milk, bread\n".getBytes(StandardCharsets.US_ASCII));
        write(new File(downloads, "game.apk"), Files.readAllBytes(new File("stubs/data/samples/stub-trojan.apk").toPath()));
    }

    private static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Runs a full scan from the client and waits until its job row is completed. */
    private void fullScan(IScanManager client) throws Exception {
        assertTrue("a job was queued", client.startAppsAndStorageScan(false) > 0);
        Uri jobs = Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + ".ScanContentProvider/jobs");
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(jobs, new String[]{"c2"}, "c1 = ?", new String[]{"5"}, "_id DESC")) {
                if (c != null && c.moveToFirst() && c.getInt(0) >= 2) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("scan did not finish");
    }

    /** The unresolved infections as the infection list loads them. */
    private static List<InfectedFile> infectionList() {
        Context app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".ScanContentProvider/infections");
        List<InfectedFile> list = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"c3", "c2", "c5", "c4", "c8"}, "c6 = ?", new String[]{"0"}, "c1 DESC LIMIT 30")) {
            while (c.moveToNext()) {
                list.add(new InfectedFile(c.getString(1), c.getString(0), c.getString(3), c.getInt(2), c.getInt(4)));
            }
        }
        return list;
    }

    private static InfectedFile find(List<InfectedFile> list, String fileName) {
        for (InfectedFile file : list) {
            if (fileName.equals(file.fileName)) {
                return file;
            }
        }
        return null;
    }

    @Test
    public void fullScanListsEicarAndTheFileTheCloudRatesAsMalware() throws Exception {
        writeDevice(storage);
        IScanManager client = connect();
        fullScan(client);

        List<InfectedFile> infections = infectionList();
        assertEquals(2, infections.size());
        InfectedFile eicar = find(infections, "eicar.com");
        assertNotNull(eicar);
        assertEquals("EICAR-AV-Test", eicar.infectionName);
        InfectedFile trojan = find(infections, "game.apk");
        assertNotNull(trojan);
        assertEquals("Trojan:Android/StubSms.A!Online", trojan.infectionName);
        assertEquals(1, trojan.severity);
    }

    /** The scan cloud refuses a token it no longer knows (401): the upload gets a new token and is sent again. */
    @Test
    public void aTokenTheScanCloudForgotIsRenewedAndTheFileSentAgain() throws Exception {
        connect();
        File apk = new File(storage, "game.apk");
        write(apk, Files.readAllBytes(new File("stubs/data/samples/stub-trojan.apk").toPath()));
        DoormanConfig.getInstance().getSetting("scan", "fso_rest");
        // a restarted server knows none of the tokens it issued before
        server.stop();
        server = StubServer.start("127.0.0.1", 443, new File("stubs"));

        ScanSession session = new ScanSession(DoormanConfig.getInstance());
        assertTrue(session.scan(ScanTally.createTarget(apk, true, null), new RetryTimeouts(), false, new ScanRecord(ScanRecord.Trigger.API_CALL), 0));
        assertEquals("Trojan:Android/StubSms.A!Online", session.reply.getInfectionName());
    }

    /**
     * An app that the cloud rates as malware is scanned when it is installed, and listed; the
     * realtime scanning that the client switched on stays on through a type-1 start.
     */
    @Test
    public void installedMalwareIsScannedAndListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connect().setRealtime(true);
        // the start that the app's scan client sends when it connects
        serviceController.withIntent(new Intent(app, UltralightService.class).putExtra("extra_data_starttype", 1)).startCommand(0, 1);
        assertTrue(ReflectionHelpers.<ScanService>getField(serviceController.get(), "manager").isRunning());
        File apk = new File(storage, "game.apk");
        write(apk, Files.readAllBytes(new File("stubs/data/samples/stub-trojan.apk").toPath()));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).clearStartedServices();

        new SystemEventListener().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        serviceController.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

        long deadline = System.currentTimeMillis() + 30000;
        while (infectionList().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        List<InfectedFile> infections = infectionList();
        assertEquals(1, infections.size());
        assertEquals("Trojan:Android/StubSms.A!Online", infections.get(0).infectionName);
    }

    /** A storage mounted with an infected file on it is scanned when the OS announces it, and the file listed. */
    @Test
    public void mountedStorageIsScannedAndItsInfectionListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        writeDevice(storage);
        connect();
        // a mount in the first minute after boot is left to the boot check
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        shadowOf(app).clearStartedServices();

        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(storage));
        // to each manifest receiver whose filter takes it, as the OS delivers it (Robolectric's
        // sendBroadcast leaves out the filters' data schemes)
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(mounted, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, mounted);
        }
        serviceController.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        long deadline = System.currentTimeMillis() + 30000;
        while (find(infectionList(), "eicar.com") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals("EICAR-AV-Test", find(infectionList(), "eicar.com").infectionName);
    }

    /** The weekly scan's alarm is set for the stored day and time; when it goes off, the app's client runs a full scan. */
    @Test
    public void weeklyScanAlarmRunsAFullScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        writeDevice(storage);
        ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        settings.putInt(ApplicationSettings.Key.SCAN_FREQUENCY, 2);
        settings.putInt(ApplicationSettings.Key.SCAN_DAY, Calendar.MONDAY);
        settings.putString(ApplicationSettings.Key.SCAN_TIME, "03:30");
        ScheduledScanner.schedule();
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm set : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (new ComponentName(app, ScheduledScanner.class).equals(shadowOf(set.operation).getSavedIntent().getComponent())) {
                alarm = set;
            }
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // the app's own scan client has connected by now
        shadowOf(Looper.getMainLooper()).idle();
        new ScheduledScanner().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        fullScan(ProtectionManager.getInstance().featureController.getService());
        assertNotNull(find(infectionList(), "eicar.com"));
    }

    /** An infected app's cache row is linked to its infection; a clean app's row stays unlinked. */
    @Test
    public void onlyTheInfectedAppIsLinkedToItsInfection() throws Exception {
        ThreatStore store = ThreatStore.getInstance(RuntimeEnvironment.getApplication());
        Infection trojan = new Infection("Trojan:Android/StubSms.A!Online", "com.example.game", true);
        trojan.description = "Game";
        long infection = store.recordInfection(trojan, store.insertTask(3, "apps", false, false));
        store.upsertCache("com.example.notes", "com.example.notes", "Notes", 1L, false, true, false, true);
        store.upsertCache("com.example.game", "com.example.game", "Game", 1L, false, true, false, true);

        try (Cursor c = store.db.queryRows("t3", new String[]{"cad4"}, "cad1 = ?", new String[]{"com.example.notes"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0L, c.getLong(0));
        }
        try (Cursor c = store.db.queryRows("t3", new String[]{"cad4"}, "cad1 = ?", new String[]{"com.example.game"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(infection, c.getLong(0));
        }
    }

    @Test
    public void dnsCheckReportsGood() throws Exception {
        IScanManager client = connect();
        final int[] result = {-1};
        IScanReporter reporter = new IScanReporter.Stub() {
            @Override
            public void onDnsCheckStarted(long id) {
            }

            @Override
            public void onDnsCheckResult(int verdict, int code, long id) {
                synchronized (result) {
                    result[0] = verdict;
                    result.notifyAll();
                }
            }
        };
        IScanManager service = client;
        assertTrue(service.registerReporter(reporter));
        service.startDnsCheck();
        synchronized (result) {
            long deadline = System.currentTimeMillis() + 20000;
            while (result[0] < 0 && System.currentTimeMillis() < deadline) {
                result.wait(200);
            }
        }
        // 1 is GOOD, as DnsChecker reports SqlStatementRunner.Verdict.GOOD.
        assertEquals(1, result[0]);
    }
}
