package com.pelrovik.replaybutton;

import static com.pelrovik.replaybutton.ServiceHarness.command;
import static com.pelrovik.replaybutton.ServiceHarness.messages;
import static com.pelrovik.replaybutton.ServiceHarness.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AccServiceTest {

    private static final String ACT = "com.pelrovik.smartcursor.ACT_LISTENER_SERVICE";

    @Test
    public void answersReportWithReadyAndMarksItselfRunning() {
        AccService service = ServiceHarness.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        assertTrue(prefs.getBoolean("service_running", false));

        command("report");
        assertEquals(Collections.singletonList("ready"), messages(ACT));

        service.onDestroy();
        assertFalse(prefs.getBoolean("service_running", true));
    }

    @Test
    public void liveModeShowsAndHidesTheEdgeZones() {
        AccService service = ServiceHarness.start();
        assertFalse(showing(service, "rightEdgeLayout"));

        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("pref_live", true).commit();
        command("refresh_live");
        assertTrue(showing(service, "rightEdgeLayout"));
        assertTrue(showing(service, "leftEdgeLayout"));
    }
}
