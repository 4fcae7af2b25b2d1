/*
 * Edits one app's replay settings on a small screen. onCreate loads the values passed in the
 * starting Intent into fields, updateViews copies those fields into the edit boxes and labels, and
 * readFields parses typed text back into the same fields. Because the fields are the shared state,
 * readFields must run before any updateViews call, or typed edits are overwritten. Saving clamps
 * the timing values, writes them to the default SharedPreferences under keys built from the app
 * number and slot, broadcasts a refresh request and closes. Cancelling or leaving the screen
 * closes without saving.
 */
package com.pelrovik.replaybutton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrovik.smartcursor1.R;

public class ContextMenuActivity extends Activity {

    /**
     * Index of the app being edited; it is appended to every preference key on save and sent with
     * the refresh broadcast.
     */
    private int appNum;
    /**
     * Slot number. 0 leaves the playback keys without a slot part; any other value adds "-" and
     * the number before the app suffix.
     */
    private int curSlot;
    private int interval;
    private int len;
    private int duration;
    /**
     * Taken from the Intent and saved unchanged; no box on this screen edits it.
     */
    private int randomRate;
    private boolean bright;
    /**
     * Chooses the caption of the random-rate row and, in portrait, which row that row lines up
     * with.
     */
    private boolean recordMode;
    private int playbackLen;
    private int playbackRate;
    /**
     * These three playback durations go from the Intent to preferences untouched.
     */
    private int playbackDuration;
    private int playbackNormalDuration;
    private int playbackLongpressDuration;

