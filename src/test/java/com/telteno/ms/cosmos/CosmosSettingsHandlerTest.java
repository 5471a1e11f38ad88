/*
 * Checks that CosmosSettingsHandler parses a merged-settings reply and hands the parsed object to
 * each receiver it was given. A lambda receiver collects what it gets. The reply is built from the
 * nested inner model classes and written to JSON with the generated adapter factory, then passed
 * to accept. Every value that was set is then read back from the first collected object.
 */
package com.telteno.ms.cosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.scan.GeneratedAdapterFactory;

@RunWith(RobolectricTestRunner.class)
public class CosmosSettingsHandlerTest {

    /**
     * A merged-settings reply, written with the app's own name table, is read back through the
     * generated readJson adapters into the values that the receivers get.
     */
    @Test
    public void readsMergedSettingsReply() throws Exception {
        List<CosmosMergedValues> received = new ArrayList<>();
        // Receivers take the parsed merged values; this one only keeps them in received for the
        // asserts below.
        CosmosSettingsHandler handler = new CosmosSettingsHandler(Collections.singletonList(v -> received.add(v)));

        CosmosMergedValues merged = new CosmosMergedValues();
        CosmosMergedValues.Common common = merged.new Common();
        merged.common = common;
        common.applications = common.new Applications();
        CosmosMergedValues.Common.Applications.Control control = common.applications.new Control();
        common.applications.control = control;
        control.enabled = true;
        CosmosMergedValues.Common.Applications.Control.ControlApp app = control.new ControlApp();
        app.packageId = "com.example.game";
        app.time_limited = true;
        control.map = new HashMap<>();
        control.map.put("a1", app);
        common.content = common.new Content();
        common.content.allowedCategories = new HashMap<>();
        // A false entry has to survive the round trip as Boolean.FALSE rather than be dropped as a
        // default.
        common.content.allowedCategories.put("gambling", false);
        common.time = common.new Time();
        common.time.quota = common.time.new Quota();
        common.time.quota.monday = common.time.quota.new QuotaDay();
        common.time.quota.monday.duration = 90;
        common.time.curfew = common.time.new Curfew();
        CosmosMergedValues.Common.Time.Curfew.CurfewDay friday = common.time.curfew.new CurfewDay();
        common.time.curfew.friday = friday;
        friday.ranges = new Vector<>();
        friday.ranges.add(friday.new Range());
        // A range from 1320 until 420 ends below its start; the asserts show that the reader keeps
        // both numbers as written, with no swapping or clamping.
        friday.ranges.get(0).from = 1320;
        friday.ranges.get(0).until = 420;
        CosmosSettingsHandler.CosmosValues values = handler.new CosmosValues();
        values.mergedValues = merged;
        String reply = new GsonBuilder().registerTypeAdapterFactory(new GeneratedAdapterFactory()).create().toJson(values);

        handler.accept(reply);

        // Only the first receiver call is read; if accept delivered nothing, this get fails with
        // IndexOutOfBoundsException.
        CosmosMergedValues.Common read = received.get(0).common;
        assertTrue(read.applications.control.enabled);
        // allow_unknown was never set, so it reads back as false.
        assertFalse(read.applications.control.allow_unknown);
        assertEquals("com.example.game", read.applications.control.map.get("a1").packageId);
        assertTrue(read.applications.control.map.get("a1").time_limited);
        assertEquals(Boolean.FALSE, read.content.allowedCategories.get("gambling"));
        // getDay looks a day up by its lowercase name, and the 90 comes back as written, with no
        // unit change at this level.
        assertEquals(90, read.time.quota.getDay("monday").duration);
        assertEquals(1320, read.time.curfew.getDay("friday").ranges.get(0).from);
        assertEquals(420, read.time.curfew.getDay("friday").ranges.get(0).until);
    }
}
