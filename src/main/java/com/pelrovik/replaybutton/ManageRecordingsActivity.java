/*
 * Lists the named recording slots, up to 25, that default SharedPreferences hold for one app
 * number, and lets the user pick, add, rename, remove or clear them. Each slot's values sit under
 * keys of the form base + suffix + "_" + app number; the suffix is empty for slot 0 and "-N" for
 * slot N, so slot 3 of app 7 uses "rec_name-3_7". The launching Intent supplies the app number,
 * the current slot and the playback settings. loadRecordings turns the preferences into a
 * name-sorted list that feeds RecordingAdapter. Each button and list action commits its preference
 * changes, then broadcasts a refresh_app_setting command with app_num, then reloads the list.
 */
package com.pelrovik.replaybutton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelrovik.smartcursor1.R;

import java.util.ArrayList;

/**
 * The activity's only persistent state is in SharedPreferences; its fields are working copies that
 * each handler rebuilds or overwrites before use.
 */
public class ManageRecordingsActivity extends Activity {

    /**
     * Never assigned here, so it stays false; every Log.d call in this class is guarded by it.
     */
    private static boolean debugLogging;

    /**
     * App number from the "app_num" extra; as a string it is the "_<n>" tail of every preference
     * key.
     */
    private int appNum;
    /**
     * Slot number of the recording marked current; persisted as "cur_slot_<app>" whenever it
     * changes.
     */
    private int curSlot;
    /**
     * Index of the current slot within the sorted list, set by loadRecordings and used for
     * scrolling and for choosing a neighbour on delete.
     */
    private int selectedPosition;
    /**
     * Scratch strings produced through keyBuilder; loadRecordings and the handlers overwrite them
     * freely, so they hold no meaning between calls.
     */
    private String appKey;
    private String slotKey;
    /**
     * Re-fetched in most handlers before it is read; editor is likewise replaced by a fresh
     * prefs.edit() before each batch of writes.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Read from the "paid" preference in onCreate; only when it is true can the Add button create
     * slots.
     */
    private boolean isPaid = false;

    /**
     * Playback settings passed in by the caller, copied unchanged into the keys of any slot
     * created with Add.
     */
    private int playbackLen  ;
    private int playbackRate ;
    private int playbackDuration ;

    /**
     * Click handlers index recordings by adapter position, so after every reload the adapter is
     * cleared and refilled from the list just loaded to keep the two in the same order.
     */
    private RecordingAdapter adapter;
    private ArrayList<Recording> recordings;

    /**
     * Reused to turn ints into key strings; each use deletes its contents first, because leftover
     * digits would corrupt the key.
     */
    private StringBuilder keyBuilder = new StringBuilder(3);

    /**
     * One listed slot: its display name, its slot number, whether any clicks are stored, and
     * whether it is the current slot.
     */
    class Recording {
        private String name = "";
        private int slot;
        /**
         * False when "clicks_recorded" for the slot is 0; copied into "has_recorded_<app>" when
         * the slot is made current.
         */
        private boolean hasRecording;
        /**
         * True for just one entry at most, the one whose slot equals curSlot when the list was
         * built.
         */
        private boolean isCurrent = false;

        private Recording() {}
    }