    /**
     * Converts dp to screen pixels using the display density. The float result is truncated, so
     * 236 dp at density 2.625 gives 619 rather than 619.5.
     */
    private int  dpToPx (int dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    private EditText intervalEdit;
    private EditText lenEdit;
    private EditText durationEdit;
    private EditText playbackRateEdit;
    private EditText playbackLenEdit;
    /**
     * Set once in onCreate when the display is wider than it is tall; updateViews skips its
     * constraint changes in that case.
     */
    private boolean landscape;

    private TextView intervalLabel;
    private TextView intervalUpLabel;
    private TextView lenLabel;
    private TextView lenUpHintLabel;
    private TextView durationLabel;
    private TextView randomRateLabel;
    private TextView playbackLabel;
    private TextView lenUpLabel;

    /**
     * Reused for every int-to-text conversion. text holds the latest result and is also read by
     * the Runnable posted in updateViews.
     */
    private StringBuilder textBuffer = new StringBuilder(15);
    private String text;

    /**
     * Pushes the current field values into the five edit boxes, resets label texts and visibility,
     * then switches the random-rate row by recordMode. It overwrites whatever the user typed.
     */
    private void updateViews() {

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(interval);
        text = textBuffer.toString();
        // Only this setText goes through runOnUiThread, which runs it at once when updateViews is
        // already on the UI thread, so the box gets the interval before text is reused below.
        runOnUiThread(new Runnable() {
            public void run() {
                intervalEdit.setText(text);
            }
        });

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(len);
        text = textBuffer.toString();
        lenEdit.setText(text);

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(duration);
        text = textBuffer.toString();
        durationEdit.setText(text);

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(playbackRate);
        text = textBuffer.toString();
        playbackRateEdit.setText(text);

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(playbackLen);
        text = textBuffer.toString();
        playbackLenEdit.setText(text);

        // Labels are reset on every call, so they come out the same whatever the earlier state;
        // the playback label is always hidden.
        intervalLabel.setText(R.string.context_interval);
        intervalUpLabel.setText(R.string.context_interval2);
        intervalUpLabel.setVisibility(View.VISIBLE);
        lenLabel.setText(R.string.context_len);
        lenUpHintLabel.setVisibility(View.VISIBLE);
        lenUpHintLabel.setText(R.string.context_len2);
        durationLabel.setText(R.string.context_duration);
        playbackLabel.setVisibility(View.GONE);

        // In record mode the textView6/editText6 row gets the random-rate caption and is pinned to
        // the top of the duration row (textView3/editText3). Otherwise it gets the interval-up
        // caption and is aligned with the interval row.
        if (recordMode) {
            randomRateLabel.setText(R.string.context_random_rate);

            // Portrait only; in landscape this row keeps the position from the layout file.
            if (!landscape) {
                ConstraintLayout layout = findViewById(R.id.layout);
                ConstraintSet set = new ConstraintSet();
                // Cloning copies the layout's current constraints, so connect changes only these
                // two tops and applyTo keeps the rest.
                set.clone(layout);
                set.connect(R.id.textView6, ConstraintSet.TOP, R.id.textView3, ConstraintSet.TOP, 0);
                set.connect(R.id.editText6, ConstraintSet.TOP, R.id.editText3, ConstraintSet.TOP, 0);
                set.applyTo(layout);
            }
        } else {
            randomRateLabel.setText(R.string.context_interval_up);

            if (!landscape) {
                ConstraintLayout layout = findViewById(R.id.layout);
                ConstraintSet set = new ConstraintSet();
                set.clone(layout);
                set.connect(R.id.textView6, ConstraintSet.TOP, R.id.textView, ConstraintSet.TOP, 0);
                set.connect(R.id.editText6, ConstraintSet.TOP, R.id.editText, ConstraintSet.TOP, 0);
                set.applyTo(layout);
            }
        }

        lenUpLabel.setText(R.string.context_len_up);
        lenUpLabel.setVisibility(View.VISIBLE);
        playbackLenEdit.setVisibility(View.VISIBLE);

    }

    /**
     * Parses each edit box back into its field. Empty text, or anything Integer.valueOf rejects
     * such as "12a" or "3000000000", leaves the field at its previous value. A signed entry like
     * "-5" is accepted as is and only bounded later, on save.
     */
    private void readFields(){
        String s;

        s = intervalEdit.getText().toString();
        if(s.length() != 0) {
            try {
                interval = Integer.valueOf(s);
            } catch (NumberFormatException e) {
            }
        }

        s = lenEdit.getText().toString();
        if(s.length() != 0) {
            try {
                len = Integer.valueOf(s);
            } catch (NumberFormatException e) {
            }
        }

        s = durationEdit.getText().toString();
        if(s.length() != 0) {
            try {
                duration = Integer.valueOf(s);
            } catch (NumberFormatException e) {
            }
        }

        s = playbackRateEdit.getText().toString();
        if(s.length() != 0) {
            try {
                playbackRate = Integer.valueOf(s);
            } catch (NumberFormatException e) {
            }
        }

        s = playbackLenEdit.getText().toString();
        if(s.length() != 0) {
            try {
                playbackLen = Integer.valueOf(s);
            } catch (NumberFormatException e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_context_menu);
        getActionBar().hide();

        // Every extra defaults to 0 or false when missing, so a bare Intent opens with all values
        // zero.
        Intent i = getIntent();
        if (i != null) {
            appNum = i.getIntExtra("app_num", 0);
            curSlot = i.getIntExtra("cur_slot", 0);
            interval = i.getIntExtra("interval", 0);
            len = i.getIntExtra("len", 0);
            duration = i.getIntExtra("duration", 0);
            randomRate = i.getIntExtra("random_rate", 0);
            bright = i.getBooleanExtra("bright", false);
            recordMode = i.getBooleanExtra("record_mode", false);
            playbackLen = i.getIntExtra("playback_len", 0);
            playbackRate = i.getIntExtra("playback_rate", 0);
            playbackDuration = i.getIntExtra("playback_duration", 0);
            playbackNormalDuration = i.getIntExtra("playback_normal_duration", 0);
            playbackLongpressDuration = i.getIntExtra("playback_longpress_duration", 0);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContextMenuActivity.this);
        boolean unlocked = prefs.getBoolean("paid", false);
        boolean free_clicks_enabled = prefs.getBoolean("pref_free_clicks", false);
        boolean standard_mode_enabled = prefs.getBoolean("pref_standard_mode_free", false);

        // Select-all on focus lets a typed number replace the old one instead of being appended to
        // it; the interval box also takes focus at start.
        intervalEdit = findViewById(R.id.editText);
        intervalEdit.setFocusableInTouchMode(true);
        intervalEdit.setSelectAllOnFocus(true);
        intervalEdit.requestFocusFromTouch();
        lenEdit = findViewById(R.id.editText2);
        lenEdit.setSelectAllOnFocus(true);
        durationEdit= findViewById(R.id.editText3);
        durationEdit.setSelectAllOnFocus(true);
        playbackRateEdit= findViewById(R.id.editText6);
        playbackRateEdit.setSelectAllOnFocus(true);
        playbackLenEdit= findViewById(R.id.editText7);
        playbackLenEdit.setSelectAllOnFocus(true);


        intervalLabel= findViewById(R.id.textView);
        intervalUpLabel= findViewById(R.id.textView1a);
        lenLabel= findViewById(R.id.textView2);
        lenUpHintLabel= findViewById(R.id.textView2a);
        durationLabel= findViewById(R.id.textView3);
        playbackLabel= findViewById(R.id.textView3a);
        randomRateLabel= findViewById(R.id.textView6);
        lenUpLabel= findViewById(R.id.textView7);

        // The checkbox shows the received brightness flag; bright itself is updated from it only
        // on save.
        final CheckBox checkMaxBrightness = findViewById(R.id.checkBox1);
        checkMaxBrightness.setChecked(bright);
        final CheckBox checkRecordMode = findViewById(R.id.checkBox2);
        // Typed values are read first because updateViews rewrites every box from the fields. The
        // field is flipped rather than read from the checkbox.
        checkRecordMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                readFields();
                recordMode = !recordMode;
                updateViews();
            }
        });
        checkRecordMode.setChecked(recordMode);


