/*
 * Runs the whole app under an AppHost, with external storage in a temporary directory. It drives
 * the antivirus page through the scan the first start runs by itself, then a user scan of the
 * files written by AntivirusJobsTest.writeDevice, the infection list and its clear button. It ends
 * with a scan that is marked as started but no longer runs. The SCAN_STARTED setting is state
 * shared between the app and the test: it is true while a scan runs, and the test sets it by hand
 * to bring up the interrupted-scan status and the home tile's warning. closeTheApp closes every
 * activity and deletes the storage directory after each run.
 */
package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.AntiVirusInfectionListActivity;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.SplashScreenActivity;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.scan.AntivirusJobsTest;

/**
 * The antivirus page's scan button scans the device; its infection list shows the EICAR file and the
 * file that the reputation stand-in rates as malware, not the clean one, and clearing deletes them.
 */
@RunWith(RobolectricTestRunner.class)
public class AntivirusScreenTest extends CloudStub {
    private final AppHost host = new AppHost();
    private File storage;

    @After
    public void closeTheApp() throws Exception {
        ScreensTestHelp.closeAll(host);
        // Sorting the paths in reverse puts each file before its directory, so every directory is
        // already empty when it is deleted; e.g. av-storage/Download/eicar.com goes before
        // av-storage/Download, which goes before av-storage.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(storage.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /** Waits until the current page shows the view with the given id. */
    private void awaitShown(MainActivity main, int id) throws InterruptedException {
        // Polls with 100 ms sleeps for up to 60 seconds of wall time. The view may be missing, or
        // present but hidden, while the page changes, so both checks are needed.
        for (long end = System.currentTimeMillis() + 60000; main.findViewById(id) == null || !main.findViewById(id).isShown();
                Thread.sleep(100)) {
            assertTrue("not shown: " + host.app.getResources().getResourceEntryName(id) + "; on screen: " + host.screenTexts(),
                    System.currentTimeMillis() < end);
            host.settle();
        }
    }

    @Test
    public void scanButtonListsTheInfectionsAndClearDeletesThem() throws Exception {
        // external storage on its own file system, so the scan's volume search stays inside it
        storage = Files.createTempDirectory(new File("/dev/shm").toPath(), "av-storage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // the app's own external files directory lies on that storage too, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        StartApp.storeState(host, "eula-accepted");
        // Granted in advance, so AppHost answers any request for these permissions at once and no
        // permission dialog stops the run.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = (MainActivity) host.launch(new Intent(host.app, SplashScreenActivity.class));
        main.pageNavigator.showPage(PageType.ANTI_VIRUS);
        // the scan that the first start runs by itself ends first; its result page leads back to the scan button
        awaitShown(main, R.id.AvCleanAndContinue);
        // Leaves the result page of the automatic scan, so the page offers the scan button again.
        main.findViewById(R.id.AvCleanAndContinue).performClick();
        awaitShown(main, R.id.AvScanButton);
        // the page dates the scan that just ended
        assertEquals(host.app.getString(R.string.av_last_scan_label, java.text.DateFormat.getDateInstance().format(new java.util.Date())),
                ((TextView) main.findViewById(R.id.AvLastScanStatusTextView)).getText().toString());

        AntivirusJobsTest.writeDevice(storage);
        main.findViewById(R.id.AvScanButton).performClick();
        // Runs the work that the click posted to the main looper, so SCAN_STARTED is already set
        // when it is read below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        // Read before the wait, because it is cleared again when the scan ends, as the check after
        // the wait confirms.
        assertTrue(settings.getBoolean(ApplicationSettings.Key.SCAN_STARTED));
        awaitShown(main, R.id.AvInfectionListButton);
        assertFalse(settings.getBoolean(ApplicationSettings.Key.SCAN_STARTED));
        main.findViewById(R.id.AvInfectionListButton).performClick();
        host.settle();

        assertTrue(host.trail.toString(), host.current() instanceof AntiVirusInfectionListActivity);
        ListView list = host.current().findViewById(R.id.AvListView);
        // Only the two flagged files are listed; the assertion after this one makes sure
        // notes.txt, written with them, is not on screen.
        assertEquals(host.screenTexts().toString(), 2, list.getCount());
        String texts = host.screenTexts().toString();
        assertTrue(texts, texts.contains("eicar.com") && texts.contains("game.apk") && !texts.contains("notes.txt"));

        host.current().findViewById(R.id.AvClearButton).performClick();
        // Clearing finishes asynchronously, so the list count is polled for up to 30 seconds,
        // settling the host on each round.
        for (long end = System.currentTimeMillis() + 30000; list.getCount() > 0; Thread.sleep(100)) {
            assertTrue("still listed: " + host.screenTexts(), System.currentTimeMillis() < end);
            host.settle();
        }
        // Only the flagged files are deleted: the infected file is gone and notes.txt remains.
        assertFalse(new File(storage, "Download/eicar.com").exists());
        assertTrue(new File(storage, "Download/notes.txt").exists());

        // a scan that was started and no longer runs, as after the app's process ended mid-scan
        settings.putBoolean(ApplicationSettings.Key.SCAN_STARTED, true);
        // With the flag set, the page shows its result view again; once that is dismissed, the
        // status line reads status_started instead of a date.
        awaitShown(main, R.id.AvCleanAndContinue);
        main.findViewById(R.id.AvCleanAndContinue).performClick();
        awaitShown(main, R.id.AvScanButton);
        assertEquals(host.app.getString(R.string.status_started),
                ((TextView) main.findViewById(R.id.AvLastScanStatusTextView)).getText().toString());
        main.pageNavigator.showPage(PageType.HOME);
        host.settle();
        // The home grid tile is found by its tag; its exclamation view must be visible while the
        // scan is left unfinished.
        View tile = main.getWindow().getDecorView().findViewWithTag("GRID_ITEM_TAG_ANTI_VIRUS");
        assertEquals(View.VISIBLE, tile.findViewById(R.id.grid_item_view_exclamation).getVisibility());
    }
}