    /**
     * Reads all 25 slots for appNumber, skips those with an empty name, and returns the rest
     * sorted by name without regard to case. It also sets selectedPosition, and overwrites appKey,
     * slotKey and prefs along the way.
     */
    private ArrayList<Recording> loadRecordings(int appNumber) {

        ArrayList<Recording> recordingsList = new ArrayList<Recording>();

        // Clears the builder, then turns the number into appKey, e.g. 7 becomes "7".
        keyBuilder.delete(0, keyBuilder.length());
        keyBuilder.append(appNumber);
        appKey = keyBuilder.toString();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String slotSuffix;

        // Twenty-five slots, 0 to 24; the Add handler scans the same range and caps the list at
        // the same count.
        for (int i = 0; i < 25; i++) {

            keyBuilder.delete(0, keyBuilder.length());
            keyBuilder.append(i);
            slotKey = keyBuilder.toString();
            // Slot 0 has no suffix, so its name key is "rec_name_7" for app 7, while slot 5 gives
            // "rec_name-5_7".
            if (i == 0) {
                slotSuffix   = "";
            }
            else {
                slotSuffix   = "-" + slotKey;
            }
            // A missing key reads as "" and a missing count as 0, so a slot never written counts
            // as free.
            String recName = prefs.getString("rec_name" + slotSuffix + "_" + appKey, "");
            int clicksRecorded = prefs.getInt("clicks_recorded" + slotSuffix + "_" + appKey, 0);

            // An empty name is the marker for an unused slot; Remove frees a slot by writing ""
            // here.
            if (recName.length() == 0) {
                continue;
            }
            else {

                Recording thisRec = new Recording();

                // A named slot with no clicks still shows, tagged " [empty]". The tag exists only
                // in the displayed name; the stored name is not changed.
                if (clicksRecorded == 0) {
                    recName = recName + " [empty]";
                    thisRec.hasRecording = false;
                }
                else {
                    thisRec.hasRecording = true;
                }

                thisRec.name   = recName;
                thisRec.slot   = i;

                // If curSlot names an empty slot, no entry is flagged, and selectedPosition keeps
                // its earlier value.
                if (thisRec.slot == curSlot) {
                    thisRec.isCurrent = true;
                }

                // insert item and keep list sorted

                boolean inserted = false;
                // Insertion sort: the new entry goes before the first entry whose name sorts after
                // it. For names "beta" and "Alpha" arriving in that order, "Alpha" lands at index
                // 0.
                for (int j = 0; j < recordingsList.size(); j++) {

                    Recording rec = recordingsList.get(j);

                    // The test is strictly greater, so equal names stay in slot order, the earlier
                    // slot first.
                    if (rec.name.compareToIgnoreCase(thisRec.name) > 0) {
                        recordingsList.add(j, thisRec);
                        inserted = true;
                        break;
                    }
                }
                // No entry sorts after the new one, so it goes to the end; this also covers the
                // first entry, when the list is empty.
                if (!inserted) {
                    recordingsList.add(thisRec);
                }
            }

        }

        // Finds where the current slot ended up after sorting, so the list can be scrolled to it
        // and Remove can pick a neighbour.
        for (int i = 0; i < recordingsList.size(); i++) {
            if (recordingsList.get(i).isCurrent) {
                selectedPosition = i;
                break;
            }
        }

        return recordingsList;
    }

