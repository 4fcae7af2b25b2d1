/*
 * Displays the instructions layout as a plain screen, with the action bar titled from the
 * pref_instructions string.
 */
package com.pelrovik.replaybutton;

import android.app.Activity;
import android.os.Bundle;

import com.pelrovik.smartcursor1.R;

public class InstructionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
        getActionBar().setTitle(R.string.pref_instructions);
    }
}
