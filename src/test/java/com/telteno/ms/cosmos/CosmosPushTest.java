/*
 * Checks the parental-control settings path from a push to applied settings. The test stores CCR
 * credentials and the signed-in flag, then puts the settings built by mergedSettings on the stub
 * server at the node's settings address. It then delivers a cosmos.settings.refresh push, which
 * must leave job 1002 pending. The test runs that job's work itself through CosmosService and
 * checks the blocked categories and the last-check date.
 */
package com.telteno.ms.cosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.telteno.ms.CloudStub;
import com.telteno.ms.engine.MspPushReceivedHandler;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scan.GeneratedAdapterFactory;
import app.scan.TaskType;

@RunWith(RobolectricTestRunner.class)
public class CosmosPushTest extends CloudStub {
    /**
     * The client UUID also serves as the node id in the settings address.
     */
    private static final String CLIENT = "6f1c2d3e-0000-4000-8000-000000000001";

    /** The node's merged settings: content filtering on with gambling blocked, no time rules. */
    private static String mergedSettings() {
        CosmosMergedValues merged = new CosmosMergedValues();
        // Common is an inner class, so it is built on the merged instance and then attached to it.
        CosmosMergedValues.Common common = merged.new Common();
        merged.common = common;
        common.content = common.new Content();
        common.content.enabled = true;
        common.content.allowedCategories = new HashMap<>();
        // false marks a category as not allowed, so gambling is the only category expected back as
        // blocked.
        common.content.allowedCategories.put("gambling", false);
        common.content.allowedCategories.put("news", true);
        // Quota and curfew are left as empty objects, which gives no time rules.
        common.time = common.new Time();
        common.time.quota = common.time.new Quota();
        common.time.curfew = common.time.new Curfew();
        // CosmosValues is an inner class of the handler, so a handler built with an empty list
        // supplies the outer instance.
        CosmosSettingsHandler.CosmosValues values = new CosmosSettingsHandler(Collections.emptyList()).new CosmosValues();
        values.mergedValues = merged;
        // Registering GeneratedAdapterFactory makes the JSON take the shape the app's own Gson
        // setup produces.
        return new GsonBuilder().registerTypeAdapterFactory(new GeneratedAdapterFactory()).create().toJson(values);
    }

    /**
     * A "cosmos.settings.refresh" push schedules the settings retrieval; the retrieval fetches the
     * node's merged settings from the cloud with the CCR token and applies them.
     */
    @Test
    public void settingsRefreshPushFetchesAndAppliesTheMergedSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        settings.putString(ApplicationSettings.Key.CCR_CLIENT_UUID, CLIENT);
        settings.putString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, "child-device-secret");
        settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        CloudStub.request("PUT", "https://666.gw.api.example/cosmos/v1/tenants/666/nodes/" + CLIENT + "/settings", mergedSettings());
        releaseReceiver(TaskType.COSMOS_SETTINGS);
        CosmosManager.init();

        new MspPushReceivedHandler().onMessageReceived(app,
                Collections.singletonMap("pns_message_type_id", "cosmos.settings.refresh"));
        shadowOf(Looper.getMainLooper()).idle();
        // The push only schedules the retrieval; nothing is fetched until the job's work runs.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1002));
        Robolectric.buildService(CosmosService.class).create().get()
                .onHandleWork(new Intent(CosmosService.SETTINGS_RETRIEVE_ACTION));

        assertEquals(Collections.singletonList("gambling"), ParentalControlSettings.loadFromFile().endBatchEdit());
        // The check date has moved off EPOCH, so the retrieval recorded when it ran.
        assertNotEquals(ApplicationSettings.EPOCH, settings.getDate(ApplicationSettings.Key.LAST_COSMOS_SETTINGS_CHECK_DATE));
    }
}