    /**
     * Reads the extras, wires the four buttons and the list clicks, makes sure slot 0 has a name
     * if it is current, then loads and shows the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_recordings);

        // getActionBar() may be null under themes without an action bar; this layout relies on one
        // being present.
        getActionBar().hide();

        // get extras

        Intent intent = getIntent();

        // Each missing extra defaults to 0, so with no extras the screen works on app 0, slot 0.
        if (intent != null) {

            appNum           = intent.getIntExtra("app_num", 0);
            curSlot          = intent.getIntExtra("cur_slot", 0);
            playbackLen      = intent.getIntExtra("playback_len", 0);
            playbackRate     = intent.getIntExtra("playback_rate", 0);
            playbackDuration = intent.getIntExtra("playback_duration", 0);

            if (debugLogging) Log.d("MotionScroll", "cur_slot = " + curSlot);

        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Decides which dialog Add shows: create-slot for paid, upgrade notice otherwise.
        isPaid = prefs.getBoolean("paid", false);

        if (debugLogging) Log.d("MotionScroll", "paid = " + isPaid);

        // add

        findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {

            // Builds one of three dialogs (name entry, slots full, upgrade notice) into the shared
            // alert builder, and shows whichever was built at the end.
            public void onClick(View v) {

                AlertDialog.Builder alert;

                if (isPaid) {
                    // The list holds only named slots, so fewer than 25 entries means at least one
                    // slot has an empty name to reuse.
                    if (recordings.size() < 25) {
                        alert = new AlertDialog.Builder(ManageRecordingsActivity.this);

                        alert.setTitle(R.string.add_popup_title);

                        // Set an EditText view to get user input

                        final EditText input = new EditText(ManageRecordingsActivity.this);
                        // Plain single-line text; the name is stored exactly as typed.
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        alert.setView(input);

                        alert.setCancelable(true);
                        alert.setMessage(R.string.new_name_popup_text);

                        // OK either reports an empty name or creates the slot, makes it current,
                        // notifies listeners and refreshes the list.
                        alert.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);
                                // Only a zero-length name is refused; the nested notice closes and
                                // leaves nothing written.
                                if (input.getText().toString().length() == 0) {
                                    AlertDialog.Builder emptyAlert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                                    emptyAlert.setTitle(R.string.add_popup_title);
                                    emptyAlert.setCancelable(true);
                                    emptyAlert.setMessage(R.string.name_empty_popup_text);

                                    emptyAlert.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                                    AlertDialog saveAlert = emptyAlert.create();
                                    saveAlert.show();

                                } else {

                                    // new slot needs to be created
                                    // get first empty slot

                                    keyBuilder.delete(0, keyBuilder.length());
                                    // appKey must be rebuilt here, because loadRecordings and the
                                    // other handlers also overwrite it.
                                    keyBuilder.append(appNum);
                                    appKey = keyBuilder.toString();
                                    String slotSuffix = "";

                                    // Stays -1 if no slot is free; the size check before the
                                    // dialog opened is what keeps a free slot available.
                                    int freeSlot = -1;

                                    // Picks the lowest-numbered unnamed slot. The loop breaks
                                    // there, so slotSuffix is left as that slot's suffix, which
                                    // the writes below use.
                                    for (int i = 0; i < 25; i++) {

                                        keyBuilder.delete(0, keyBuilder.length());
                                        keyBuilder.append(i);
                                        slotKey = keyBuilder.toString();
                                        if (i == 0) {
                                            slotSuffix = "";
                                        } else {
                                            slotSuffix = "-" + slotKey;
                                        }

                                        // The test matches loadRecordings: a slot is free when its
                                        // name reads as empty.
                                        String recName = prefs.getString("rec_name" + slotSuffix + "_" + appKey, "");
                                        if (recName.length() == 0) {
                                            freeSlot = i;
                                            break;
                                        }
                                    }

                                    if (debugLogging) Log.d("MotionScroll", "free slot = " + freeSlot);

                                    // A new slot starts with zero clicks and takes the playback
                                    // settings this screen was given.
                                    editor = prefs.edit();
                                    editor.putString("rec_name" + slotSuffix + "_" + appKey, input.getText().toString());
                                    editor.putInt("clicks_recorded" + slotSuffix + "_" + appKey, 0);
                                    editor.putInt("playback_len" + slotSuffix + "_" + appKey, playbackLen);
                                    editor.putInt("playback_rate" + slotSuffix + "_" + appKey, playbackRate);
                                    editor.putInt("playback_duration" + slotSuffix + "_" + appKey, playbackDuration);

                                    // The new slot becomes current right away, and its
                                    // has_recorded flag is reset because it holds no clicks yet.
                                    curSlot = freeSlot;

                                    editor.putInt("cur_slot_" + appKey, curSlot);
                                    editor.putBoolean("has_recorded_" + appKey, false);

                                    // A synchronous commit, so the values are stored before the
                                    // broadcast that asks listeners to reread them.
                                    editor.commit();

                                    // "refresh_app_setting" command for service

                                    Intent refreshIntent = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
                                    // The same command and extras are sent after every change on
                                    // this screen; only the app number goes with it, so the
                                    // receiver has to reread the preferences.
                                    refreshIntent.putExtra("command", "refresh_app_setting");
                                    refreshIntent.putExtra("app_num", appNum);

                                    sendBroadcast(refreshIntent);

                                    if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                                    // update adapter

                                    adapter.clear();
                                    // Reloading re-sorts the list and moves selectedPosition onto
                                    // the new slot, which the scroll below uses.
                                    recordings = loadRecordings(appNum);
                                    adapter.addAll(recordings);
                                    adapter.notifyDataSetChanged();

                                    // reselect

                                    ListView lv = findViewById(R.id.list);
                                    // setSelection scrolls to that row; which row shows as current
                                    // comes from isCurrent in the adapter.
                                    lv.setSelection(selectedPosition);

                                }
                            }
                        });

                        // Cancel closes the dialog and writes nothing.
                        alert.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                    }
                    else {

                        // max slots reached alert

                        alert = new AlertDialog.Builder(ManageRecordingsActivity.this);

                        // Shown when all 25 slots have names; it only informs.
                        alert.setTitle(R.string.add_popup_title);
                        alert.setCancelable(true);
                        alert.setMessage(R.string.slots_full_popup_text);

                        alert.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                    }
                }
                else {

                    // free version - upgrade alert

                    alert = new AlertDialog.Builder(ManageRecordingsActivity.this);

                    // Free version: Add shows only this notice and changes no preference.
                    alert.setTitle(R.string.upgrade_popup_title);
                    alert.setCancelable(true);
                    alert.setMessage(R.string.upgrade_popup_text3);

                    alert.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                }

                // Each of the three branches has set up alert by now, so create and show are safe
                // on every path.
                AlertDialog saveAlert = alert.create();
                saveAlert.show();
            }
        });

        // rename

        findViewById(R.id.buttonRename).setOnClickListener(new View.OnClickListener() {

            // Renames the current slot only, which is curSlot and not necessarily a clicked row.
            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(ManageRecordingsActivity.this);

                alert.setTitle(R.string.rename_popup_title);

                // Set an EditText view to get user input
                final EditText input = new EditText(ManageRecordingsActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alert.setView(input);

                alert.setCancelable(true);
                alert.setMessage(R.string.rename_popup_text);

                alert.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);
                        // Same empty-name rule as Add: a zero-length name opens a notice and
                        // changes nothing.
                        if (input.getText().toString().length() == 0) {

                            AlertDialog.Builder emptyAlert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                            emptyAlert.setTitle(R.string.rename_popup_title);
                            emptyAlert.setCancelable(true);
                            emptyAlert.setMessage(R.string.name_empty_popup_text);

                            emptyAlert.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            AlertDialog saveAlert = emptyAlert.create();
                            saveAlert.show();
                        } else {

                            prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                            // update slot name

                            keyBuilder.delete(0, keyBuilder.length());
                            // Rebuilds the key pieces for curSlot, with the same suffix rule as
                            // loadRecordings: none for slot 0, "-N" otherwise.
                            keyBuilder.append(appNum);
                            appKey = keyBuilder.toString();
                            keyBuilder.delete(0, keyBuilder.length());
                            keyBuilder.append(curSlot);
                            slotKey = keyBuilder.toString();
                            String slotSuffix;
                            if (curSlot == 0) {
                                slotSuffix = "";
                            }
                            else {
                                slotSuffix = "-" + slotKey;
                            }
                            editor = prefs.edit();
                            // Only the name changes. The click count is kept, so an empty slot
                            // still shows " [empty]" after the list reloads.
                            editor.putString("rec_name" + slotSuffix + "_" + appKey, input.getText().toString());
                            editor.commit();

                            // "refresh_app_setting" command for service

                            Intent intent = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
                            intent.putExtra("command", "refresh_app_setting");
                            intent.putExtra("app_num", appNum);

                            sendBroadcast(intent);

                            if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                            // update adapter

                            adapter.clear();
                            // Renaming can move the entry in the sorted order; the reload
                            // recomputes selectedPosition so the scroll goes to its new row.
                            recordings = loadRecordings(appNum);
                            adapter.addAll(recordings);
                            adapter.notifyDataSetChanged();

                            // reselect

                            ListView lv = findViewById(R.id.list);
                            lv.setSelection(selectedPosition);
                        }
                    }
                });

                alert.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                AlertDialog saveAlert = alert.create();
                saveAlert.show();
            }
        });

        // remove

        findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                AlertDialog.Builder alert;

                // At least one slot must remain, so Remove asks for confirmation only when two or
                // more are listed; otherwise it explains that the last slot can't go.
                if (recordings.size() > 1) {

                    alert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                    alert.setTitle(R.string.remove_popup_title);
                    alert.setCancelable(true);
                    alert.setMessage(R.string.remove_popup_text);

                    alert.setPositiveButton(R.string.popup_positive, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Frees curSlot and moves the current mark to a neighbouring entry in
                            // the sorted list.
                            prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                            // update slot name and recordings count

                            keyBuilder.delete(0, keyBuilder.length());
                            keyBuilder.append(appNum);
                            appKey = keyBuilder.toString();
                            keyBuilder.delete(0, keyBuilder.length());
                            keyBuilder.append(curSlot);
                            slotKey = keyBuilder.toString();
                            String slotSuffix;
                            if (curSlot == 0) {
                                slotSuffix = "";
                            }
                            else {
                                slotSuffix = "-" + slotKey;
                            }

                            editor = prefs.edit();
                            // Writing an empty name is what frees the slot: loadRecordings then
                            // skips it and Add can reuse it. Its other keys stay as they are.
                            editor.putString("rec_name" + slotSuffix + "_" + appKey, "");
                            editor.putInt("clicks_recorded" + slotSuffix + "_" + appKey, 0);

                            // switch to the next recording in the list, or the previous one if the deleted one is last

                            Recording newRecording = null;

                            // Picks by position in the list as it stood before deletion. With 3
                            // entries and selectedPosition 2 (the last), index 1 becomes current;
                            // with selectedPosition 0, index 1 is chosen as well. This needs
                            // selectedPosition to point at curSlot's entry.
                            if (selectedPosition < (recordings.size() - 1)) {
                                newRecording = recordings.get(selectedPosition + 1);
                            }
                            else {
                                newRecording = recordings.get(selectedPosition - 1);
                            }

                            // The neighbour's slot becomes current, and its hasRecording is copied
                            // into has_recorded_<app> so the flag matches the new slot.
                            curSlot = newRecording.slot;

                            editor.putInt("cur_slot_" + appKey, curSlot);
                            editor.putBoolean("has_recorded_" + appKey, newRecording.hasRecording);

                            editor.commit();

                            // "refresh_app_setting" command for service

                            Intent intent = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
                            intent.putExtra("command", "refresh_app_setting");
                            intent.putExtra("app_num", appNum);

                            // Sent after commit, so listeners see the freed slot and the new
                            // current slot together.
                            sendBroadcast(intent);

                            if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                            // update adapter

                            adapter.clear();
                            // The reload drops the freed slot and flags the neighbour; this
                            // handler does not scroll afterwards.
                            recordings = loadRecordings(appNum);
                            adapter.addAll(recordings);
                            adapter.notifyDataSetChanged();
                        }

                    });

                    // dismiss() here and cancel() elsewhere both close the dialog without writing
                    // anything.
                    alert.setNegativeButton(R.string.popup_negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                }
                else {
                    alert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                    alert.setTitle(R.string.remove_popup_title);
                    alert.setCancelable(true);
                    // Shown when only one entry is left; it only informs.
                    alert.setMessage(R.string.last_slot_popup_text);

                    // dialog ok button
                    alert.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                }
                AlertDialog savedRecordingAlert = alert.create();
                savedRecordingAlert.show();
            }
        });

        // clear

        findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Clearing deletes the clicks of the current slot but keeps its name, so the slot
                // stays listed as " [empty]".
                AlertDialog.Builder alert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                alert.setTitle(R.string.clear_popup_title);
                alert.setCancelable(true);
                alert.setMessage(R.string.clear_popup_text);

                alert.setPositiveButton(R.string.popup_positive, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                        // update slot recording count to 0

                        keyBuilder.delete(0, keyBuilder.length());
                        keyBuilder.append(appNum);
                        appKey = keyBuilder.toString();
                        keyBuilder.delete(0, keyBuilder.length());
                        keyBuilder.append(curSlot);
                        slotKey = keyBuilder.toString();
                        String slotSuffix;
                        if (curSlot == 0) {
                            slotSuffix = "";
                        }
                        else {
                            slotSuffix = "-" + slotKey;
                        }

                        editor = prefs.edit();
                        // Zeroing the count is what marks the slot as empty for loadRecordings;
                        // has_recorded_<app> is reset with it because this slot is current.
                        editor.putInt("clicks_recorded" + slotSuffix + "_" + appKey, 0);
                        editor.putBoolean("has_recorded_" + appKey, false);

                        editor.commit();

                        // "refresh_app_setting" command for service

                        Intent intent = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
                        intent.putExtra("command", "refresh_app_setting");
                        intent.putExtra("app_num", appNum);

                        sendBroadcast(intent);

                        if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                        // update adapter

                        adapter.clear();
                        // The reload adds the " [empty]" tag to the cleared entry's label.
                        recordings = loadRecordings(appNum);
                        adapter.addAll(recordings);
                        adapter.notifyDataSetChanged();
                    }

                });

                alert.setNegativeButton(R.string.popup_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                AlertDialog savedRecordingAlert = alert.create();
                savedRecordingAlert.show();
            }
        });

        // Gives slot 0 the default name "Track1" when it is current but unnamed, so it appears in
        // the list instead of being skipped.
        if (curSlot == 0) {

            // init slot 0 just in case

            keyBuilder.delete(0, keyBuilder.length());
            keyBuilder.append(appNum);
            appKey = keyBuilder.toString();

            prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

            // Slot 0's keys carry no suffix, so its name key is just "rec_name_<app>".
            String recName = prefs.getString("rec_name" + "_" + appKey, "");
            boolean hasRecording = prefs.getBoolean("has_recorded_" + appKey, false);

            if (recName.equals("")) {
                editor = prefs.edit();
                editor.putString("rec_name"       + "_" + appKey, "Track1");
                // The count is set to 0 only when no recording is flagged; if has_recorded_<app>
                // is true, any existing count is kept.
                if (!hasRecording) editor.putInt("clicks_recorded" + "_" + appKey, 0);
                // apply() writes to disk in the background, but loadRecordings below reads the
                // same in-memory preferences and sees "Track1" at once.
                editor.apply();
                if (debugLogging) Log.d("MotionScroll", "slot 0 initialized " );
            }

        }

        // Starts empty; the adapter is filled at the end of onCreate, after the list handlers are
        // set.
        recordings = new ArrayList<Recording>();

        adapter = new RecordingAdapter(ManageRecordingsActivity.this, recordings);

        // load list

        ListView listView = findViewById(R.id.list);
        // Rows show the adapter's entries; the handlers below look rows up by position in
        // recordings.
        listView.setAdapter(adapter);

        // handle click on list item

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

                if (debugLogging) Log.d("MotionScroll", "list item clicked: " + position);

                // Position is the row's index in the sorted list, which matches recordings because
                // both are refilled together.
                Recording adapterItem = recordings.get(position);

                // A tap makes the row's slot current and persists its number and its hasRecording
                // flag for the app.
                curSlot = adapterItem.slot;

                if (debugLogging) Log.d("MotionScroll", "cur_slot = " + curSlot);

                prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                keyBuilder.delete(0, keyBuilder.length());
                keyBuilder.append(appNum);
                appKey = keyBuilder.toString();
                editor = prefs.edit();
                editor.putInt("cur_slot_" + appKey, curSlot);
                // Keeps has_recorded_<app> in line with the newly current slot, as Add, Remove and
                // Clear also do.
                editor.putBoolean("has_recorded_" + appKey, adapterItem.hasRecording);

                editor.commit();

                // "refresh_app_setting" command for service

                Intent intent = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
                intent.putExtra("command", "refresh_app_setting");
                intent.putExtra("app_num", appNum);

                sendBroadcast(intent);

                if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                // update adapter

                adapter.clear();
                recordings = loadRecordings(appNum);
                adapter.addAll(recordings);
                adapter.notifyDataSetChanged();

                // A tap both selects and closes the screen; the list is reloaded before closing.
                finish();
            }

        });

        // handle long click on list item

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // Same selection steps as a tap, but the screen stays open so the user can go on to
            // rename, clear or remove the slot.
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {

                if (debugLogging) Log.d("MotionScroll", "list item clicked: " + position);

                Recording adapterItem = recordings.get(position);

                curSlot = adapterItem.slot;

                if (debugLogging) Log.d("MotionScroll", "cur_slot = " + curSlot);

                prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                keyBuilder.delete(0, keyBuilder.length());
                keyBuilder.append(appNum);
                appKey = keyBuilder.toString();
                editor = prefs.edit();
                editor.putInt("cur_slot_" + appKey, curSlot);
                editor.putBoolean("has_recorded_" + appKey, adapterItem.hasRecording);

                editor.commit();

                // "refresh_app_setting" command for service

                Intent intent = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
                intent.putExtra("command", "refresh_app_setting");
                intent.putExtra("app_num", appNum);

                sendBroadcast(intent);

                if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                // update adapter

                adapter.clear();
                recordings = loadRecordings(appNum);
                adapter.addAll(recordings);
                adapter.notifyDataSetChanged();

                // Returning true consumes the long press, so no plain click, which would close the
                // screen, follows it.
                return true;
            }

        });

        recordings = loadRecordings(appNum);

        adapter.addAll(recordings);
        adapter.notifyDataSetChanged();

        listView.setSelection(selectedPosition);

    }



    /**
     * Closes the screen whenever it loses the foreground, so coming back always goes through
     * onCreate with fresh extras and a reloaded list.
     */
    @Override
    protected void onPause() {
        finish();
        super.onPause();
    }