        final Button buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Captures typed values before clamping, since the fields are what gets saved.
                readFields();
                final CheckBox checkMaxBrightness = findViewById(R.id.checkBox1);
                bright = checkMaxBrightness.isChecked();
                final CheckBox checkRecordMode = findViewById(R.id.checkBox2);
                // The field is overwritten from the checkbox. That checkbox is hidden below, so
                // toggling via recordModeLabel keeps the two in step.
                recordMode = checkRecordMode.isChecked();

                // Duration is capped at 60000, then kept at least 5 below a nonzero interval and a
                // nonzero playback rate, then raised to at least 1. Example: duration 70000,
                // interval 1000 and rate 0 give 60000, then 995, the rate check is skipped, and
                // 995 is final. With interval 3, duration becomes -2 and then 1.
                if (duration > 60000) duration = 60000;
                if(duration > interval - 5 && interval != 0) duration = interval - 5;
                if(duration > playbackRate - 5 && playbackRate != 0) duration = playbackRate - 5;
                if(duration < 1) duration = 1;

                // A nonzero interval or playback rate below 2, including a negative one like -5,
                // becomes 2, while zero passes through. These checks run after the duration
                // checks, so duration was bounded by the unraised value.
                if(interval < 2 && interval != 0) interval = 2;
                if(playbackRate < 2 && playbackRate != 0) playbackRate = 2;

