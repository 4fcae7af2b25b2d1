/*
 * Checks the per-app editing screen. The screen is opened with an intent carrying one app's
 * current values, and the test checks that the text boxes and check box show them. Save is then
 * expected to clamp the typed values and store them under keys that end with the app number, send
 * refresh_app_setting to the service and finish the screen. Cancel is expected to finish without
 * storing anything. The last test checks which constraint anchors the layout uses in record mode,
 * normal mode and landscape.
 */
package com.pelrovik.replaybutton;

import static com.pelrovik.replaybutton.ServiceHarness.lastCommand;
import static com.pelrovik.replaybutton.ServiceHarness.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrovik.smartcursor1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuActivityTest {

    /** The per-app panel opens the screen with the app's current values. */
    private static ContextMenuActivity open(int appNum, int slot, boolean recordMode) {
        // The extras mirror one app's stored values; app_num picks the key suffix, cur_slot the
        // slot, and record_mode the label and layout variant.
        Intent intent = new Intent(ServiceHarness.app(), ContextMenuActivity.class)
                .putExtra("app_num", appNum).putExtra("cur_slot", slot)
                .putExtra("interval", 100).putExtra("len", 30).putExtra("duration", 50)
                .putExtra("random_rate", 4).putExtra("bright", true).putExtra("record_mode", recordMode)
                .putExtra("playback_len", 40).putExtra("playback_rate", 200).putExtra("playback_duration", 60)
                .putExtra("playback_normal_duration", 70).putExtra("playback_longpress_duration", 80);
        return ServiceHarness.inFront(Robolectric.buildActivity(ContextMenuActivity.class, intent)).get();
    }

    private static String box(ContextMenuActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void type(ContextMenuActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * idle() after the click lets the refresh broadcast reach the service before the test reads
     * its state.
     */
    private static void save(ContextMenuActivity screen) {
        screen.findViewById(R.id.buttonSave).performClick();
        ServiceHarness.idle();
    }

    private static ConstraintLayout.LayoutParams placement(ContextMenuActivity screen, int id) {
        return (ConstraintLayout.LayoutParams) screen.findViewById(id).getLayoutParams();
    }

    @Test
    public void showsTheExtrasAndSavesTheClampedValuesForTheService() {
        prefs().edit().putInt("num_apps", 1).commit();
        AccService service = ServiceHarness.start();
        // With slot 2, the playback keys below carry "-2" before the app suffix, such as
        // playback_len-2_0.
        ContextMenuActivity screen = open(0, 2, false);
        assertEquals("100", box(screen, R.id.editText));
        assertEquals("30", box(screen, R.id.editText2));
        assertEquals("50", box(screen, R.id.editText3));
        assertEquals("200", box(screen, R.id.editText6));
        assertEquals("40", box(screen, R.id.editText7));
        // Outside record mode, textView6 uses the context_interval_up label.
        assertEquals(screen.getString(R.string.context_interval_up), ((TextView) screen.findViewById(R.id.textView6)).getText());
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBox1)).isChecked());

        // With interval "1" and duration "70000" typed, the values saved below are interval 2 and
        // duration 1.
        type(screen, R.id.editText, "1");
        type(screen, R.id.editText3, "70000");
        save(screen);

        assertEquals(2, prefs().getInt("interval_0", 0));
        assertEquals(1, prefs().getInt("duration_0", 0));
        assertEquals(30, prefs().getInt("len_0", 0));
        assertTrue(prefs().getBoolean("bright_0", false));
        // Only the playback keys take the slot in their name; interval, duration, len and bright
        // use the app number alone.
        assertEquals(40, prefs().getInt("playback_len-2_0", 0));
        assertEquals(200, prefs().getInt("playback_rate-2_0", 0));
        assertEquals(80, prefs().getInt("playback_longpress_duration-2_0", 0));
        assertEquals("refresh_app_setting", lastCommand());
        List<?> apps = ReflectionHelpers.getField(service, "appSettings");
        // The service's slot 0 reflects the saved interval 2, so the refresh reached it.
        assertEquals(2, (int) ReflectionHelpers.getField(apps.get(0), "intervalMs"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void durationStaysBelowIntervalAndPlaybackRateAndBadTextKeepsTheOldValue() {
        // In record mode textView6 uses the context_random_rate label instead.
        ContextMenuActivity screen = open(7, 0, true);
        assertEquals(screen.getString(R.string.context_random_rate), ((TextView) screen.findViewById(R.id.textView6)).getText());
        // An empty len and a non-numeric playback rate keep their old values, 30 and 200. A
        // duration of 5000 with interval 100 and rate 200 is saved as 95.
        type(screen, R.id.editText2, "");
        type(screen, R.id.editText3, "5000");
        type(screen, R.id.editText6, "x");
        save(screen);
        assertEquals(95, prefs().getInt("duration_7", 0));
        assertEquals(30, prefs().getInt("len_7", 0));
        // With slot 0 the playback key carries no slot part: playback_rate_7.
        assertEquals(200, prefs().getInt("playback_rate_7", 0));
        assertTrue(prefs().getBoolean("record_mode_7", false));

        screen = open(8, 0, false);
        // An interval of 0 is stored as 0, not raised to 2. With playback rate 150, a duration of
        // 5000 ends as 145.
        type(screen, R.id.editText, "0");
        type(screen, R.id.editText6, "150");
        type(screen, R.id.editText3, "5000");
        save(screen);
        assertEquals(0, prefs().getInt("interval_8", -1));
        assertEquals(145, prefs().getInt("duration_8", 0));

        screen = open(9, 0, false);
        // A playback rate of 1 is saved as 2.
        type(screen, R.id.editText6, "1");
        save(screen);
        assertEquals(2, prefs().getInt("playback_rate_9", 0));
    }

    @Test
    public void cancelStoresNothingAndTheBrightnessLabelTogglesItsBox() {
        ContextMenuActivity screen = open(5, 0, false);
        // The box starts checked from the bright extra; each click on the textView4 label flips
        // it.
        CheckBox bright = screen.findViewById(R.id.checkBox1);
        screen.findViewById(R.id.textView4).performClick();
        assertFalse(bright.isChecked());
        screen.findViewById(R.id.textView4).performClick();
        assertTrue(bright.isChecked());

        type(screen, R.id.editText, "300");
        screen.findViewById(R.id.buttonCancel).performClick();

        assertTrue(screen.isFinishing());
        // After cancel, the interval typed earlier (300) was never stored, so the key stays
        // absent.
        assertFalse(prefs().contains("interval_5"));
    }

    @Test
    public void portraitAndLandscapePlacementsApply() {
        ContextMenuActivity screen = open(1, 0, true);
        // In record mode textView6 hangs under textView3 and editText6 under editText3; in normal
        // mode textView6 hangs under textView.
        assertEquals(R.id.textView3, placement(screen, R.id.textView6).topToTop);
        assertEquals(R.id.editText3, placement(screen, R.id.editText6).topToTop);
        screen = open(1, 0, false);
        assertEquals(R.id.textView, placement(screen, R.id.textView6).topToTop);

        // The "+land" qualifier applies to activities built after it, so the screen opened next
        // gets the landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        screen = open(1, 0, false);
        assertEquals(R.id.buttonCancel, placement(screen, R.id.textView4).topToBottom);
        assertEquals(R.id.guideline2a, placement(screen, R.id.textView4).startToStart);
        assertEquals(R.id.textView4, placement(screen, R.id.checkBox1).startToEnd);
    }
}
