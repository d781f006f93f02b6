/*
 * Runs the analytics service and reads back the session file it keeps on external storage. Hits
 * tracked through AnalyticsManager count only between the service's create and destroy. create
 * writes a new file that holds analytics_version, and destroy saves the screens and events
 * gathered in between. readSession polls the file because a write may finish after the call that
 * caused it returns.
 */
package com.dortevik.office.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {

    @Test
    public void hitsTrackedWhileRunningReachTheSavedSession() throws Exception {
        // A mounted state makes the external storage directory usable for the session file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File session = new File(Environment.getExternalStorageDirectory(), "analytics_office.json");

        // Tracked before the service exists, so it must not appear in the saved session.
        AnalyticsManager.trackScreen("Before start");
        ServiceController<AnalyticsService> controller = Robolectric.buildService(AnalyticsService.class).create();
        // The new session file is written before anything is saved into it.
        assertTrue(readSession(session, "analytics_version").has("analytics_version"));
        AnalyticsManager.trackScreen("Voicemail List");
        AnalyticsManager.trackScreen("Voicemail List");
        AnalyticsManager.trackEvent(new Event.Builder().withCategory(Event.CATEGORY_HOLD).withAction("On").create());
        controller.destroy();
        // Tracked after destroy, so it must not appear either.
        AnalyticsManager.trackScreen("After stop");

        JSONObject saved = readSession(session, "screens");
        JSONArray screens = saved.getJSONArray("screens");
        assertEquals(1, screens.length());
        assertEquals("Voicemail List", screens.getJSONObject(0).getString("name"));
        // Two hits on the same screen are kept as one entry with qty 2.
        assertEquals(2, screens.getJSONObject(0).getInt("qty"));
        JSONObject event = saved.getJSONArray("events").getJSONObject(0);
        assertEquals("Hold", event.getString("category"));
        assertEquals(1, event.getInt("qty"));
        assertTrue(saved.has("analytics_version"));
    }

    private static JSONObject readSession(File session, String key) throws InterruptedException {
        JSONObject saved = new JSONObject();
        // Polls up to 100 × 50 ms = 5 s until the key appears. A missing or half-written file
        // fails to parse and counts as empty, and on timeout the last result is returned for the
        // asserts to fail on.
        for (int i = 0; i < 100 && !saved.has(key); i++) {
            Thread.sleep(50);
            try {
                saved = new JSONObject(new String(Files.readAllBytes(session.toPath()), "UTF-8"));
            } catch (Exception notWrittenYet) {
                saved = new JSONObject();
            }
        }
        return saved;
    }
}
