/*
 * Top-level settings screen built from activity_settings_main. It draws the list with transparent
 * 10dp gaps between items and wires eight preference keys to open other screens. pref_zones opens
 * ZonesActivity; the other seven open SettingsActivity with an int "menu" extra, 0 to 6, that
 * picks the sub-menu. While resumed, it is registered as a shared-preference listener, which only
 * logs the changed key.
 */
package com.pelrovik.replaybutton;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ListView;

import com.pelrovik.smartcursor1.R;

public class SettingsMainActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String debugTag = "MotionScroll";
	private boolean debugLogging = true;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.activity_settings_main);
		
		getActionBar().setTitle("Settings");
        ListView lv = getListView();
        lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
        // Converts 10dp to pixels using the screen density; at density 2.0 this gives 20, and the
        // int cast truncates any fraction.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, this.getResources().getDisplayMetrics());

        lv.setDividerHeight(margin);
		
        // Each key here must exist in activity_settings_main, because the listener is set on the
        // returned preference without a check.
        Preference prefZones = findPreference("pref_zones");
        prefZones.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (debugLogging )
                Log.d(debugTag, "pref_zones clicked");

				Intent intent = new Intent(SettingsMainActivity.this, ZonesActivity.class);
				startActivity(intent);            	
                // Returning false leaves the click unconsumed, so the preference's own click
                // handling still runs after the screen is started.
                return false;
            }
        });

        Preference prefBehavior = findPreference("pref_behavior");
        prefBehavior.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (debugLogging )
                Log.d(debugTag, "pref_behavior clicked");

				Intent intent = new Intent(SettingsMainActivity.this, SettingsActivity.class);
				// The menu values do not follow screen order: cursor 0, target 1, tracker 2,
				// blocklist 3, behavior 4, context actions 5, quick actions 6.
				intent.putExtra("menu", 4);
				startActivity(intent);
                return false;
            }
        });

        Preference prefCursor = findPreference("pref_cursor");
        prefCursor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (debugLogging )
                Log.d(debugTag, "pref_cursor clicked");

				Intent intent = new Intent(SettingsMainActivity.this, SettingsActivity.class);
				intent.putExtra("menu", 0);
				startActivity(intent);            	
                return false;
            }
        });

        Preference prefTarget = findPreference("pref_target");
        prefTarget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (debugLogging )
                Log.d(debugTag, "pref_target clicked");

								Intent intent = new Intent(SettingsMainActivity.this, SettingsActivity.class);
				intent.putExtra("menu", 1);
				startActivity(intent);            	
                return false;
            }
        });

        Preference prefTracker = findPreference("pref_tracker");
        prefTracker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (debugLogging )
                Log.d(debugTag, "pref_tracker clicked");

								Intent intent = new Intent(SettingsMainActivity.this, SettingsActivity.class);
				intent.putExtra("menu", 2);
				startActivity(intent);            	
                return false;
            }
        });
        
        Preference prefBlockList = findPreference("pref_blocklist");
        prefBlockList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (debugLogging )
                Log.d(debugTag, "pref_blocklist clicked");

				Intent intent = new Intent(SettingsMainActivity.this, SettingsActivity.class);
				intent.putExtra("menu", 3);
				startActivity(intent);            	
                return false;
            }
        });
        
        Preference prefContextActions = findPreference("pref_context_actions");
        prefContextActions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (debugLogging )
                Log.d(debugTag, "pref_context_actions clicked");

				Intent intent = new Intent(SettingsMainActivity.this, SettingsActivity.class);
				intent.putExtra("menu", 5);
				startActivity(intent);            	
                return false;
            }
        });
        
        Preference prefQuickActions = findPreference("pref_quick_actions");
        prefQuickActions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (debugLogging )
                Log.d(debugTag, "pref_quick_actions clicked");

				Intent intent = new Intent(SettingsMainActivity.this, SettingsActivity.class);
				intent.putExtra("menu", 6);
				startActivity(intent);            	
                return false;
            }
        });

		
	}

	/**
	 * Unregisters in onPause, matching the registration in onResume, so changes are only reported
	 * while the screen is in front.
	 */
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Receives every key changed in the preferences while resumed and only logs it.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		if (debugLogging )
			Log.d(debugTag, "key = " + key);

	}

}
