/*
 * Checks each SettingsActivity menu, selected by a "menu" extra from 0 to 8, under Robolectric.
 * The tests cover list-preference summaries, preview bitmaps redrawn from the sizes the running
 * service stores, paid options that revert when no SKU is owned, the filter-list reset, and the
 * commands broadcast to the service. ServiceHarness.start runs the accessibility service so values
 * such as cursor_w exist, while openApp alone only writes defaults and billing state. IabHelper
 * ownership is static and is cleared after every test.
 */
package com.pelrovik.replaybutton;

import static com.pelrovik.replaybutton.ServiceHarness.choose;
import static com.pelrovik.replaybutton.ServiceHarness.click;
import static com.pelrovik.replaybutton.ServiceHarness.prefs;
import static com.pelrovik.replaybutton.ServiceHarness.field;
import static com.pelrovik.replaybutton.ServiceHarness.idle;
import static com.pelrovik.replaybutton.ServiceHarness.lastCommand;
import static com.pelrovik.replaybutton.ServiceHarness.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.ImageView;

import com.pelrovik.replaybutton.billing.IabHelper;
import com.pelrovik.smartcursor1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void unpaid() {
        // Clears the static owned SKU so no paid state carries into the next test.
        IabHelper.setOwnedSku(null);
    }

    private static Bitmap preview(SettingsActivity screen) {
        // Reads the private previewView1 field by reflection and returns its drawable's bitmap;
        // only menus 0 to 2 have this preview.
        return ((BitmapDrawable) ServiceHarness.<ImageView>field(screen, "previewView1").getDrawable()).getBitmap();
    }

    private static String upgradeDialogMessage() {
        // Returns the message of the latest dialog, cast to AlertDialog, where the upgrade popup
        // shows.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void cursorMenuShowsTheChoiceAndRedrawsThePreviewFromTheServiceValues() {
        // Runs the service so it stores the cursor, target and tracker sizes the previews are
        // drawn from.
        ServiceHarness.start();
        SettingsActivity cursor = open(SettingsActivity.class, 0);
        assertEquals("Medium", cursor.findPreference("pref_size").getSummary());
        int before = preview(cursor).getWidth();

        // Value "6" is summarised as "Largest" and sends refresh_graphics.
        choose(cursor, "pref_size", "6");

        assertEquals("Largest", cursor.findPreference("pref_size").getSummary());
        assertEquals("refresh_graphics", lastCommand());
        int size = prefs().getInt("cursor_w", 0);
        // The preview width is cursor_w plus a quarter of it, e.g. 80 gives 80 + 20 = 100;
        // cursor_w is read after the change, so it holds the new size.
        assertEquals(size + size / 4, preview(cursor).getWidth());
        assertTrue(preview(cursor).getWidth() > before);
    }

    @Test
    public void targetAndTrackerMenusRedrawTheirPreviews() {
        ServiceHarness.start();
        SettingsActivity target = open(SettingsActivity.class, 1);
        Bitmap old = preview(target);
        // Colour "4" is summarised as "Green" and stored as the hex string 00ff00.
        choose(target, "pref_target_color", "4");
        assertEquals("Green", target.findPreference("pref_target_color").getSummary());
        assertEquals("00ff00", prefs().getString("target_color", ""));
        // The preview is replaced by a new bitmap rather than redrawn into the old one.
        assertNotSame(old, preview(target));

        SettingsActivity tracker = open(SettingsActivity.class, 2);
        choose(tracker, "pref_tracker_size", "6");
        assertEquals("Largest", tracker.findPreference("pref_tracker_size").getSummary());
        int size = prefs().getInt("tracker_w", 0);
        // The tracker preview height is tracker_w plus a fifth of it, e.g. 50 gives 50 + 10 = 60.
        assertEquals(size + size / 5, preview(tracker).getHeight());
    }

    @Test
    public void previewMenusOpenBeforeTheServiceHasStoredItsValues() {
        ServiceHarness.openApp();
        for (int menu = 0; menu <= 2; menu++) {
            // With only openApp run, the service has stored no sizes, yet each preview still gets
            // a positive width.
            assertTrue(preview(open(SettingsActivity.class, menu)).getWidth() > 0);
        }
    }

    @Test
    public void unpaidFilterFallsBackToItsDefault() {
        SettingsActivity filter = open(SettingsActivity.class, 3);

        // No SKU is owned, so choosing the blacklist is reverted to "0" and the upgrade popup
        // appears.
        choose(filter, "pref_filter", "1");

        assertEquals("0", prefs().getString("pref_filter", ""));
        assertEquals(filter.getString(R.string.upgrade_popup_text), upgradeDialogMessage());
        // With the filter back at "0", the select-apps row stays disabled.
        assertFalse(filter.findPreference("pref_select_apps").isEnabled());
    }

    @Test
    public void paidFilterEnablesAndRetitlesSelectApps() {
        IabHelper.setOwnedSku("premium");
        ServiceHarness.openApp();
        SettingsActivity filter = open(SettingsActivity.class, 3);

        // Value "2" is the whitelist; it enables select-apps and uses its second summary.
        choose(filter, "pref_filter", "2");
        assertEquals("Whitelist", filter.findPreference("pref_filter").getSummary());
        assertTrue(filter.findPreference("pref_select_apps").isEnabled());
        assertEquals(filter.getString(R.string.pref_select_apps_summ2), filter.findPreference("pref_select_apps").getSummary());
        // Switching back to "1" restores the first summary.
        choose(filter, "pref_filter", "1");
        assertEquals(filter.getString(R.string.pref_select_apps_summ), filter.findPreference("pref_select_apps").getSummary());

        click(filter, "pref_select_apps");
        assertEquals(SelectAppsActivity.class.getName(), shadowOf(filter).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetEmptiesBothLists() {
        prefs().edit().putStringSet("blacklist", Set.of("a")).putStringSet("whitelist", Set.of("b")).commit();
        SettingsActivity filter = open(SettingsActivity.class, 3);

        click(filter, "pref_reset_filter");
        // Confirms the reset dialog and idles so its work finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Both lists are emptied rather than removed, since the null default would otherwise be
        // returned.
        assertEquals(Collections.emptySet(), prefs().getStringSet("blacklist", null));
        assertEquals(Collections.emptySet(), prefs().getStringSet("whitelist", null));
        assertEquals("refresh_lists", lastCommand());
    }

    @Test
    public void behaviourContextAndQuickActionChangesRefreshTheService() {
        ServiceHarness.openApp();
        // Menus 4, 5 and 6 are behaviour, context actions and quick actions; a change in each
        // sends refresh_values.
        click(open(SettingsActivity.class, 4), "pref_hide_keyboard");
        assertEquals("refresh_values", lastCommand());
        click(open(SettingsActivity.class, 5), "pref_vibrate_context_action");
        assertEquals("refresh_values", lastCommand());
        SettingsActivity quick = open(SettingsActivity.class, 6);
        choose(quick, "pref_edge_action_type", "2");
        assertEquals("refresh_values", lastCommand());
        // Edge action type "2" is summarised as "Recent apps".
        assertEquals("Recent apps", quick.findPreference("pref_edge_action_type").getSummary());
    }

    @Test
    public void paidSwitchesTurnBackOffWhenUnpaid() {
        ServiceHarness.openApp();
        SettingsActivity behaviour = open(SettingsActivity.class, 4);
        // Each paid switch is tapped on without an owned SKU and must end up off, both on screen
        // and in preferences, with the upgrade popup shown.
        for (String key : new String[]{"pref_show_scroll", "pref_longpress_mode"}) {
            click(behaviour, key);
            assertFalse(key, ((SwitchPreference) behaviour.findPreference(key)).isChecked());
            assertFalse(key, prefs().getBoolean(key, true));
            assertEquals(behaviour.getString(R.string.upgrade_popup_text), upgradeDialogMessage());
            // Clears recorded dialogs so the next key's check reads only its own popup.
            ShadowAlertDialog.reset();
        }
        SettingsActivity quick = open(SettingsActivity.class, 6);
        // The quick-actions edge switch follows the same rule on menu 6.
        click(quick, "pref_edge_action");
        assertFalse(prefs().getBoolean("pref_edge_action", true));
        assertEquals(quick.getString(R.string.upgrade_popup_text), upgradeDialogMessage());
    }

    @Test
    public void turningLongPressOffTurnsDragOff() {
        IabHelper.setOwnedSku("premium");
        ServiceHarness.openApp();
        SettingsActivity behaviour = open(SettingsActivity.class, 4);
        // With a SKU owned, long press and then drag can both be turned on.
        click(behaviour, "pref_longpress_mode");
        click(behaviour, "pref_drag_mode");
        assertTrue(prefs().getBoolean("pref_drag_mode", false));

        // Turning long press off turns drag off as well and sends refresh_values.
        click(behaviour, "pref_longpress_mode");

        assertFalse(prefs().getBoolean("pref_longpress_mode", true));
        assertFalse(prefs().getBoolean("pref_drag_mode", true));
        assertEquals("refresh_values", lastCommand());
    }

    @Test
    public void howToUseShowsTheTriggerWhileOpen() {
        // Menu 7 is built directly so its controller can later pause it; showing it sends
        // show_trigger.
        ActivityController<SettingsActivity> controller = ServiceHarness.inFront(Robolectric.buildActivity(SettingsActivity.class,
                new Intent(ServiceHarness.app(), SettingsActivity.class).putExtra("menu", 7)));
        assertEquals("show_trigger", lastCommand());

        click(controller.get(), "pref_step_2");
        // Tapping a step row only shows the step_clicked toast.
        assertEquals(controller.get().getString(R.string.step_clicked), ShadowToast.getTextOfLatestToast());
        // The zones row on this menu starts ZonesActivity.
        click(controller.get(), "pref_zones");
        assertEquals(ZonesActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // Pausing the screen sends hide_trigger.
        controller.pause();
        assertEquals("hide_trigger", lastCommand());
    }

    @Test
    public void lockAndBatteryMenuOpensItsSettingsAndRecents() {
        // The service has to be running, because pref_battery_3 performs its global action through
        // it.
        AccService service = ServiceHarness.start();
        SettingsActivity lock = open(SettingsActivity.class, 8);

        click(lock, "pref_battery_1");
        // pref_battery_1 opens the system's ignore-battery-optimization settings.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(lock).getNextStartedActivity().getAction());
        click(lock, "pref_battery_3");
        // pref_battery_3 makes the service perform GLOBAL_ACTION_RECENTS once, and nothing else.
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(service).getGlobalActionsPerformed());
        click(lock, "pref_battery_4");
        Intent page = shadowOf(lock).getNextStartedActivity();
        // pref_battery_4 opens a web page with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://www.dontkillmyapp.com"), page.getData());
    }
}
