/*
 * Shows one of nine preference screens, chosen by the integer "menu" extra (0 to 8), and keeps a
 * background listener in step with every setting changed there. onCreate loads the screen's XML
 * and fills list summaries from the stored index values. For menus 0 to 2 it also adds header rows
 * of preview images, drawn into primaryBitmap and secondaryBitmap by drawCursorPreview,
 * drawTargetPreview or drawTrackerPreview. While resumed, the activity answers each preference
 * change with a command broadcast on the ACC_LISTENER_SERVICE action and lets ValuesReceiver
 * redraw the previews when a values_ready message arrives. Several switches and the filter list
 * are forced back, with an upgrade dialog, unless paidUnlocked is set.
 */
package com.pelrovik.replaybutton;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovik.smartcursor1.R;

import java.util.Collections;

/**
 * Acts as its own SharedPreferences listener while registered. onSharedPreferenceChanged therefore
 * also receives the writes this class makes itself through setChecked and setValue, and several
 * branches rely on that re-entry.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * With this value false, paidUnlocked is taken from the stored "paid" flag. When true, that
     * flag is ignored and every gated switch and the filter list behave as unlocked.
     */
    private boolean premiumBuild = false;
    /**
     * Guards every Log.d call in the class; while false, nothing is logged.
     */
    private boolean debugEnabled = false;

    /**
     * Shorter side of the display in pixels, set in onCreate. All preview bitmap sizes, margins
     * and text positions scale from it, so the previews keep the same size in portrait and
     * landscape.
     */
    private int screenSize;
    /**
     * Screen shown by this instance, taken from the "menu" extra and 0 when the extra is absent.
     * onCreate, onResume, onPause and ValuesReceiver all branch on it, so it must not change after
     * onCreate.
     */
    private int menuIndex;
    /**
     * Read once in onCreate. When false, onSharedPreferenceChanged undoes changes to
     * pref_show_scroll, pref_edge_action, pref_longpress_mode and pref_filter instead of passing
     * them on.
     */
    private boolean paidUnlocked;
    /**
     * Preview image views created only for menus 0 to 2. previewView3 and previewView4 exist only
     * for menu 0, and ValuesReceiver touches only the views its menu created.
     */
    private ImageView previewView1;
    private ImageView previewView2;
    private ImageView previewView3;
    private ImageView previewView4;
    /**
     * Canvas over the current primaryBitmap, used only by drawCursorPreview; the target and
     * tracker previews draw through local canvases.
     */
    private Canvas previewCanvas;
    /**
     * Replaced by a new object on every draw call, so the image views must be given it again after
     * each redraw, which ValuesReceiver does.
     */
    private Bitmap primaryBitmap;
    /**
     * Second preview bitmap, filled only by drawTargetPreview and drawTrackerPreview; it carries a
     * white label for display over the dark background.
     */
    private Bitmap secondaryBitmap;
    /**
     * Created anew in every onResume and unregistered in onPause, so previews are only redrawn
     * from broadcasts while this screen is resumed.
     */
    private ValuesReceiver valuesReceiver;

    /**
     * Builds the chosen screen once per creation. Values read from preferences here are a
     * snapshot; later changes reach the summaries through onSharedPreferenceChanged and reach the
     * previews through ValuesReceiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate, because the platform applies it when the
        // window and its views are first created. Menus 7 and 8 use AppTheme1; every other menu
        // keeps the manifest theme.
        Intent intent = getIntent();
        if (intent != null) {
            menuIndex = intent.getIntExtra("menu", 0);
            if (debugEnabled) Log.d("MotionScroll", "menu = " + menuIndex);
            if ((menuIndex == 7) || (menuIndex == 8)) {
                setTheme(R.style.AppTheme1);
            }
        }
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored "paid" flag is read only on this path; a change to it while the activity is
        // alive is not picked up until the activity is recreated.
        if (!premiumBuild) {
            paidUnlocked = prefs.getBoolean("paid", false);
        } else {
            paidUnlocked = true;
        }
        if (debugEnabled) Log.d("MotionScroll", "paid = " + paidUnlocked);
        // A transparent divider of zero height removes the lines between rows, so the preference
        // rows and the preview header rows form one continuous list.
        ListView listView = getListView();
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(0);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;
        int deviceHeight = displayMetrics.heightPixels;

        // Takes the smaller dimension. For example, a 1080x2340 portrait display gives 1080, and
        // the same display turned to landscape (2340x1080) gives 1080 as well.
        if (deviceWidth > deviceHeight) {
            screenSize = deviceHeight;
        } else {
            screenSize = deviceWidth;
        }

        // Scratch locals reused by every case of the switch below; each case assigns them before
        // use.
        int margin;
        String value;
        Preference preference;
        LinearLayout.LayoutParams params;
        LinearLayout layout;
        TextView previewTxt;

        // Each case loads one preference XML, sets the action bar title and copies the current
        // choices into summaries. A menu value outside 0 to 8 matches no case and loads no
        // preferences at all.
        switch (menuIndex) {

            case 0:
                addPreferencesFromResource(R.xml.preferences_cursor);
                getActionBar().setTitle(getResources().getString(R.string.pref_cursor));

                // First header row holds only the preview label, inset from the left and top by
                // twice the margin.
                layout = new LinearLayout(this);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // One fiftieth of the short side; screenSize 1080 gives margin 21, so the label
                // sits 42 px from the left and top.
                margin = screenSize / 50;
                params.setMargins(margin * 2, margin * 2, 0, 0);
                previewTxt = new TextView(this);
                previewTxt.setText(R.string.title_preview);
                previewTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                previewTxt.setTextColor(Color.BLACK);
                layout.addView(previewTxt, params);
                listView.addHeaderView(layout);

                layout = new LinearLayout(this);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Every cursor preview view gets this same params object: 2×margin on the left and
                // margin above and below. In the horizontal LinearLayout the four copies therefore
                // sit side by side in one row.
                params.setMargins(margin * 2, margin, 0, margin);

                // Must run before the views below are built, since it creates the primaryBitmap
                // they all display.
                drawCursorPreview();

                // The same cursor bitmap is shown four times: once on the row's own background and
                // three times over different solid background colours, so contrast can be judged
                // against each.
                previewView1 = new ImageView(this);
                previewView1.setImageBitmap(primaryBitmap);
                layout.addView(previewView1, params);

                previewView2 = new ImageView(this);
                previewView2.setImageBitmap(primaryBitmap);
                previewView2.setBackgroundColor(Color.parseColor("#212121"));
                layout.addView(previewView2, params);

                previewView3 = new ImageView(this);
                previewView3.setImageBitmap(primaryBitmap);
                previewView3.setBackgroundColor(Color.parseColor("#a0a0a0"));
                layout.addView(previewView3, params);

                previewView4 = new ImageView(this);
                previewView4.setImageBitmap(primaryBitmap);
                previewView4.setBackgroundColor(Color.parseColor("#03a9f4"));
                layout.addView(previewView4, params);

                listView.addHeaderView(layout);

                // Each list preference stores an integer string that indexes its entries array,
                // and the summary is the entry at that index; a stored "2" shows the third entry.
                // The stored value must parse as an integer within the array's range.
                preference = findPreference("pref_size");
                value = prefs.getString("pref_size", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_size_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_cursor_color");
                value = prefs.getString("pref_cursor_color", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_cursor_color_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_cursor_stroke");
                value = prefs.getString("pref_cursor_stroke", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_cursor_stroke_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_cursor_dot");
                value = prefs.getString("pref_cursor_dot", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_cursor_dot_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_cursor_alpha");
                value = prefs.getString("pref_cursor_alpha", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_cursor_alpha_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_vibrate_enter_duration");
                value = prefs.getString("pref_vibrate_enter_duration", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_vibrate_duration_entries)[Integer.parseInt(value)]);
                break;

            case 1:
                addPreferencesFromResource(R.xml.preferences_target);
                getActionBar().setTitle(getResources().getString(R.string.pref_target));

                // Here the margin only sets the gap above the preview row; the inset inside the
                // image comes from drawTargetPreview.
                margin = screenSize / 50;

                layout = new LinearLayout(this);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, margin, 0, 0);

                // Fills both bitmaps: primaryBitmap with a black label for the plain row, and
                // secondaryBitmap with a white label for the dark background set on previewView2.
                drawTargetPreview();

                previewView1 = new ImageView(this);
                previewView1.setImageBitmap(primaryBitmap);
                layout.addView(previewView1, params);

                previewView2 = new ImageView(this);
                previewView2.setImageBitmap(secondaryBitmap);
                previewView2.setBackgroundColor(Color.parseColor("#212121"));
                layout.addView(previewView2, params);

                // Unlike menu 0, the row holds two different bitmaps rather than one bitmap
                // repeated.
                listView.addHeaderView(layout);

                preference = findPreference("pref_target_color");
                value = prefs.getString("pref_target_color", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_target_color_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_target_stroke");
                value = prefs.getString("pref_target_stroke", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_target_stroke_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_target_alpha");
                value = prefs.getString("pref_target_alpha", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_target_alpha_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_snap_target");
                value = prefs.getString("pref_snap_target", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_snap_target_entries)[Integer.parseInt(value)]);
                break;

            case 2:
                addPreferencesFromResource(R.xml.preferences_tracker);
                getActionBar().setTitle(getResources().getString(R.string.pref_tracker));

                margin = screenSize / 50;

                layout = new LinearLayout(this);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, margin, 0, 0);

                // Same two-bitmap layout as the target screen, with primaryBitmap labelled in
                // black and secondaryBitmap in white.
                drawTrackerPreview();

                previewView1 = new ImageView(this);
                previewView1.setImageBitmap(primaryBitmap);
                layout.addView(previewView1, params);

                previewView2 = new ImageView(this);
                previewView2.setImageBitmap(secondaryBitmap);
                previewView2.setBackgroundColor(Color.parseColor("#212121"));
                layout.addView(previewView2, params);

                listView.addHeaderView(layout);

                preference = findPreference("pref_tracker_size");
                value = prefs.getString("pref_tracker_size", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_tracker_size_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_tracker_color");
                value = prefs.getString("pref_tracker_color", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_tracker_color_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_tracker_alpha");
                value = prefs.getString("pref_tracker_alpha", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_tracker_alpha_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_tracker_timeout");
                value = prefs.getString("pref_tracker_timeout", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_tracker_timeout_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_vibrate_hide_duration");
                value = prefs.getString("pref_vibrate_hide_duration", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_vibrate_duration_entries)[Integer.parseInt(value)]);
                break;

            case 3:
                addPreferencesFromResource(R.xml.preferences_blocklist);
                getActionBar().setTitle(getResources().getString(R.string.pref_blocklist));

                // This value also drives the next preference, so it is read first and kept in
                // value.
                preference = findPreference("pref_filter");
                value = prefs.getString("pref_filter", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_filter_entries)[Integer.parseInt(value)]);

                // Filter value "0" disables app selection. Value "2" uses the second summary
                // string, and any other value uses the first. For example, "1" enables the entry
                // with the first summary.
                preference = findPreference("pref_select_apps");
                if (value.equals("0")) {
                    preference.setEnabled(false);
                } else {
                    preference.setEnabled(true);
                }
                preference.setSummary(!value.equals("2") ? R.string.pref_select_apps_summ : R.string.pref_select_apps_summ2);

                // Opens the app selection screen. Changes made there arrive while this activity is
                // paused and its listener is unregistered, so they do not pass through
                // onSharedPreferenceChanged.
                findPreference("pref_select_apps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (debugEnabled) Log.d("MotionScroll", "pref_select_apps clicked");
                        Intent intent = new Intent(SettingsActivity.this, SelectAppsActivity.class);
                        startActivity(intent);
                        // Returning false leaves the click unconsumed, so the Preference still
                        // performs any default action defined for it in addition to this listener.
                        return false;
                    }
                });

                preference = findPreference("pref_reset_filter");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (debugEnabled) Log.d("MotionScroll", "pref_reset_filter clicked");
                        // Asks for confirmation before clearing both app lists; Cancel, or
                        // dismissing the dialog, leaves them unchanged.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle(R.string.reset_filter);
                        builder.setCancelable(true);
                        builder.setMessage(R.string.reset_filter_msg);
                        builder.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences filterPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = filterPrefs.edit();
                                // Both sets are emptied in one commit, which writes synchronously.
                                // The lists are therefore already empty in storage when
                                // refresh_lists is broadcast just after.
                                editor.putStringSet("blacklist", Collections.EMPTY_SET);
                                editor.putStringSet("whitelist", Collections.EMPTY_SET);
                                editor.commit();
                                Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
                                intent.putExtra("command", "refresh_lists");
                                sendBroadcast(intent);
                                if (debugEnabled) Log.d("MotionScroll", "refresh_lists command sent");
                            }
                        });
                        builder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return false;
                    }
                });

                break;

            case 4:
                addPreferencesFromResource(R.xml.preferences_behavior);
                // This title is a literal string, unlike the resource-based titles of the other
                // cases.
                getActionBar().setTitle("General settings");

                // The four vibration duration preferences across menus 0, 2, 4, 5 and 6 all share
                // one entries array, so their stored indices must fit that single array.
                preference = findPreference("pref_vibrate_longpress_duration");
                value = prefs.getString("pref_vibrate_longpress_duration", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_vibrate_duration_entries)[Integer.parseInt(value)]);
                break;

            case 5:
                addPreferencesFromResource(R.xml.preferences_context_actions);
                getActionBar().setTitle(getResources().getString(R.string.pref_context_actions));

                preference = findPreference("pref_vibrate_context_action_duration");
                value = prefs.getString("pref_vibrate_context_action_duration", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_vibrate_duration_entries)[Integer.parseInt(value)]);
                break;

            case 6:
                addPreferencesFromResource(R.xml.preferences_quick_actions);
                getActionBar().setTitle(getResources().getString(R.string.pref_quick_actions));

                // The edge action type and timeout summaries come from their own entries arrays,
                // while the vibration duration reuses the shared one.
                preference = findPreference("pref_edge_action_type");
                value = prefs.getString("pref_edge_action_type", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_edge_action_type_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_edge_action_timeout");
                value = prefs.getString("pref_edge_action_timeout", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_edge_action_timeout_entries)[Integer.parseInt(value)]);

                preference = findPreference("pref_vibrate_edge_action_duration");
                value = prefs.getString("pref_vibrate_edge_action_duration", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_vibrate_duration_entries)[Integer.parseInt(value)]);
                break;

            case 7:
                addPreferencesFromResource(R.xml.preferences_how_to_use);
                getActionBar().setTitle("How to use");

                // Every step and tip on this screen only shows the same short toast when tapped;
                // pref_zones, at the end, is the one entry that opens another activity.
                findPreference("pref_step_1").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(getApplicationContext(), R.string.step_clicked, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });

                findPreference("pref_step_2").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(getApplicationContext(), R.string.step_clicked, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });

                findPreference("pref_step_3").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(getApplicationContext(), R.string.step_clicked, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });

                findPreference("pref_tip_1").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(getApplicationContext(), R.string.step_clicked, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });

                findPreference("pref_tip_2").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(getApplicationContext(), R.string.step_clicked, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });

                findPreference("pref_zones").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (debugEnabled) Log.d("MotionScroll", "pref_zones clicked");
                        Intent intent = new Intent(SettingsActivity.this, ZonesActivity.class);
                        startActivity(intent);
                        return false;
                    }
                });

                break;

            case 8:
                addPreferencesFromResource(R.xml.preferences_info);
                // Entries on this screen either open system or web pages or send a command
                // broadcast; none of them changes a preference.
                getActionBar().setTitle(R.string.pref_lock);

                findPreference("pref_battery_1").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the system list of battery optimisation exemptions.
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);
                        return false;
                    }
                });

                findPreference("pref_battery_3").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Sends the recents command on the ACC_LISTENER_SERVICE action rather than
                        // starting anything from this activity.
                        Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
                        intent.putExtra("command", "recents");
                        sendBroadcast(intent);
                        if (debugEnabled) Log.d("MotionScroll", "recents command sent");
                        return false;
                    }
                });

                findPreference("pref_battery_4").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the fixed web address in whatever app handles ACTION_VIEW for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.dontkillmyapp.com"));
                        startActivity(intent);
                        return false;
                    }
                });
                break;
        }
    }

    /**
     * Undoes both registrations made in onResume. The lifecycle always runs onResume before
     * onPause, so valuesReceiver is registered when unregisterReceiver is reached.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(valuesReceiver);
        // On the how-to screen the trigger is shown only while this screen is visible:
        // show_trigger is sent in onResume and hide_trigger here.
        if (menuIndex == 7) {
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "hide_trigger");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "hide_trigger command sent");
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers the preference listener and a fresh ValuesReceiver on every resume, so the pair
     * stays balanced with onPause however often the activity is paused and resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        valuesReceiver = new ValuesReceiver();

        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts carrying the SETTINGS_LISTENER_SERVICE action reach ValuesReceiver.
        intentFilter.addAction("com.pelrovik.smartcursor.SETTINGS_LISTENER_SERVICE");
        registerReceiver(valuesReceiver, intentFilter);
        if (menuIndex == 7) {
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "show_trigger");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "show_trigger command sent");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles one written key. List settings first get their summary refreshed from the entries
     * array, then one command is broadcast: appearance keys (size, colours, strokes, alphas, dot)
     * send refresh_graphics, and behaviour keys send refresh_values. Keys not named here are
     * ignored. The previews are not redrawn in this method; they change only when ValuesReceiver
     * later gets values_ready.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (debugEnabled) Log.d("MotionScroll", "key = " + key);

        Preference preference;
        String value;
        Intent intent;
        if (key.equals("pref_size")) {
            // The listener is registered only while this screen is resumed, so the changed key
            // normally belongs to the loaded XML and findPreference finds it.
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_size_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_graphics command sent");
        } else if (key.equals("pref_cursor_color")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_cursor_color_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_graphics command sent");
        } else if (key.equals("pref_cursor_stroke")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_cursor_stroke_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_graphics command sent");
        } else if (key.equals("pref_cursor_dot")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_cursor_dot_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_graphics command sent");
        } else if (key.equals("pref_cursor_alpha")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_cursor_alpha_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_graphics command sent");
        } else if (key.equals("pref_show_target")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_target_color")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_target_color_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_graphics command sent");
        } else if (key.equals("pref_target_stroke")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_target_stroke_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_graphics command sent");
        } else if (key.equals("pref_target_alpha")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_target_alpha_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_graphics command sent");
        } else if (key.equals("pref_snap_target")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_snap_target_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_tracker_size")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_tracker_size_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_graphics command sent");
        } else if (key.equals("pref_tracker_color")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_tracker_color_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_graphics command sent");
        } else if (key.equals("pref_tracker_alpha")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_tracker_alpha_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_graphics");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_graphics command sent");
        } else if (key.equals("pref_tracker_hide")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_tracker_timeout")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_tracker_timeout_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_tracker_hide_gesture")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_show_scroll")) {
            if (!paidUnlocked) {
                SwitchPreference checkBoxPref = (SwitchPreference) findPreference(key);
                if (!checkBoxPref.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.upgrade_popup_title);
                    builder.setCancelable(true);
                    builder.setMessage(R.string.upgrade_popup_text);
                    builder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                // Runs in both cases, so while locked the stored value always ends up false.
                checkBoxPref.setChecked(false);
            } else {
                intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
                intent.putExtra("command", "refresh_values");
                sendBroadcast(intent);
                if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
            }
        } else if (key.equals("pref_drag_mode")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_top_bar")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_landscape_enabled")) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            int deviceWidth = displayMetrics.widthPixels;
            int deviceHeight = displayMetrics.heightPixels;
            if (deviceWidth < deviceHeight) {
                intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
                intent.putExtra("command", "refresh_values");
                sendBroadcast(intent);
                if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
            } else {
                SwitchPreference checkBoxPref = (SwitchPreference) findPreference(key);
                if (checkBoxPref.isChecked()) {
                    intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
                    intent.putExtra("command", "enable_landscape");
                    sendBroadcast(intent);
                    if (debugEnabled) Log.d("MotionScroll", "enable_landscape command sent");
                } else {
                    intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
                    intent.putExtra("command", "disable_landscape");
                    sendBroadcast(intent);
                    if (debugEnabled) Log.d("MotionScroll", "disable_landscape command sent");
                }
            }
        } else if (key.equals("pref_hide_keyboard")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_edge_action")) {
            // Same locked-switch handling as pref_show_scroll: a switch-on is reverted, and the
            // re-entered call shows the upgrade dialog.
            if (!paidUnlocked) {
                SwitchPreference checkBoxPref = (SwitchPreference) findPreference(key);
                if (!checkBoxPref.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.upgrade_popup_title);
                    builder.setCancelable(true);
                    builder.setMessage(R.string.upgrade_popup_text);
                    builder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                checkBoxPref.setChecked(false);
            } else {
                intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
                intent.putExtra("command", "refresh_values");
                sendBroadcast(intent);
                if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
            }
        } else if (key.equals("pref_edge_action_type")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_edge_action_type_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_edge_action_timeout")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_edge_action_timeout_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_filter")) {
            // While locked, any value other than the default is written back to the default before
            // the dialog appears. That setValue re-enters this method with the default value,
            // which passes the check and does nothing more. The summary and pref_select_apps
            // therefore keep the state they had for the default.
            if (!paidUnlocked) {
                ListPreference listPreference = (ListPreference) findPreference(key);
                if (!listPreference.getValue().equals(getString(R.string.pref_filter_default_value))) {
                    listPreference.setValue(getResources().getString(R.string.pref_filter_default_value));
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.upgrade_popup_title);
                    builder.setCancelable(true);
                    builder.setMessage(R.string.upgrade_popup_text);
                    builder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else {
                // When unlocked, this mirrors the filter handling of onCreate's blocklist case and
                // then tells the listener to reload values.
                preference = findPreference(key);
                value = sharedPreferences.getString(key, "");
                preference.setSummary(getResources().getStringArray(R.array.pref_filter_entries)[Integer.parseInt(value)]);
                preference = findPreference("pref_select_apps");
                if (value.equals("0")) {
                    preference.setEnabled(false);
                } else {
                    preference.setEnabled(true);
                }
                preference.setSummary(!value.equals("2") ? R.string.pref_select_apps_summ : R.string.pref_select_apps_summ2);
                intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
                intent.putExtra("command", "refresh_values");
                sendBroadcast(intent);
                if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
            }
        } else if (key.equals("pref_vibrate_longpress_duration")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_vibrate_duration_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_vibrate_context_action_duration")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_vibrate_duration_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_vibrate_enter_duration")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_vibrate_duration_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_vibrate_hide_duration")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_vibrate_duration_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_vibrate_edge_action_duration")) {
            preference = findPreference(key);
            value = sharedPreferences.getString(key, "");
            preference.setSummary(getResources().getStringArray(R.array.pref_vibrate_duration_entries)[Integer.parseInt(value)]);
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_vibrate_longpress")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_vibrate_enter")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_vibrate_hide")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_vibrate_context_action")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_vibrate_edge_action")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_effect_enter")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_hide_on_outside_touch")) {
            intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
            if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_longpress_mode")) {
            // Same locked-switch handling as pref_show_scroll and pref_edge_action.
            if (!paidUnlocked) {
                SwitchPreference checkBoxPref = (SwitchPreference) findPreference(key);
                if (!checkBoxPref.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.upgrade_popup_title);
                    builder.setCancelable(true);
                    builder.setMessage(R.string.upgrade_popup_text);
                    builder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                checkBoxPref.setChecked(false);
            } else {
                // Reads both switches after the change, since the decision depends on their
                // combination.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean longpressMode = prefs.getBoolean(key, false);
                boolean dragMode = prefs.getBoolean("pref_drag_mode", false);
                // Turning long-press mode off while drag mode is on also turns drag mode off. That
                // write re-enters this method as pref_drag_mode, whose branch sends
                // refresh_values, so this path sends nothing itself. Every other combination sends
                // refresh_values directly.
                if (!longpressMode && dragMode) {
                    SwitchPreference checkboxPref = (SwitchPreference) findPreference("pref_drag_mode");
                    checkboxPref.setChecked(false);
                } else {
                    intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
                    intent.putExtra("command", "refresh_values");
                    sendBroadcast(intent);
                    if (debugEnabled) Log.d("MotionScroll", "refresh_values command sent");
                }
            }
        }

    }

    /**
     * Inner, non-static receiver, so it can read menuIndex and the preview fields of the enclosing
     * activity. It expects every broadcast on its action to carry a string extra named message,
     * and acts only on values_ready.
     */
    class ValuesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (debugEnabled) Log.d("MotionScroll", "SettingsActivity: Broadcast received");
            String message = intent.getStringExtra("message");
            if (message.equals("values_ready")) {
                if (debugEnabled) Log.d("MotionScroll", "message: values_ready received");
                // Menus without previews ignore the message. For menus 0 to 2 the matching draw
                // method builds new bitmaps, and each view that menu created is pointed at them,
                // because the old bitmap objects are no longer the ones being drawn.
                switch (menuIndex) {
                    case 0:
                        drawCursorPreview();
                        previewView1.setImageBitmap(primaryBitmap);
                        previewView2.setImageBitmap(primaryBitmap);
                        previewView3.setImageBitmap(primaryBitmap);
                        previewView4.setImageBitmap(primaryBitmap);
                        break;
                    case 1:
                        drawTargetPreview();
                        previewView1.setImageBitmap(primaryBitmap);
                        previewView2.setImageBitmap(secondaryBitmap);
                        break;
                    case 2:
                        drawTrackerPreview();
                        previewView1.setImageBitmap(primaryBitmap);
                        previewView2.setImageBitmap(secondaryBitmap);
                        break;
                }
            }
        }
    }

    /**
     * Draws the cursor from stored keys this class never writes (cursor_w, cursor_stroke_div,
     * cursor_color, cursor_alpha, dot_size_div), not from the pref_ list indices. It draws a
     * filled circle, an outline ring and a centre dot into a new primaryBitmap. Colours are six
     * hex digits and alpha two, without '#', joined into the #AARRGGBB form parseColor accepts.
     */
    public void drawCursorPreview() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With the defaults (size 1, stroke 1) the bitmap is only 1x1 px, so a visible preview
        // depends on the stored values.
        int size = prefs.getInt("cursor_w", 1);
        int stroke = prefs.getInt("cursor_stroke_div", 1);
        String cursorColor = prefs.getString("cursor_color", "ffffff");
        String cursorAlpha = prefs.getString("cursor_alpha", "ff");
        float dotSize = prefs.getFloat("dot_size_div", 1);

        Paint centerPaint = new Paint();
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setDither(true);
        centerPaint.setAntiAlias(true);

        Paint outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setDither(true);
        outlinePaint.setAntiAlias(true);
        // SRC mode writes the outline and dot pixels directly instead of blending them, so their
        // colour is not mixed with the translucent fill drawn beneath them.
        outlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // The bitmap is 25% larger than the cursor so the outline is not clipped. For example,
        // size 80 gives padding 20, a 100x100 bitmap, and a centre at 50.
        int padding = size / 4;
        primaryBitmap = Bitmap.createBitmap(size + padding, size + padding, Bitmap.Config.ARGB_8888);
        previewCanvas = new Canvas(primaryBitmap);

        // Integer division before widening to float: size 80 and stroke 8 give 10.0, while size 80
        // and stroke 7 give 11.0 rather than about 11.43.
        float strokeWidth = size / stroke;
        // light colours get a grey fill so the cursor stays visible
        if (cursorColor.equals("ffffff") || cursorColor.equals("ffff00")) {
            // The fill joins the alpha digits with the colour into #AARRGGBB; with alpha "80" and
            // colour "ff0000" the fill is "#80ff0000".
            centerPaint.setColor(Color.parseColor("#" + cursorAlpha + "808080"));
        } else {
            centerPaint.setColor(Color.parseColor("#" + cursorAlpha + cursorColor));
        }
        // The centre uses integer division; for the 100 px bitmap it is (50, 50), and the fill
        // radius is size/2 = 40.
        previewCanvas.drawCircle((size + padding) / 2, (size + padding) / 2, size / 2, centerPaint);

        // Six digits without alpha give an opaque colour, so the ring and dot stay fully visible
        // whatever cursor_alpha is.
        outlinePaint.setColor(Color.parseColor("#" + cursorColor));
        outlinePaint.setStrokeWidth(strokeWidth);
        // The radius is pulled in by half the stroke so the ring's outer edge meets the fill's
        // edge: radius 40 - 5 = 35 with a 10 px stroke covers 30 to 40.
        previewCanvas.drawCircle((size + padding) / 2, (size + padding) / 2, size / 2 - strokeWidth / 2, outlinePaint);

        // The round cap set above turns a single point into a dot whose diameter is the stroke
        // width; size 80 with dot_size_div 4 gives a 20 px dot.
        outlinePaint.setStrokeWidth(size / dotSize);
        previewCanvas.drawPoint((size + padding) / 2, (size + padding) / 2, outlinePaint);

    }

    /**
     * Draws a half-screen-wide sample of the target frame twice. Each copy has a translucent
     * filled rectangle over the preview label, plus an opaque border unless target_frame_div is 0
     * or less. primaryBitmap gets a black label and secondaryBitmap a white one.
     */
    public void drawTargetPreview() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int div = prefs.getInt("target_frame_div", 100);
        String targetColor = prefs.getString("target_color", "ff0000");
        String targetAlpha = prefs.getString("target_alpha", "80");
        String targetTxt = getResources().getString(R.string.title_preview);

        // Bitmap height is a seventh of the short side; screenSize 1080 gives 154.
        int height = screenSize / 7;
        float strokeWidth;
        if (div > 0) {
            // Integer division before widening: screenSize 1080 with div 100 gives 10.0. A div of
            // 0 or less takes the else branch, leaving a zero width and no border.
            strokeWidth = screenSize / div;
        } else {
            strokeWidth = 0;
        }
        // The inset grows by half the border width, because the stroke is centred on the rectangle
        // edge. With screenSize 1080 and a 10 px stroke, (int)(21 + 5.0) = 26 keeps the whole
        // border inside the bitmap.
        int margin = (int) (screenSize / 50 + strokeWidth / 2);
        // With those numbers the rectangle runs from (26, 26) to (514, 128) inside the 540x154
        // bitmap.
        Rect rectangle = new Rect(margin, margin, screenSize / 2 - margin, height - margin);

        Paint fillPaint = new Paint();
        Paint labelPaint = new Paint();
        labelPaint.setDither(true);
        labelPaint.setAntiAlias(true);

        primaryBitmap = Bitmap.createBitmap(screenSize / 2, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(primaryBitmap);

        // 16 sp is converted to pixels with the current display metrics, so the label matches the
        // 16 sp header text used by the cursor screen.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        Rect bounds = new Rect();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(textSize);
        labelPaint.getTextBounds(targetTxt, 0, targetTxt.length(), bounds);
        int textHeight = bounds.height();
        // The label is drawn before the rectangle, so the translucent fill covers it and it shows
        // through. Its baseline at height/2 + textHeight/2 roughly centres it vertically; text
        // bounds 22 px tall in a 154 px bitmap give a baseline of 77 + 11 = 88.
        canvas.drawText(targetTxt, margin * 2, height / 2 + textHeight / 2, labelPaint);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#" + targetAlpha + targetColor));
        canvas.drawRect(rectangle, fillPaint);
        if (div > 0) {
            fillPaint.setStyle(Paint.Style.STROKE);
            // The border reuses the target colour with a fixed "ff" alpha, so it stays solid
            // whatever target_alpha is.
            fillPaint.setColor(Color.parseColor("#ff" + targetColor));
            fillPaint.setStrokeWidth(strokeWidth);
            canvas.drawRect(rectangle, fillPaint);
        }

        // The second copy repeats the same steps on a bitmap of the same size; only the label
        // colour differs.
        secondaryBitmap = Bitmap.createBitmap(screenSize / 2, height, Bitmap.Config.ARGB_8888);
        Canvas secondaryCanvas = new Canvas(secondaryBitmap);

        labelPaint.setColor(Color.WHITE);
        secondaryCanvas.drawText(targetTxt, margin * 2, height / 2 + textHeight / 2, labelPaint);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#" + targetAlpha + targetColor));
        secondaryCanvas.drawRect(rectangle, fillPaint);
        if (div > 0) {
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setColor(Color.parseColor("#ff" + targetColor));
            fillPaint.setStrokeWidth(strokeWidth);
            secondaryCanvas.drawRect(rectangle, fillPaint);
        }

    }

    /**
     * Draws the tracker as a radial-gradient circle centred in a half-screen-wide bitmap, over a
     * horizontally centred preview label. It does this once with a black label into primaryBitmap
     * and once with a white label into secondaryBitmap.
     */
    public void drawTrackerPreview() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int size = prefs.getInt("tracker_w", 2);
        String trackerOuterColor = prefs.getString("tracker_color_outer", "ffffff");
        String trackerInnerColor = prefs.getString("tracker_color_inner", "ff0000");
        String trackerAlpha = prefs.getString("tracker_alpha", "ff");
        String trackerTxt = getResources().getString(R.string.title_preview);

        // Height is the tracker size plus a fifth: tracker_w 100 gives padding 20, a bitmap 120 px
        // tall and a circle centred at y 60 with radius 50. With the default of 2, the padding is
        // 0.
        int padding = size / 5;

        Paint labelPaint = new Paint();
        labelPaint.setDither(true);
        labelPaint.setAntiAlias(true);

        primaryBitmap = Bitmap.createBitmap(screenSize / 2, size + padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(primaryBitmap);

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        Rect bounds = new Rect();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(textSize);
        labelPaint.getTextBounds(trackerTxt, 0, trackerTxt.length(), bounds);
        int textHeight = bounds.height();
        int width = bounds.width();
        // screenSize/4 is the middle of the screenSize/2 wide bitmap, so x = screenSize/4 -
        // width/2 centres the text; screenSize 1080 and a 200 px wide label give x = 170. The
        // circle is drawn after it, so the circle covers the middle of the label.
        canvas.drawText(trackerTxt, screenSize / 4 - width / 2, textHeight / 2 + (size + padding) / 2, labelPaint);

        // The gradient runs from the inner colour at the centre to the outer colour at radius
        // size/2, and CLAMP keeps the outer colour beyond that radius. Both colours share the same
        // tracker_alpha prefix.
        Shader trackerShader = new RadialGradient(screenSize / 4, (size + padding) / 2, size / 2, Color.parseColor("#" + trackerAlpha + trackerInnerColor), Color.parseColor("#" + trackerAlpha + trackerOuterColor), Shader.TileMode.CLAMP);
        Paint trackerPaint = new Paint();
        trackerPaint.setStyle(Paint.Style.FILL);
        trackerPaint.setShader(trackerShader);
        canvas.drawCircle(screenSize / 4, (size + padding) / 2, size / 2, trackerPaint);

        secondaryBitmap = Bitmap.createBitmap(screenSize / 2, size + padding, Bitmap.Config.ARGB_8888);
        Canvas secondaryCanvas = new Canvas(secondaryBitmap);

        labelPaint.setColor(Color.WHITE);
        secondaryCanvas.drawText(trackerTxt, screenSize / 4 - width / 2, textHeight / 2 + (size + padding) / 2, labelPaint);

        // trackerPaint and its shader are reused unchanged; the shader's centre still lines up
        // because both bitmaps have the same size.
        secondaryCanvas.drawCircle(screenSize / 4, (size + padding) / 2, size / 2, trackerPaint);

    }

}
