/*
 * Covers the settings hub, the zones screen, the app picker and the welcome pages. Each screen is
 * opened through ServiceHarness, which pauses the previous screen as a device would. Tests act by
 * tapping preference rows or setting list-preference values, then read started intents, preference
 * titles, summaries and enabled state, stored preferences and the command broadcasts sent to the
 * service. The "+land" qualifier switches later screens to landscape, and the AsyncTask executor
 * is overridden to decide whether the app list ever loads.
 */
package com.pelrovik.replaybutton;

import static com.pelrovik.replaybutton.ServiceHarness.choose;
import static com.pelrovik.replaybutton.ServiceHarness.click;
import static com.pelrovik.replaybutton.ServiceHarness.commands;
import static com.pelrovik.replaybutton.ServiceHarness.prefs;
import static com.pelrovik.replaybutton.ServiceHarness.idle;
import static com.pelrovik.replaybutton.ServiceHarness.lastCommand;
import static com.pelrovik.replaybutton.ServiceHarness.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrovik.replaybutton.billing.IabHelper;
import com.pelrovik.smartcursor1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Billing ownership is static, so it is cleared after every test.
     */
    @After
    public void unpaid() {
        IabHelper.setOwnedSku(null);
    }

    @Test
    public void settingsHubOpensTheZonesAndEachSettingsMenu() {
        SettingsMainActivity hub = open(SettingsMainActivity.class, 0);
        // A key's position in this array is the menu number it must pass to SettingsActivity, from
        // 0 for pref_cursor up to 6 for pref_quick_actions.
        String[] keys = {"pref_cursor", "pref_target", "pref_tracker", "pref_blocklist", "pref_behavior",
                "pref_context_actions", "pref_quick_actions"};
        for (int menu = 0; menu < keys.length; menu++) {
            click(hub, keys[menu]);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent from its own tap.
            Intent started = shadowOf(hub).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(keys[menu], menu, started.getIntExtra("menu", -1));
        }
        // The zones row starts ZonesActivity instead of a numbered SettingsActivity menu.
        click(hub, "pref_zones");
        assertEquals(ZonesActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void zonesShowThePortraitSetAndTellTheService() {
        ServiceHarness.openApp();
        ActivityController<ZonesActivity> controller = ServiceHarness.inFront(Robolectric.buildActivity(ZonesActivity.class));
        ZonesActivity zones = controller.get();
        // Just bringing the zones screen to the front sends show_zones.
        assertEquals("show_zones", lastCommand());
        assertEquals(zones.getString(R.string.pref_zones), zones.getActionBar().getTitle());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, zones.getRequestedOrientation());
        // Landscape is not enabled, so the tip and the landscape keys are absent and only the
        // portrait set is shown.
        assertNull(zones.findPreference("pref_trigger_tip"));
        assertNull(zones.findPreference("pref_l_trigger_width"));
        assertNotNull(zones.findPreference("pref_trigger_width"));

        // The value "9" for pref_scale_x is summarised as "25 percent", and the change sends
        // refresh_zones.
        choose(zones, "pref_scale_x", "9");
        assertEquals("refresh_zones", lastCommand());
        assertEquals("25 percent", zones.findPreference("pref_scale_x").getSummary());

        // Pausing the screen sends hide_zones.
        controller.pause();
        assertEquals("hide_zones", lastCommand());
    }

    @Test
    public void landscapeSetShowsOnlyWhenEnabledAndTurned() {
        ServiceHarness.openApp();
        ZonesActivity portrait = open(ZonesActivity.class, 0);
        click(portrait, "pref_landscape_enabled");
        // contains is used rather than lastCommand because further commands may follow
        // refresh_values.
        assertTrue(commands().contains("refresh_values"));

        // Reopened in portrait with landscape enabled, the title changes and the tip appears, but
        // the landscape keys stay hidden.
        portrait = open(ZonesActivity.class, 0);
        assertEquals(portrait.getString(R.string.zones_title), portrait.getActionBar().getTitle());
        assertNotNull(portrait.findPreference("pref_trigger_tip"));
        assertNull(portrait.findPreference("pref_l_left_trigger"));

        // The qualifier applies to activities built after this call, so only the next screen opens
        // in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        ZonesActivity landscape = open(ZonesActivity.class, 0);
        assertEquals(landscape.getString(R.string.zones_title_l), landscape.getActionBar().getTitle());
        assertNull(landscape.findPreference("pref_left_trigger"));
        // In landscape, the portrait trigger keys and the enabling switch are removed and the l_
        // keys take their place.
        assertNull(landscape.findPreference("pref_landscape_enabled"));
        assertNotNull(landscape.findPreference("pref_l_left_trigger"));
        assertEquals("Medium", landscape.findPreference("pref_l_trigger_width").getSummary());
    }

    @Test
    public void oneSideTriggerAlwaysStaysOn() {
        ServiceHarness.openApp();
        ZonesActivity zones = open(ZonesActivity.class, 0);

        // Turning only the left trigger off is allowed.
        click(zones, "pref_left_trigger");
        assertFalse(prefs().getBoolean("pref_left_trigger", true));
        // Turning the right one off as well forces the left one back on, both in preferences and
        // on its switch.
        click(zones, "pref_right_trigger");

        assertFalse(prefs().getBoolean("pref_right_trigger", true));
        assertTrue(prefs().getBoolean("pref_left_trigger", false));
        assertTrue(((SwitchPreference) zones.findPreference("pref_left_trigger")).isChecked());
    }

    @Test
    public void bottomTriggerChoiceRetitlesOrDisablesTheMargin() {
        ServiceHarness.openApp();
        ZonesActivity zones = open(ZonesActivity.class, 0);

        // Choice "2" retitles the margin row as the top margin and leaves it enabled.
        choose(zones, "pref_bottom_trigger", "2");
        assertEquals(zones.getString(R.string.pref_top_margin), zones.findPreference("pref_bottom_margin").getTitle());
        assertTrue(zones.findPreference("pref_bottom_margin").isEnabled());

        // Choice "1" restores the bottom-margin title and disables the row.
        choose(zones, "pref_bottom_trigger", "1");
        assertEquals(zones.getString(R.string.pref_bottom_margin), zones.findPreference("pref_bottom_margin").getTitle());
        assertFalse(zones.findPreference("pref_bottom_margin").isEnabled());
    }

    /**
     * Registers a package with the given label; only a launchable one also gets an activity named
     * packageName + ".Main" with a MAIN/LAUNCHER filter.
     */
    private static void installApp(String packageName, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(ServiceHarness.app().getPackageManager()).installPackage(info);
        // The "Service" package is installed without a launcher activity, and the picker test
        // expects it not to be listed.
        if (!launchable) return;
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(ServiceHarness.app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ServiceHarness.app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Returns the row's label with "+" appended when its checkbox is ticked, e.g. "Zeta+".
     */
    private static String label(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.label)).getText() + (((CheckBox) row.findViewById(R.id.checkbox)).isChecked() ? "+" : "");
    }

    @Test
    public void selectAppsListsLaunchableAppsAndStoresTheTickedOnes() {
        // The home screen app is installed first, since it appears in the list as "Home Screen".
        ServiceHarness.installLauncher();
        installApp("com.example.zeta", "Zeta", true);
        installApp("com.example.alpha", "Alpha", true);
        installApp("com.example.service", "Service", false);
        // Zeta is already stored in the blacklist, so its row starts ticked.
        prefs().edit().putStringSet("blacklist", Set.of("com.example.zeta")).commit();
        IabHelper.setOwnedSku("premium");
        ServiceHarness.openApp();
        SettingsActivity filter = open(SettingsActivity.class, 3);
        // Filter value "1" is the blacklist; it needs an owned SKU, or it falls back to its
        // default.
        choose(filter, "pref_filter", "1");
        click(filter, "pref_select_apps");
        // Runs the list's background load inline, so the list is already filled when the picker is
        // first idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Starts the picker from the intent that the filter screen's tap launched.
        ActivityController<SelectAppsActivity> controller = ServiceHarness.inFront(
                Robolectric.buildActivity(SelectAppsActivity.class, shadowOf(filter).getNextStartedActivity()));
        idle();
        ListView list = controller.get().getListView();
        assertEquals("App Blacklist", controller.get().getActionBar().getTitle());
        // Three rows: the two launchable apps and the home screen, with the unlaunchable package
        // left out.
        assertEquals(3, list.getCount());
        assertEquals("Alpha", label(list, 0));
        assertEquals("Home Screen", label(list, 1));
        assertEquals("Zeta+", label(list, 2));

        // Ticks Alpha and unticks the pre-ticked Zeta.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        assertEquals("Alpha+", label(list, 0));
        // The full teardown stores the ticked set and sends refresh_lists.
        controller.pause().stop().destroy();

        assertEquals(Set.of("com.example.alpha"), prefs().getStringSet("blacklist", null));
        assertEquals("refresh_lists", lastCommand());

        // left again before the list has loaded: the stored list stays
        ShadowPausedAsyncTask.overrideExecutor(loading -> { });
        // Built without the filter screen's intent; because the executor drops the load task, this
        // teardown happens with no list loaded.
        Robolectric.buildActivity(SelectAppsActivity.class).setup().pause().stop().destroy();
        assertEquals(Set.of("com.example.alpha"), prefs().getStringSet("blacklist", null));
    }

    @Test
    public void welcomePagesMoveOnWithTheServicesAnswer() {
        // The service is started with overlays not yet allowed, so the overlay page is still
        // needed.
        ServiceHarness.start(false);
        ActivityController<WelcomeActivity> controller = ServiceHarness.inFront(Robolectric.buildActivity(WelcomeActivity.class));
        WelcomeActivity welcome = controller.get();

        // The first button leads to the second page, whose button opens the accessibility
        // settings.
        welcome.findViewById(R.id.button).performClick();
        welcome.findViewById(R.id.button2).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
        // Pausing and resuming mimics returning from the system settings; idle lets the service's
        // answer arrive, which reveals the next page.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, ((View) welcome.findViewById(R.id.button3).getParent()).getVisibility());

        welcome.findViewById(R.id.button3).performClick();
        welcome.findViewById(R.id.button4).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(welcome).getNextStartedActivity().getAction());
        // Overlay permission is granted before returning, so the resume sends show_overlay and
        // reveals the last page.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        idle();
        assertEquals("show_overlay", lastCommand());
        assertEquals(View.VISIBLE, ((View) welcome.findViewById(R.id.button5).getParent()).getVisibility());

        welcome.findViewById(R.id.button5).performClick();
        // The last page's button finishes the welcome screen.
        assertTrue(welcome.isFinishing());
    }
}
