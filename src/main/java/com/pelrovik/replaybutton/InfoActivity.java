/*
 * Shows the about text under an action bar titled from the pref_about string. LinkMovementMethod
 * makes links inside that text respond to taps so they can be followed.
 */
package com.pelrovik.replaybutton;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.pelrovik.smartcursor1.R;

public class InfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        getActionBar().setTitle(R.string.pref_about);

        TextView text = findViewById(R.id.text);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