                // Turns appNum and curSlot into key text. For app 3, slot 0 gives "playback_len_3"
                // and slot 2 gives "playback_len-2_3".
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(appNum);
                String app = textBuffer.toString();
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(curSlot);
                String slotText = textBuffer.toString();
                String slotSuffix;
                if (curSlot==0) slotSuffix = "";
                else slotSuffix = "-" + slotText;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContextMenuActivity.this);

                SharedPreferences.Editor editor = prefs.edit();
                // The general settings are keyed by app only, while the playback keys below also
                // carry the slot suffix.
                editor.putInt("interval_" + app, interval);
                editor.putInt("len_" + app, len);
                editor.putInt("duration_" + app, duration);
                editor.putInt("random_rate_" + app, randomRate);
                editor.putBoolean("bright_" + app, bright);
                editor.putBoolean("record_mode_" + app, recordMode);
                editor.putInt("playback_len" + slotSuffix + "_" + app, playbackLen);
                editor.putInt("playback_rate" + slotSuffix + "_" + app, playbackRate);
                editor.putInt("playback_duration" + slotSuffix + "_" + app, playbackDuration);
                editor.putInt("playback_normal_duration" + slotSuffix + "_" + app, playbackNormalDuration);
                editor.putInt("playback_longpress_duration" + slotSuffix + "_" + app, playbackLongpressDuration);
                // commit writes synchronously, so the values are stored before the refresh
                // broadcast goes out.
                editor.commit();

                // Sent by action name with a command and the app number, for any receiver
                // registered for that action to reload this app's settings.
                Intent refreshIntent = new Intent("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
                refreshIntent.putExtra("command", "refresh_app_setting");
                refreshIntent.putExtra("app_num", appNum);
                sendBroadcast(refreshIntent);

                finish();
            }
        });

        // Cancel closes without writing, dropping all edits.
        final Button buttonCancel= findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping the caption also toggles the brightness checkbox; nothing is stored until Save.
        final TextView brightnessLabel = findViewById(R.id.textView4);
        brightnessLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final CheckBox checkMaxBrightness = findViewById(R.id.checkBox1);
                checkMaxBrightness.setChecked(!checkMaxBrightness.isChecked());
            }
        });

        // Both record-mode controls start gone, so record mode cannot be toggled on this screen
        // while they stay hidden.
        final TextView recordModeLabel = findViewById(R.id.textView5);
        recordModeLabel.setVisibility(View.GONE);
        checkRecordMode.setVisibility(View.GONE);

        // Toggles the checkbox and the field together, so the value read on Save matches the
        // layout shown.
        recordModeLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final CheckBox checkRecordMode = findViewById(R.id.checkBox2);
                checkRecordMode.setChecked(!checkRecordMode.isChecked());

                readFields();
                recordMode = !recordMode;
                updateViews();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Orientation is judged once from the default display size in pixels. Button heights
        // follow the width: 1080 px wide in portrait gives 180 px, and 1920 px wide in landscape
        // gives 137 px.
        landscape = height < width;
        if (!landscape) {

            ViewGroup.LayoutParams params = buttonSave.getLayoutParams();
            int buttonHeight = width / 6;
            params.height = buttonHeight;
            buttonSave.setLayoutParams(params);

            params = buttonCancel.getLayoutParams();
            params.height = buttonHeight;
            buttonCancel.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = buttonSave.getLayoutParams();
            int buttonHeight = width / 14;
            params.height = buttonHeight;
            buttonSave.setLayoutParams(params);

            params = buttonCancel.getLayoutParams();
            params.height = buttonHeight;
            buttonCancel.setLayoutParams(params);

            // In landscape the checkbox rows move under the cancel button, and the brightness pair
            // starts at guideline2a.
            ConstraintLayout layout = findViewById(R.id.layout);
            ConstraintSet set = new ConstraintSet();
            set.clone(layout);
            set.connect(R.id.textView5, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            set.connect(R.id.checkBox2, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            set.connect(R.id.textView4, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            set.connect(R.id.checkBox1, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            set.connect(R.id.textView4, ConstraintSet.START, R.id.guideline2a, ConstraintSet.START, 0);
            set.connect(R.id.checkBox1, ConstraintSet.START, R.id.textView4, ConstraintSet.END, 0);
            set.applyTo(layout);

            // The cast holds because ConstraintLayout's params extend MarginLayoutParams, and
            // requestLayout applies the new margins. Each checkbox's margin is 6 dp smaller than
            // its caption's.
            ViewGroup.MarginLayoutParams mlp;
            mlp = (ViewGroup.MarginLayoutParams)recordModeLabel.getLayoutParams();
            mlp.setMargins(0, dpToPx(236), 0, 0);
            recordModeLabel.requestLayout();

            mlp = (ViewGroup.MarginLayoutParams)checkRecordMode.getLayoutParams();
            mlp.setMargins(0, dpToPx(230), 0, 0);
            checkRecordMode.requestLayout();

            mlp = (ViewGroup.MarginLayoutParams)brightnessLabel.getLayoutParams();
            mlp.setMargins(0, dpToPx(236), 0, 0);
            brightnessLabel.requestLayout();

            mlp = (ViewGroup.MarginLayoutParams)checkMaxBrightness.getLayoutParams();
            mlp.setMargins(0, dpToPx(230), 0, 0);
            checkMaxBrightness.requestLayout();
        }

        // Runs after landscape is known, since updateViews uses it to decide whether to move the
        // random-rate row.
        updateViews();
    }

    @Override
    protected void onPause() {
        // Finishing on pause discards unsaved edits, so the next launch starts from fresh Intent
        // values.
        finish();
        super.onPause();
    }
}
