/*
 * Settings screen for trigger zones that shows either the portrait zone settings or a landscape
 * set keyed with "pref_l_". The set is chosen from the pref_landscape_enabled flag and from
 * whether the display is currently wider than it is tall. onCreate removes the rows that don't
 * apply and fills list summaries from string arrays, indexed by the stored value.
 * onSharedPreferenceChanged keeps those summaries, the margin row's title and enabled state, and
 * the left/right switch pairing up to date as the user edits. Relevant edits, resume and pause are
 * announced as "command" extras on a custom broadcast. A rotation, or toggling landscape zones,
 * rebuilds the screen through recreate().
 */
package com.pelrovik.replaybutton;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ListView;

import com.pelrovik.smartcursor1.R;

public class ZonesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default shared preferences, read in onCreate for the landscape flag and for the stored list
     * indices.
     */
    private SharedPreferences preferences;
    /**
     * True when the real display width exceeds its height; onResume compares it with the current
     * shape to detect a rotation.
     */
    private boolean isLandscape;
    /**
     * Read once in onCreate and never updated in place; a change to the preference triggers
     * recreate(), so the new instance reads it again.
     */
    private boolean landscapeEnabled;
    /**
     * Gates every Log.d call in this class; it is false and never changed, so nothing is logged.
     */
    private boolean debugLogging = false;

    /**
     * Builds the screen in three passes: remove the rows that don't fit the current mode, remove
     * the landscape rows unless they are the active set, then set summaries for the set that
     * remains. Each findPreference here expects its key to be declared in activity_zones, because
     * a null result would throw on getParent().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Inflates every zone row for both orientations; the passes below prune this full list, so
        // every key they look up must exist in this resource.
        addPreferencesFromResource(R.xml.activity_zones);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A default of false means that, until the user enables it, only the portrait layout is
        // offered.
        landscapeEnabled = preferences.getBoolean("pref_landscape_enabled", false);
        ListView lv = getListView();
        // A transparent divider with zero height removes the separators between preference rows.
        lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
        lv.setDividerHeight(0);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full physical display size in its current rotation, so the
        // width/height comparison tracks how the device is held.
        wm.getDefaultDisplay().getRealMetrics(metrics);
        // Example: 1080x2340 gives false (portrait), while 2340x1080 gives true (landscape).
        isLandscape = metrics.widthPixels > metrics.heightPixels;



        // With landscape zones off, the screen is locked to portrait and only the portrait
        // settings are edited.
        if (!landscapeEnabled) {
            getActionBar().setTitle(R.string.pref_zones);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // The tip row is removed here and again in the landscape branch, so it remains only
            // when landscape zones are enabled and the screen is in portrait.
            Preference pr = findPreference("pref_trigger_tip");
            pr.getParent().removePreference(pr);

            // Opened in landscape with the feature off, the enable switch itself is hidden, so
            // landscape zones can only be switched on from portrait.
            if(isLandscape) {
                pr = findPreference("pref_landscape_enabled");
                pr.getParent().removePreference(pr);
            }
        } else {
            // With the feature on, the screen follows the device rotation, and the current shape
            // decides which set is shown.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // In landscape, every portrait row is removed, along with the tip and the enable
            // switch, leaving only the pref_l_ rows that the next block keeps.
            if(isLandscape) {

                getActionBar().setTitle(R.string.zones_title_l);

                Preference pr = findPreference("pref_trigger_tip");
                pr.getParent().removePreference(pr);

                pr = findPreference("pref_landscape_enabled");
                pr.getParent().removePreference(pr);

                pr = findPreference("pref_trigger_width");
                pr.getParent().removePreference(pr);

                pr = findPreference("pref_left_trigger");
                pr.getParent().removePreference(pr);

                pr = findPreference("pref_right_trigger");
                pr.getParent().removePreference(pr);

                pr = findPreference("pref_bottom_trigger");
                pr.getParent().removePreference(pr);

                pr = findPreference("pref_cursor_area");
                pr.getParent().removePreference(pr);

                pr = findPreference("pref_bottom_margin");
                pr.getParent().removePreference(pr);

                pr = findPreference("pref_show_tracker_area");
                pr.getParent().removePreference(pr);

                pr = findPreference("pref_scale_x");
                pr.getParent().removePreference(pr);

                pr = findPreference("pref_scale_y");
                pr.getParent().removePreference(pr);
            } else {
                // In portrait with the feature on, the tip and the enable switch stay alongside
                // the portrait zone rows.
                getActionBar().setTitle(R.string.zones_title);
            }
        }

        // The landscape zone settings are only shown when landscape zones are enabled and the screen is in landscape
        if (!landscapeEnabled || !isLandscape) {
            // The nine removals mirror the nine portrait zone settings (width, left, right, bottom
            // trigger, cursor area, margin, tracker area, scale x and scale y) under their pref_l_
            // keys.
            Preference pr = findPreference("pref_l_trigger_width");
            pr.getParent().removePreference(pr);

            pr = findPreference("pref_l_left_trigger");
            pr.getParent().removePreference(pr);

            pr = findPreference("pref_l_right_trigger");
            pr.getParent().removePreference(pr);

            pr = findPreference("pref_l_bottom_trigger");
            pr.getParent().removePreference(pr);

            pr = findPreference("pref_l_cursor_area");
            pr.getParent().removePreference(pr);

            pr = findPreference("pref_l_bottom_margin");
            pr.getParent().removePreference(pr);

            pr = findPreference("pref_l_show_tracker_area");
            pr.getParent().removePreference(pr);

            pr = findPreference("pref_l_scale_x");
            pr.getParent().removePreference(pr);

            pr = findPreference("pref_l_scale_y");
            pr.getParent().removePreference(pr);
        }

        // This test is the exact complement of the removal test above, so the branch taken always
        // refers to rows that are still on screen and every findPreference in it finds its row.
        if (isLandscape && landscapeEnabled) {
            Preference connectionPref = findPreference("pref_l_bottom_trigger");
            // List values are stored as index strings, and the summary is the array entry at that
            // index; for example, a stored "2" shows the third entry of
            // pref_bottom_trigger_entries. This relies on a value already being saved, since
            // Integer.parseInt of the empty default throws.
            String value = preferences.getString("pref_l_bottom_trigger", "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_bottom_trigger_entries)[Integer.parseInt(value)]);
            connectionPref = findPreference("pref_l_bottom_margin");
            // A bottom-trigger value of "1" greys out the margin row, "2" relabels it as a top
            // margin, and any other value keeps the bottom-margin title.
            connectionPref.setEnabled(!value.equals("1"));
            connectionPref.setTitle((value.equals("2"))? R.string.pref_top_margin : R.string.pref_bottom_margin);
            connectionPref = findPreference("pref_l_bottom_margin");
            // From here, value switches from the trigger index to the margin's own index before
            // the margin summary is set.
            value = preferences.getString("pref_l_bottom_margin", "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_bottom_margin_entries)[Integer.parseInt(value)]);
            // The remaining rows follow the same index-to-entry pattern; the landscape keys share
            // the portrait entry arrays, so both sets display identical choices.
            connectionPref = findPreference("pref_l_trigger_width");
            value = preferences.getString("pref_l_trigger_width", "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_trigger_width_entries)[Integer.parseInt(value)]);
            connectionPref = findPreference("pref_l_cursor_area");
            value = preferences.getString("pref_l_cursor_area", "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_cursor_area_entries)[Integer.parseInt(value)]);
            connectionPref = findPreference("pref_l_scale_x");
            value = preferences.getString("pref_l_scale_x", "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_scale_x_entries)[Integer.parseInt(value)]);
            connectionPref = findPreference("pref_l_scale_y");
            value = preferences.getString("pref_l_scale_y", "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_scale_y_entries)[Integer.parseInt(value)]);
        } else {
            // The portrait branch repeats the same steps on the unprefixed keys, so a change to
            // one branch usually needs the same change in the other.
            Preference connectionPref = findPreference("pref_bottom_trigger");
            String value = preferences.getString("pref_bottom_trigger", "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_bottom_trigger_entries)[Integer.parseInt(value)]);
            connectionPref = findPreference("pref_bottom_margin");
            // The same "1" disables and "2" relabels rule as the landscape branch, applied here to
            // pref_bottom_margin.
            connectionPref.setEnabled(!value.equals("1"));
            connectionPref.setTitle((value.equals("2"))? R.string.pref_top_margin : R.string.pref_bottom_margin);
            connectionPref = findPreference("pref_bottom_margin");
            value = preferences.getString("pref_bottom_margin", "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_bottom_margin_entries)[Integer.parseInt(value)]);
            connectionPref = findPreference("pref_trigger_width");
            value = preferences.getString("pref_trigger_width", "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_trigger_width_entries)[Integer.parseInt(value)]);
            connectionPref = findPreference("pref_cursor_area");
            value = preferences.getString("pref_cursor_area", "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_cursor_area_entries)[Integer.parseInt(value)]);
            connectionPref = findPreference("pref_scale_x");
            value = preferences.getString("pref_scale_x", "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_scale_x_entries)[Integer.parseInt(value)]);
            connectionPref = findPreference("pref_scale_y");
            value = preferences.getString("pref_scale_y", "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_scale_y_entries)[Integer.parseInt(value)]);
        }

    }

    /**
     * Stops listening for edits once the screen leaves the foreground, then tells the receiver to
     * hide the zones. onResume does the reverse, so the two must stay paired.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // This is sent on every pause, including the pause that precedes a recreate(); the rebuilt
        // instance sends show_zones again when it resumes.
        Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
        intent.putExtra("command", "hide_zones");
        sendBroadcast(intent);
        if (debugLogging) {Log.d("MotionScroll", "hide_zones command sent");}
    }



    /**
     * Adds nothing to the framework's own restore of the preference list state.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers the change listener, rechecks the display shape against the one onCreate used, and
     * asks the receiver to show the zones.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so edits only reach onSharedPreferenceChanged
        // while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        boolean landscapeNow = metrics.widthPixels > metrics.heightPixels;
        // A rotation since onCreate means the wrong set of rows is on screen, so the activity is
        // rebuilt and the new instance redoes all the pruning with the new shape.
        if (landscapeNow != isLandscape) {
            isLandscape = landscapeNow;
            recreate();
        }
        // This is still sent when recreate() has just been requested, because recreate() does not
        // stop the rest of this method.
        Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
        intent.putExtra("command", "show_zones");
        sendBroadcast(intent);
        if (debugLogging) {Log.d("MotionScroll", "show_zones command sent");}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



    /**
     * Handles each edit in two if-chains, one for portrait keys and one for pref_l_ keys. A
     * matching key refreshes its row's summary where it has one and broadcasts refresh_zones; any
     * other key does nothing.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (debugLogging){
            Log.d("MotionScroll", "key = " + key);
        }

        // Toggling landscape zones changes which set applies, so the receiver is told to reread
        // its values and the screen is rebuilt rather than patched.
        if (key.equals("pref_landscape_enabled")) {
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_values command sent");}
            // The rebuilt instance reads the new pref_landscape_enabled in its onCreate, which
            // this instance's field would not reflect.
            recreate();
        } else if (key.equals("pref_left_trigger")) {
            // The two side switches can never both be off; turning left off while right is off
            // forces right back on. Example: left on and right off, the user turns left off, so
            // right becomes checked.
            Preference connectionPref = findPreference("pref_left_trigger");
            boolean left = ((SwitchPreference)connectionPref).isChecked();
            if(!left) {
                connectionPref = findPreference("pref_right_trigger");
                boolean right = ((SwitchPreference)connectionPref).isChecked();
                // setChecked persists the value, which calls this listener again for
                // pref_right_trigger; that call finds right on and only broadcasts, so one user
                // tap yields two refresh_zones commands.
                if(!right) {
                    ((SwitchPreference)connectionPref).setChecked(true);
                }
            }
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_right_trigger")) {
            // Mirror of the left case: turning right off while left is also off forces left back
            // on.
            Preference connectionPref = findPreference("pref_right_trigger");
            boolean right = ((SwitchPreference)connectionPref).isChecked();
            if(!right) {
                connectionPref = findPreference("pref_left_trigger");
                boolean left = ((SwitchPreference)connectionPref).isChecked();
                if(!left) {
                    ((SwitchPreference)connectionPref).setChecked(true);
                }
            }
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_bottom_trigger")) {
            // Same index-to-entry summary as in onCreate, and the margin row's enabled state and
            // title follow the new trigger value, so this screen and onCreate stay consistent.
            Preference connectionPref = findPreference(key);
            // Example: value "1" shows entry 1 and disables pref_bottom_margin, while "2" enables
            // it under the top-margin title.
            String value = prefs.getString(key, "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_bottom_trigger_entries)[Integer.parseInt(value)]);
            Preference bottomMargin = findPreference("pref_bottom_margin");
            bottomMargin.setEnabled(!value.equals("1"));
            bottomMargin.setTitle((value.equals("2"))? R.string.pref_top_margin : R.string.pref_bottom_margin);
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_trigger_width")) {
            // Width changes only need the summary updated before the receiver redraws the zones.
            Preference connectionPref = findPreference(key);
            String value = prefs.getString(key, "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_trigger_width_entries)[Integer.parseInt(value)]);
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_bottom_margin")) {
            // The margin summary is updated here; its title and enabled state are owned by the
            // bottom-trigger branch.
            Preference connectionPref = findPreference(key);
            String value = prefs.getString(key, "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_bottom_margin_entries)[Integer.parseInt(value)]);
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_show_tracker_area")) {
            // The tracker-area switch has no summary to update, so only the refresh is sent.
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_cursor_area")) {
            // Same index-to-entry summary pattern, using the cursor-area entries.
            Preference connectionPref = findPreference(key);
            String value = prefs.getString(key, "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_cursor_area_entries)[Integer.parseInt(value)]);
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_scale_x")) {
            // Horizontal and vertical scale each have their own entry array and are handled
            // independently.
            Preference connectionPref = findPreference(key);
            String value = prefs.getString(key, "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_scale_x_entries)[Integer.parseInt(value)]);
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_scale_y")) {
            Preference connectionPref = findPreference(key);
            String value = prefs.getString(key, "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_scale_y_entries)[Integer.parseInt(value)]);
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        }

        // A separate chain rather than a continuation of the one above; no key appears in both, so
        // at most one branch runs per edit.
        if (key.equals("pref_l_left_trigger")) {
            // The same at-least-one-side rule as the portrait switches, applied to the landscape
            // pair; its setChecked also triggers a second listener call and a second refresh.
            Preference connectionPref = findPreference("pref_l_left_trigger");
            boolean left = ((SwitchPreference)connectionPref).isChecked();
            if(!left) {
                connectionPref = findPreference("pref_l_right_trigger");
                boolean right = ((SwitchPreference)connectionPref).isChecked();
                if(!right) {
                    ((SwitchPreference)connectionPref).setChecked(true);
                }
            }
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_l_right_trigger")) {
            // Mirror of the landscape left case: the left switch is forced on when both sides
            // would otherwise be off.
            Preference connectionPref = findPreference("pref_l_right_trigger");
            boolean right = ((SwitchPreference)connectionPref).isChecked();
            if(!right) {
                connectionPref = findPreference("pref_l_left_trigger");
                boolean left = ((SwitchPreference)connectionPref).isChecked();
                if(!left) {
                    ((SwitchPreference)connectionPref).setChecked(true);
                }
            }
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_l_bottom_trigger")) {
            // The landscape trigger drives the landscape margin row, using the same entry array
            // and the same "1" and "2" rules as the portrait case.
            Preference connectionPref = findPreference(key);
            String value = prefs.getString(key, "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_bottom_trigger_entries)[Integer.parseInt(value)]);
            Preference bottomMargin = findPreference("pref_l_bottom_margin");
            bottomMargin.setEnabled(!value.equals("1"));
            bottomMargin.setTitle((value.equals("2"))? R.string.pref_top_margin : R.string.pref_bottom_margin);
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_l_trigger_width")) {
            // findPreference here expects the landscape rows to be on screen, which onCreate
            // ensures only in landscape with the feature enabled.
            Preference connectionPref = findPreference(key);
            String value = prefs.getString(key, "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_trigger_width_entries)[Integer.parseInt(value)]);
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_l_bottom_margin")) {
            // Only the summary changes here; the title and enabled state follow
            // pref_l_bottom_trigger.
            Preference connectionPref = findPreference(key);
            String value = prefs.getString(key, "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_bottom_margin_entries)[Integer.parseInt(value)]);
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_l_show_tracker_area")) {
            // No summary to update, so only the refresh is sent.
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_l_cursor_area")) {
            // Reuses the portrait cursor-area entries for the landscape value.
            Preference connectionPref = findPreference(key);
            String value = prefs.getString(key, "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_cursor_area_entries)[Integer.parseInt(value)]);
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_l_scale_x")) {
            // Landscape horizontal scale, shown with the shared scale-x entries.
            Preference connectionPref = findPreference(key);
            String value = prefs.getString(key, "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_scale_x_entries)[Integer.parseInt(value)]);
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        } else if (key.equals("pref_l_scale_y")) {
            // This is the last handled key; any other key falls through both chains without a
            // broadcast.
            Preference connectionPref = findPreference(key);
            String value = prefs.getString(key, "");
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_scale_y_entries)[Integer.parseInt(value)]);
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_zones");
            sendBroadcast(intent);
            if (debugLogging) {Log.d("MotionScroll", "refresh_zones command sent");}

        }
    }






}
