/*
 * Runs the path from an installed app to the data ingestion endpoint. The package is installed in
 * Robolectric's package manager and client credentials are stored in settings. DisManager then
 * queues the package and schedules a job, and DisService is run by hand as that job would run it.
 * CloudStub records what was posted, and the test reads it back by topic and client id.
 */
package com.telteno.ms.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telteno.ms.CloudStub;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scan.PackageDetails;

@RunWith(RobolectricTestRunner.class)
public class DisServiceTest extends CloudStub {
    private static final String CLIENT = "6f1c2d3e-0000-4000-8000-000000000001";

    /**
     * An installed app queued for the data ingestion service is posted with the CCR token, and
     * the app-list update reaches the service with the app's hash, name and label.
     */
    @Test
    public void queuedAppListReachesTheIngestionService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        // nonLocalizedLabel gives the label without a resource lookup, so the label that is sent
        // must be exactly this string.
        game.applicationInfo.nonLocalizedLabel = "Space Game";
        shadowOf(app.getPackageManager()).installPackage(game);
        ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        // The credentials are stored before the send because the request is posted with a token
        // for them; CLIENT is also the key that the stub's record is read back by.
        settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, CLIENT);
        settings.putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, "child-device-secret");

        DisManager.enqueuePendingData(new ArrayList<>(Collections.singletonList(new PackageDetails("com.example.game"))), null, null);
        // Queuing schedules the send as a job with id 1003; the test checks that the job is
        // pending, then runs the work itself instead of waiting for the scheduler.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1003));
        Robolectric.buildService(DisService.class).create().get().onHandleWork(new Intent(DisService.REQUEST_SEND_CHECK_ACTION));

        JsonArray received = JsonParser.parseString(CloudStub.request("GET",
                "https://dis.gw.api.example/dis/v1/topic/app-list-update/contentformat/client-v1?client_uuid=" + CLIENT, null))
                .getAsJsonArray();
        // The first recorded post, and its first installed app.
        JsonObject sent = received.get(0).getAsJsonObject().getAsJsonArray("installed_apps").get(0).getAsJsonObject();
        // The id is the package name's hash from PackageDetails, not the name itself.
        assertEquals(PackageDetails.hashPackageName("com.example.game"), sent.get("id").getAsString());
        assertEquals("com.example.game", sent.get("package").getAsString());
        assertEquals("Space Game", sent.get("label").getAsString());
    }
}
