/*
 * Walks MainActivity through its welcome pages, its permission steps and the preference list it
 * shows afterwards. Each welcome page is found as the parent view of its button and counts as
 * shown when that view is VISIBLE. The permission steps are checked through the intents the
 * activity starts; pause and resume then stand for coming back from the system screen. The later
 * tests use the preferences for the live switch, upgrade, disable and the links to other screens,
 * with the @After method clearing the owned SKU.
 */
package com.pelrovik.replaybutton;

import static com.pelrovik.replaybutton.ServiceHarness.click;
import static com.pelrovik.replaybutton.ServiceHarness.idle;
import static com.pelrovik.replaybutton.ServiceHarness.showing;
import static com.pelrovik.replaybutton.ServiceHarness.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.pelrovik.replaybutton.billing.IabHelper;
import com.pelrovik.smartcursor1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A launcher intent, used so that MainActivity starts as it would from the home screen.
     */
    private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @After
    public void unpaid() {
        IabHelper.setOwnedSku(null);
    }

    private static ActivityController<MainActivity> launch() {
        return ServiceHarness.inFront(Robolectric.buildActivity(MainActivity.class, LAUNCH));
    }

    /** The welcome page that holds a button. */
    private static View page(MainActivity activity, int buttonId) {
        return (View) activity.findViewById(buttonId).getParent();
    }

    private static boolean shows(MainActivity activity, int buttonId) {
        return page(activity, buttonId).getVisibility() == View.VISIBLE;
    }

    private static Intent nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Pausing and resuming stands for returning from a system settings screen; idle() then runs
     * whatever the resume queued.
     */
    private static void comeBack(ActivityController<MainActivity> controller) {
        controller.pause().resume();
        idle();
    }

    @Test
    public void startsOnWelcomePageOneAndMovesOnToPageTwo() {
        MainActivity activity = launch().get();

        assertTrue(shows(activity, R.id.button));
        // The action bar stays hidden while the welcome pages show.
        assertFalse(activity.getActionBar().isShowing());

        activity.findViewById(R.id.button).performClick();
        assertFalse(shows(activity, R.id.button));
        assertTrue(shows(activity, R.id.button2));
    }

    @Test
    public void welcomeFlowEnablesTheServiceThenTheOverlayThenShowsTheSettings() {
        // This service has no tracker layout until the overlay permission is granted, which the
        // checks further down rely on.
        AccService service = ServiceHarness.start(false);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        activity.findViewById(R.id.button).performClick();
        activity.findViewById(R.id.button2).performClick();
        // button2 sends the user to the accessibility settings; on return with the service
        // running, page three shows and pref_running is true.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted(activity).getAction());
        comeBack(controller);
        assertTrue(shows(activity, R.id.button3));
        assertTrue(prefs().getBoolean("pref_running", false));

        activity.findViewById(R.id.button3).performClick();
        activity.findViewById(R.id.button4).performClick();
        Intent overlay = nextStarted(activity);
        // The overlay request targets this app through a "package:" data URI.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + activity.getPackageName(), overlay.getDataString());
        comeBack(controller);
        assertTrue(shows(activity, R.id.button4));
        // Without the permission, returning keeps page four and shows the
        // toast_overlay_not_granted toast.
        assertEquals(activity.getString(R.string.toast_overlay_not_granted), ShadowToast.getTextOfLatestToast());

        assertNull(ServiceHarness.field(service, "trackerLayout"));
        // Once overlays are allowed, returning moves to page five and the service attaches its
        // tracker window.
        ShadowSettings.setCanDrawOverlays(true);
        comeBack(controller);
        assertTrue(shows(activity, R.id.button5));
        assertTrue(ServiceHarness.<View>field(service, "trackerLayout").isAttachedToWindow());

        // button5 closes the welcome flow and brings the action bar back.
        activity.findViewById(R.id.button5).performClick();
        assertFalse(shows(activity, R.id.button5));
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void serviceAnswerSkipsTheOverlayPageWhenAlreadyAllowed() {
        ServiceHarness.start();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.button).performClick();

        // With this service, a return after the first page goes straight to page five, skipping
        // the overlay page.
        comeBack(controller);

        assertTrue(shows(activity, R.id.button5));
    }

    @Test
    public void withoutTheServiceTheNotRunningToastShows() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.button).performClick();

        comeBack(controller);
        // With no service to answer, the not-running toast appears within 150 ms and page two
        // stays up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

        assertEquals(activity.getString(R.string.toast_service_not_running2), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(activity, R.id.button2));
    }

    @Test
    public void anEnabledServiceWithTheOverlayAllowedSkipsTheFlow() {
        ShadowSettings.setCanDrawOverlays(true);
        // Listing AccService's flattened component name in ENABLED_ACCESSIBILITY_SERVICES, with
        // overlays allowed, makes the app skip all five welcome pages.
        Settings.Secure.putString(ServiceHarness.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(ServiceHarness.app(), AccService.class).flattenToString());
        MainActivity activity = launch().get();

        for (int button : new int[]{R.id.button, R.id.button2, R.id.button3, R.id.button4, R.id.button5}) {
            assertFalse(shows(activity, button));
        }
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void liveSwitchRetitlesAndShowsOrHidesTheZones() {
        AccService service = ServiceHarness.start();
        MainActivity activity = launch().get();
        assertEquals(activity.getString(R.string.pref_live_on), activity.findPreference("pref_live").getTitle());

        // Each click flips pref_live. The title then shows the opposite action (pref_live_off
        // while live), the icon switches to the off drawable, and the right zone shows or hides to
        // match.
        click(activity, "pref_live");
        assertTrue(prefs().getBoolean("pref_live", false));
        assertEquals(activity.getString(R.string.pref_live_off), activity.findPreference("pref_live").getTitle());
        assertEquals(R.drawable.off, shadowOf(activity.findPreference("pref_live").getIcon()).getCreatedFromResId());
        assertTrue(showing(service, "rightEdgeLayout"));

        click(activity, "pref_live");
        assertEquals(activity.getString(R.string.pref_live_on), activity.findPreference("pref_live").getTitle());
        assertFalse(showing(service, "rightEdgeLayout"));
    }

    @Test
    public void unpaidUpgradeFails() {
        MainActivity activity = launch().get();

        // With no SKU owned, the failure popup shows, paid stays false and the upgrade entry stays
        // enabled.
        click(activity, "pref_upgrade");

        assertEquals(activity.getString(R.string.upgrade_failed_popup_text),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertFalse(prefs().getBoolean("paid", true));
        assertTrue(activity.findPreference("pref_upgrade").isEnabled());
    }

    @Test
    public void ownedPremiumIsStoredAsPaid() {
        MainActivity activity = launch().get();
        // The SKU is set after launch but before the click, and the click is enough for the
        // purchase to count.
        IabHelper.setOwnedSku("premium");

        click(activity, "pref_upgrade");

        assertEquals(activity.getString(R.string.upgrade_success_popup_text),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertTrue(prefs().getBoolean("paid", false));
        assertFalse(activity.findPreference("pref_upgrade").isEnabled());
        // A fresh launch also shows upgrade disabled, so the result is read back from the stored
        // paid flag.
        assertFalse(launch().get().findPreference("pref_upgrade").isEnabled());
    }

    @Test
    public void disableTurnsTheServiceOffAndGoesBackToWelcome() {
        ServiceHarness.start();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.button).performClick();
        comeBack(controller);
        activity.findViewById(R.id.button5).performClick();

        click(activity, "pref_disable");
        // The negative button leaves the service enabled and pref_running true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ServiceHarness.disabledItself);
        assertTrue(prefs().getBoolean("pref_running", false));

        click(activity, "pref_disable");
        // The positive button disables the service, clears pref_running, returns to welcome page
        // one and hides the action bar again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ServiceHarness.disabledItself);
        assertFalse(prefs().getBoolean("pref_running", true));
        assertTrue(shows(activity, R.id.button));
        assertFalse(activity.getActionBar().isShowing());
    }

    /**
     * Clicks the preference and returns the intent of the activity that click started.
     */
    private static Intent opened(MainActivity activity, String key) {
        click(activity, key);
        return nextStarted(activity);
    }

    @Test
    public void opensTheOtherScreens() {
        MainActivity activity = launch().get();

        Intent instructions = opened(activity, "pref_instructions");
        assertEquals(activity.getString(R.string.pref_instructions),
                Robolectric.buildActivity(InstructionsActivity.class, instructions).setup().get().getActionBar().getTitle());
        assertEquals(SettingsMainActivity.class.getName(), opened(activity, "pref_settings").getComponent().getClassName());
        assertEquals(7, opened(activity, "pref_info").getIntExtra("menu", -1));
        assertEquals(8, opened(activity, "pref_lock").getIntExtra("menu", -1));
        Intent info = opened(activity, "pref_about");
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());

        // The about screen's text uses LinkMovementMethod and holds exactly one URLSpan, and its
        // title is pref_about.
        InfoActivity about = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        TextView text = about.findViewById(R.id.text);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
        assertEquals(about.getString(R.string.pref_about), about.getActionBar().getTitle());
    }
}
