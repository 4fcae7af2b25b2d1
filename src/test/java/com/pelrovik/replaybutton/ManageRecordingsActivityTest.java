/*
 * Drives the recordings screen under Robolectric. Each test seeds named slots straight into the
 * default shared preferences and opens the screen with a chosen current slot. It then presses
 * buttons or list rows, answers the dialogs, and checks the rendered rows, the stored preferences
 * and the commands broadcast to the service. Billing ownership is set statically through
 * IabHelper, and ServiceHarness.openApp runs after granting it so the main screen records what
 * billing says before the recordings screen opens.
 */
package com.pelrovik.replaybutton;

import static com.pelrovik.replaybutton.ServiceHarness.commands;
import static com.pelrovik.replaybutton.ServiceHarness.lastCommand;
import static com.pelrovik.replaybutton.ServiceHarness.prefs;
import static com.pelrovik.replaybutton.ServiceHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelrovik.replaybutton.billing.IabHelper;
import com.pelrovik.smartcursor1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageRecordingsActivityTest {

    /**
     * IabHelper ownership is static, so clearing it here keeps a paid test from leaving the next
     * test paid.
     */
    @After
    public void unpaid() {
        IabHelper.setOwnedSku(null);
    }

    /**
     * Opens the screen for app 0 with the given current slot and fixed playback values; the 40
     * passed as playback_len is the value the add test later finds stored for the new slot.
     */
    private static ManageRecordingsActivity open(int slot) {
        Intent intent = new Intent(ServiceHarness.app(), ManageRecordingsActivity.class)
                .putExtra("app_num", 0).putExtra("cur_slot", slot)
                .putExtra("playback_len", 40).putExtra("playback_rate", 200).putExtra("playback_duration", 60);
        // inFront pauses and stops whatever screen was in front, so reopening within one test
        // behaves like a new screen shown on top.
        return ServiceHarness.inFront(Robolectric.buildActivity(ManageRecordingsActivity.class, intent)).get();
    }

    private static ListView list(ManageRecordingsActivity screen) {
        return screen.findViewById(R.id.list);
    }

    /** Each row's text, with "*" after the current one (bold, radio button checked). */
    private static List<String> rows(ManageRecordingsActivity screen) {
        List<String> rows = new ArrayList<>();
        ListView list = list(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            CharSequence text = ((TextView) row.findViewById(R.id.label)).getText();
            // A label counts as bold only when it is a Spanned whose first StyleSpan is BOLD;
            // plain text is never bold.
            boolean bold = text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length > 0
                    && ((Spanned) text).getSpans(0, text.length(), StyleSpan.class)[0].getStyle() == Typeface.BOLD;
            boolean checked = ((RadioButton) row.findViewById(R.id.radiobutton)).isChecked();
            // The bold label and the checked radio button must agree on every row, so a row where
            // only one of them marks the current slot fails the test here.
            assertEquals(bold, checked);
            rows.add(text + (checked ? "*" : ""));
        }
        return rows;
    }

    private static void named(int slot, String name, int clicks) {
        String suffix = slot == 0 ? "" : "-" + slot;
        // Slot 0 has no suffix and slot n uses "-n", so named(3, ...) writes rec_name-3_0 and
        // clicks_recorded-3_0; commit writes synchronously, so a screen opened next reads them.
        prefs().edit().putString("rec_name" + suffix + "_0", name).putInt("clicks_recorded" + suffix + "_0", clicks).commit();
    }

    /** Presses a button and answers its dialog, typing a name when it asks for one. */
    private static void answer(ManageRecordingsActivity screen, int buttonId, String name, int dialogButton) {
        screen.findViewById(buttonId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null name skips typing, for confirm-only dialogs such as clear and delete; otherwise
        // the dialog's view is expected to be the EditText.
        if (name != null) ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(dialogButton).performClick();
        // Runs queued main-looper work, so broadcasts and list updates caused by the dialog button
        // land before the caller's asserts.
        idle();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void addMakesTheLowestFreeSlotCurrentAndTellsTheService() {
        IabHelper.setOwnedSku("premium");
        ServiceHarness.openApp();
        named(1, "beta", 5);
        named(3, "gamma", 2);
        ManageRecordingsActivity screen = open(0);
        // Slot 0 is unnamed and current, so it shows as "Track1 [empty]" and carries the "*".
        assertEquals(List.of("beta", "gamma", "Track1 [empty]*"), rows(screen));

        answer(screen, R.id.buttonAdd, "alpha", AlertDialog.BUTTON_POSITIVE);

        // The new slot 2, "alpha", is listed before slot 1, "beta", so the rows are not in slot
        // order.
        assertEquals(List.of("alpha [empty]*", "beta", "gamma", "Track1 [empty]"), rows(screen));
        // Slots 1 and 3 are taken and slot 0 was current, so the lowest free slot is 2, and it
        // takes the playback length 40 passed in by open.
        assertEquals(2, prefs().getInt("cur_slot_0", -1));
        assertEquals(40, prefs().getInt("playback_len-2_0", 0));
        // The new slot has no clicks, so has_recorded for app 0 turns false.
        assertFalse(prefs().getBoolean("has_recorded_0", true));
        assertEquals("refresh_app_setting", lastCommand());
    }

    @Test
    public void addIsRefusedWhenUnpaidEmptyOrFull() {
        // No SKU is owned yet, so the first press shows the upgrade message instead of a name
        // dialog.
        ManageRecordingsActivity screen = open(0);
        screen.findViewById(R.id.buttonAdd).performClick();
        assertEquals(screen.getString(R.string.upgrade_popup_text3), latestMessage());

        IabHelper.setOwnedSku("premium");
        ServiceHarness.openApp();
        screen = open(0);
        answer(screen, R.id.buttonAdd, "", AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.name_empty_popup_text), latestMessage());
        // The empty name is refused, so only the single row for slot 0 remains.
        assertEquals(1, rows(screen).size());

        // Together with slot 0, naming slots 1 to 24 fills slots 0 to 24, and the next add is
        // answered with the slots-full message.
        for (int slot = 1; slot < 25; slot++) named(slot, "r" + slot, 1);
        screen = open(0);
        screen.findViewById(R.id.buttonAdd).performClick();
        assertEquals(screen.getString(R.string.slots_full_popup_text), latestMessage());
    }

    @Test
    public void renameRemoveAndClearWorkOnTheCurrentSlot() {
        named(1, "beta", 5);
        named(2, "delta", 3);
        ManageRecordingsActivity screen = open(1);

        // An empty name is refused here as it is for add, leaving "beta" unchanged.
        answer(screen, R.id.buttonRename, "", AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.name_empty_popup_text), latestMessage());
        answer(screen, R.id.buttonRename, "alpha", AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("alpha*", "delta"), rows(screen));

        answer(screen, R.id.buttonClear, null, AlertDialog.BUTTON_POSITIVE);
        // Clear keeps the name but marks the slot "[empty]" and zeroes its stored click count.
        assertEquals(List.of("alpha [empty]*", "delta"), rows(screen));
        assertEquals(0, prefs().getInt("clicks_recorded-1_0", -1));

        // Deleting the current slot blanks its name and moves the current slot to the remaining
        // one, slot 2.
        answer(screen, R.id.buttonDelete, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("delta*"), rows(screen));
        assertEquals("", prefs().getString("rec_name-1_0", null));
        assertEquals(2, prefs().getInt("cur_slot_0", -1));
        // has_recorded turns true because the new current slot, delta, was seeded with 3 clicks.
        assertTrue(prefs().getBoolean("has_recorded_0", false));

        // With only one slot left, delete is refused with the last-slot message and the list stays
        // as it was.
        answer(screen, R.id.buttonDelete, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.last_slot_popup_text), latestMessage());
        assertEquals(List.of("delta*"), rows(screen));
    }

    @Test
    public void aTapSelectsAndClosesALongTapSelectsAndStays() {
        named(1, "beta", 5);
        ManageRecordingsActivity screen = open(0);
        ListView list = list(screen);

        // The long-click listener is called directly with row 0, "beta", which is slot 1; the
        // screen stays open.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(1, prefs().getInt("cur_slot_0", -1));
        assertEquals(List.of("beta*", "Track1 [empty]"), rows(screen));
        assertFalse(screen.isFinishing());

        // Row 1 is the unnamed slot 0; a plain tap makes it current and finishes the screen.
        list.performItemClick(null, 1, 1);
        assertEquals(0, prefs().getInt("cur_slot_0", -1));
        assertTrue(screen.isFinishing());
        // Each of the two selections broadcast exactly one refresh_app_setting.
        assertEquals(List.of("refresh_app_setting", "refresh_app_setting"), commands());
    }
}
