/*
 * Exercises the accessibility service through ServiceHarness. Each test starts a service and often
 * puts it in live mode. It then drives the service with command strings, committed preference
 * edits and simulated window changes. Finally it checks whether the edge zone windows are showing,
 * their colour and geometry, the stored preferences, and the replies read back with messages().
 * ACT and SETTINGS are the two actions handed to messages() to read what the service sent back on
 * each.
 */
package com.pelrovik.replaybutton;

import static com.pelrovik.replaybutton.ServiceHarness.choose;
import static com.pelrovik.replaybutton.ServiceHarness.command;
import static com.pelrovik.replaybutton.ServiceHarness.inner;
import static com.pelrovik.replaybutton.ServiceHarness.messages;
import static com.pelrovik.replaybutton.ServiceHarness.open;
import static com.pelrovik.replaybutton.ServiceHarness.prefs;
import static com.pelrovik.replaybutton.ServiceHarness.showing;
import static com.pelrovik.replaybutton.ServiceHarness.window;
import static com.pelrovik.replaybutton.ServiceHarness.windowChangesTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityWindowInfo;

import com.pelrovik.replaybutton.billing.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AccServiceTest {

    private static final String ACT = "com.pelrovik.smartcursor.ACT_LISTENER_SERVICE";
    private static final String SETTINGS = "com.pelrovik.smartcursor.SETTINGS_LISTENER_SERVICE";

    /**
     * Clears the owned SKU after every test so that a premium purchase set by one test never
     * carries into the next.
     */
    @After
    public void unpaid() {
        IabHelper.setOwnedSku(null);
    }

    /**
     * Zones count as showing only when both edge layouts are showing; one side alone gives false.
     */
    private static boolean zonesShowing(AccService service) {
        return showing(service, "rightEdgeLayout") && showing(service, "leftEdgeLayout");
    }

    /**
     * Reads the fill colour of the right zone's GradientDrawable through the default colour of its
     * ColorStateList; 0 is a fully transparent fill, and any other drawable type would make the
     * cast throw ClassCastException.
     */
    private static int zoneColour(AccService service) {
        return ((GradientDrawable) inner(service, "rightEdgeLayout").getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void answersReportWithReadyAndMarksItselfRunning() {
        AccService service = ServiceHarness.start();
        // The default passed to getBoolean is the opposite of the expected value, so a missing key
        // fails the assert instead of passing by accident; the check after onDestroy uses true for
        // the same reason.
        assertTrue(prefs().getBoolean("service_running", false));

        command("report");
        // singletonList compares the whole reply list, so exactly one "ready" must arrive on ACT,
        // with nothing before or after it.
        assertEquals(Collections.singletonList("ready"), messages(ACT));

        service.onDestroy();
        assertFalse(prefs().getBoolean("service_running", true));
    }

    @Test
    public void liveModeShowsTheZonesAcrossWindowChangesUntilTurnedOff() {
        AccService service = ServiceHarness.start();
        assertFalse(zonesShowing(service));

        ServiceHarness.goLive(service);
        assertTrue(zonesShowing(service));
        windowChangesTo(service, "com.example.app");
        assertTrue(zonesShowing(service));

        // commit writes synchronously, so pref_live is already false when refresh_live tells the
        // service to read it again.
        prefs().edit().putBoolean("pref_live", false).commit();
        command("refresh_live");
        assertFalse(zonesShowing(service));
    }

    @Test
    public void appFilterDecidesPerWindow() {
        // The premium SKU is set before the service starts; the @After method clears it again.
        IabHelper.setOwnedSku("premium");
        AccService service = ServiceHarness.start();
        ServiceHarness.goLive(service);
        // open(SettingsActivity.class, 3) yields the settings screen on which choose() sets
        // pref_filter for the rest of this test.
        SettingsActivity filter = open(SettingsActivity.class, 3);
        // The same package goes into both lists, so only the chosen filter mode decides whether
        // its zones show.
        prefs().edit()
                .putStringSet("blacklist", Set.of("com.example.listed"))
                .putStringSet("whitelist", Set.of("com.example.listed")).commit();
        command("refresh_lists");

        // With filter "1", the listed package hides the zones and any other package shows them.
        choose(filter, "pref_filter", "1");
        windowChangesTo(service, "com.example.listed");
        assertFalse(zonesShowing(service));
        windowChangesTo(service, "com.example.other");
        assertTrue(zonesShowing(service));

        // Filter "2" reverses this: only the listed package keeps the zones showing.
        choose(filter, "pref_filter", "2");
        windowChangesTo(service, "com.example.other");
        assertFalse(zonesShowing(service));
        windowChangesTo(service, "com.example.listed");
        assertTrue(zonesShowing(service));

        // With filter "2" still chosen, emptying the whitelist makes even the formerly listed
        // package hide the zones.
        prefs().edit().putStringSet("whitelist", Collections.emptySet()).commit();
        command("refresh_lists");
        windowChangesTo(service, "com.example.listed");
        assertFalse(zonesShowing(service));
    }

    @Test
    public void aShowingKeyboardHidesTheZonesUnlessTurnedOff() {
        AccService service = ServiceHarness.start();
        ServiceHarness.goLive(service);
        // A fake window of TYPE_INPUT_METHOD stands for an open keyboard; the service sees it on
        // the next window change, which is why windowChangesTo follows.
        AccessibilityWindowInfo keyboard = AccessibilityWindowInfo.obtain();
        shadowOf(keyboard).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD);
        shadowOf(service).setWindows(List.of(keyboard));

        windowChangesTo(service, "com.example.app");
        assertFalse(zonesShowing(service));

        // pref_hide_keyboard only takes effect after refresh_values, and a new window change is
        // needed before the zones are judged again.
        prefs().edit().putBoolean("pref_hide_keyboard", false).commit();
        command("refresh_values");
        windowChangesTo(service, "com.example.app");
        assertTrue(zonesShowing(service));
    }

    @Test
    public void refreshGraphicsStoresTheDerivedValuesAndAnswers() {
        AccService service = ServiceHarness.start();
        // pref_size "6" and pref_cursor_color "3" are the inputs the service derives cursor_w and
        // cursor_color from.
        prefs().edit().putString("pref_size", "6").putString("pref_cursor_color", "3").commit();

        command("refresh_graphics");

        // cursor_w is the 320 px screen width divided by the size, using integer division: 320 / 6
        // = 53.
        assertEquals(320 / 6, prefs().getInt("cursor_w", 0));
        assertEquals("ff0000", prefs().getString("cursor_color", ""));
        // The answer to refresh_graphics goes to the SETTINGS action, not to ACT.
        assertEquals(Collections.singletonList("values_ready"), messages(SETTINGS));
    }

    @Test
    public void zoneCommandsColourAndClearTheZones() {
        AccService service = ServiceHarness.start();
        ServiceHarness.goLive(service);
        // In live mode the zones are attached but have a transparent fill (0) until a show command
        // colours them.
        assertEquals(0, zoneColour(service));

        command("show_zones");
        // show_zones paints the fill ARGB 0x80ff0000, that is alpha 0x80; show_trigger below gives
        // the same colour, and both hide commands return it to 0.
        assertEquals(0x80ff0000, zoneColour(service));
        command("hide_zones");
        assertEquals(0, zoneColour(service));
        command("show_trigger");
        assertEquals(0x80ff0000, zoneColour(service));
        command("hide_trigger");
        assertEquals(0, zoneColour(service));
        // Clearing the colour leaves both zone windows attached.
        assertTrue(zonesShowing(service));
    }

    @Test
    public void landscapeCommandsRedrawOrRemoveTheZones() {
        AccService service = ServiceHarness.start();
        ServiceHarness.goLive(service);

        // After disable_landscape only the right layout is checked as removed; enable_landscape
        // brings both zones back.
        command("disable_landscape");
        assertFalse(showing(service, "rightEdgeLayout"));
        command("enable_landscape");
        assertTrue(zonesShowing(service));
    }

    @Test
    public void refreshAppSettingReloadsThatAppsSlot() {
        AccService service;
        // num_apps is set before start so the service builds exactly one app slot, while
        // interval_0 is written after start, so only a reload can pick up 77.
        prefs().edit().putInt("num_apps", 1).commit();
        service = ServiceHarness.start();
        prefs().edit().putInt("interval_0", 77).commit();

        // The broadcast is built by hand because refresh_app_setting also needs the app_num extra,
        // which command() does not add.
        ServiceHarness.app().sendBroadcast(new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE")
                .putExtra("command", "refresh_app_setting").putExtra("app_num", 0));
        ServiceHarness.idle();

        // appSettings is a private list read by reflection; slot 0's intervalMs shows that the
        // reload took in 77.
        List<?> apps = ReflectionHelpers.getField(service, "appSettings");
        assertEquals(77, (int) ReflectionHelpers.getField(apps.get(0), "intervalMs"));
    }

    @Test
    public void recentsDeactivateAndDisableCommands() {
        AccService service = ServiceHarness.start();
        ServiceHarness.goLive(service);
        // swipeInAndHold leaves the cursor on screen so that deactivate has something to hide.
        ServiceHarness.swipeInAndHold(service);
        assertTrue(showing(service, "cursorLayout"));

        command("recents");
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(service).getGlobalActionsPerformed());

        command("deactivate");
        // The main looper is advanced 300 ms because the cursor, tracker and zones are checked
        // only after that time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(showing(service, "cursorLayout"));
        assertFalse(showing(service, "trackerLayout"));
        assertFalse(zonesShowing(service));

        // disabledItself stays false through recents and deactivate and turns true only with the
        // disable command.
        assertFalse(ServiceHarness.disabledItself);
        command("disable");
        assertTrue(ServiceHarness.disabledItself);
    }

    private static Drawable zone(AccService service, String layoutField) {
        return inner(service, layoutField).getBackground();
    }

    /**
     * 320 x 470 is the screen size these geometry checks assume.
     */
    @Test
    public void zoneGeometryFollowsTheZonePreferences() {
        AccService service = ServiceHarness.start();
        ServiceHarness.goLive(service);
        ZonesActivity zones = open(ZonesActivity.class, 0);
        WindowManager.LayoutParams right = window(service, "rightEdgeLayout");
        int thin = zone(service, "rightEdgeLayout").getIntrinsicWidth();
        // By default the right zone ends exactly at the 320 px right edge and the left zone starts
        // at x 0.
        assertEquals(320, right.x + thin);
        assertEquals(0, window(service, "leftEdgeLayout").x);
        // The zone's bottom sits one tenth of the height above the screen bottom: 470 - 470 / 10 =
        // 423.
        assertEquals(470 - 470 / 10, right.y + zone(service, "rightEdgeLayout").getIntrinsicHeight());

        // A trigger width of "6" gives a wider right zone than the default.
        choose(zones, "pref_trigger_width", "6");
        assertTrue(zone(service, "rightEdgeLayout").getIntrinsicWidth() > thin);

        // Bottom trigger "2" moves the zone's top to one tenth of the height, 470 / 10 = 47.
        choose(zones, "pref_bottom_trigger", "2");
        assertEquals(470 / 10, window(service, "rightEdgeLayout").y);

        // Bottom trigger "1" turns the zone into a bottom-right strip: its right edge at 320, its
        // bottom at 470, and wider than it is tall.
        choose(zones, "pref_bottom_trigger", "1");
        right = window(service, "rightEdgeLayout");
        Drawable bottom = zone(service, "rightEdgeLayout");
        assertEquals(320, right.x + bottom.getIntrinsicWidth());
        assertEquals(470, right.y + bottom.getIntrinsicHeight());
        assertTrue(bottom.getIntrinsicWidth() > bottom.getIntrinsicHeight());
    }
}