    /**
     * Shows each entry as a label plus a radio button, both set from isCurrent so that only the
     * current slot is bold, tinted and checked.
     */
    private static final class RecordingAdapter extends ArrayAdapter<Recording> {
        private final Context context;
        /**
         * The list handed in at construction; getView reads entries from it by position.
         */
        private ArrayList<Recording> items;

        public RecordingAdapter(Context context, ArrayList<Recording> items) {
            super(context, R.layout.recording_rowlayout, items);
            this.context = context;
            this.items = items;
        }

        /**
         * Caches the row's two child views in the row tag, so a reused row skips the findViewById
         * lookups.
         */
        public static class ViewHolder {
            public TextView label;
            public RadioButton radioButton;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // The row layout is inflated only when there is no recycled view to reuse; each new
            // row gets its holder in the tag at once.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.recording_rowlayout, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.label = rowView.findViewById(R.id.label);
                viewHolder.radioButton = rowView.findViewById(R.id.radiobutton);
                rowView.setTag(viewHolder);
            }

            // Valid for both paths, because every row gets its ViewHolder tag the moment it is
            // inflated.
            ViewHolder holder = (ViewHolder) rowView.getTag();

            // Because it is set on every row, a recycled row never keeps the current-row tint.
            int bgColor = Color.TRANSPARENT;

            if (items.get(position).isCurrent) {
                // The name is HTML-escaped before being wrapped in bold tags, so a name such as
                // "a<b" shows literally and is not read as markup.
                holder.label.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(items.get(position).name) +"</b>", Html.FROM_HTML_MODE_LEGACY));
                bgColor = Color.parseColor("#332c97cc");

            }
            else {
                holder.label.setText(items.get(position).name);
            }

            rowView.setBackgroundColor(bgColor);
            // Set on every call, so a recycled row never keeps a stale checked state.
            holder.radioButton.setChecked(items.get(position).isCurrent);
            return rowView;
        }

        /**
         * Every row can be clicked and long-pressed, the current one included.
         */
        @Override
        public boolean isEnabled (int position) {
            return true;

        }

    }

}
