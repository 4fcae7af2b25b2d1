/*
 * Five-page setup flow, with all pages stacked in one activity and step recording which page
 * shows. Page 1's button moves to page 2, whose button opens the accessibility settings. When the
 * activity resumes on step 2, it broadcasts "report", and a "ready" reply to StatusReceiver moves
 * it to page 3. Page 3 leads to page 4, whose button opens the overlay-permission screen. Resuming
 * on step 4 with overlay permission broadcasts show_overlay and shows page 5, whose button
 * finishes the activity.
 */
package com.pelrovik.replaybutton;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.pelrovik.smartcursor1.R;

public class WelcomeActivity extends Activity {

	/**
	 * Matches the visible page, 1 to 5; onResume acts only on steps 2 and 4.
	 */
	private int step = 1;

	private boolean serviceRunning = false;
	private View page1, page2, page3, page4, page5;
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private StatusReceiver statusReceiver;
	private Handler handler = new Handler();
	private Runnable pendingToastRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		LayoutInflater inflater = getLayoutInflater();
		// All five pages are added over each other at full size, and only their visibility decides
		// which one shows.
		page1 = inflater.inflate(R.layout.activity_welcome, null);
		this.addContentView(page1, lp);
		page1.setVisibility(View.VISIBLE);

		page2 = inflater.inflate(R.layout.activity_welcome2, null);
		this.addContentView(page2, lp);
		page2.setVisibility(View.INVISIBLE);

		page3 = inflater.inflate(R.layout.activity_welcome3, null);
		this.addContentView(page3, lp);
		page3.setVisibility(View.INVISIBLE);

		page4 = inflater.inflate(R.layout.activity_welcome4, null);
		this.addContentView(page4, lp);
		page4.setVisibility(View.INVISIBLE);

		page5 = inflater.inflate(R.layout.activity_welcome5, null);
		this.addContentView(page5, lp);
		page5.setVisibility(View.INVISIBLE);

		// findViewById searches all added pages, so the button ids must be unique across the five
		// layouts.
		Button b1 = this.findViewById(R.id.button);
		b1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				page1.setVisibility(View.INVISIBLE);
				page2.setVisibility(View.VISIBLE);
				step = 2;
			}
		});
		
		Button b2 = this.findViewById(R.id.button2);
		b2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Uses a vendor-specific installed-services screen when one resolves, otherwise
				// the standard accessibility settings.
				Intent intent = new Intent("com.samsung.accessibility.installed_service");
				if ( intent.resolveActivity( getPackageManager()) == null ) {
				   intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				} else {
				    Bundle bundle = new Bundle();
					
					// Component name in "package/class" form, passed as fragment arguments so the
					// settings screen can point at this app's AccService.
					String value = getPackageName() + "/" + AccService.class.getName();
					
					bundle.putString(":settings:fragment_args_key", value );

					intent.putExtra(":settings:fragment_args_key", value );
					intent.putExtra(":settings:show_fragment_args", bundle );			
				}
				startActivity(intent);
			
			}
		});
		
		Button b3 = this.findViewById(R.id.button3);
		b3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				page3.setVisibility(View.INVISIBLE);
				page4.setVisibility(View.VISIBLE);
				step = 4;
			}
		});
		Button b4 = this.findViewById(R.id.button4);
		b4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent;

				intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				// The "package:" URI limits the permission screen to this app.
				intent.setData( Uri.parse("package:"+getPackageName()) );
				
				startActivity(intent);
			}
		});
		Button b5 = this.findViewById(R.id.button5);
		b5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				WelcomeActivity.this.finish();

			}
		});


		statusReceiver = new StatusReceiver();
		IntentFilter filter = new IntentFilter();
		// Listens for the service's status broadcasts on this action, which differs from the
		// ACC_LISTENER_SERVICE action used for commands.
		filter.addAction("com.pelrovik.smartcursor.ACT_LISTENER_SERVICE");
		registerReceiver(statusReceiver, filter);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(statusReceiver);
		// Drops a pending "not running" toast so it cannot fire after the activity is gone.
		handler.removeCallbacks(pendingToastRunnable);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the user returns to page 2, for example back from accessibility settings,
		// until the service has answered.
		if (step == 2 && !serviceRunning) {
			Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "report");
			sendBroadcast(intent);
			Log.d("MotionScroll", "report command sent");
			
			// warn if the service has not answered the report command in time
			pendingToastRunnable = new Runnable() {
				@Override
				public void run() {

					if (!serviceRunning) {
						Toast.makeText(getApplicationContext(),
								R.string.toast_service_not_running2,
								Toast.LENGTH_LONG).show();
					}
				}
			};
			// The service has 100 ms to reply "ready"; otherwise the toast shows, unless the
			// receiver has already cancelled it.
			handler.postDelayed(pendingToastRunnable, 100);

		}
		if (step == 4) {
			// Advances only once overlay permission is granted; otherwise it stays on page 4 and
			// shows a toast.
			if (Settings.canDrawOverlays(this)) {
				Intent intent = new Intent(
						"com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
				intent.putExtra("command", "show_overlay");
				sendBroadcast(intent);
				Log.d("MotionScroll", "show_overlay command sent");

				page4.setVisibility(View.INVISIBLE);
				page5.setVisibility(View.VISIBLE);
				step = 5;
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.toast_overlay_not_granted, Toast.LENGTH_LONG)
						.show();
			}

		}

	}


	class StatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d("MotionScroll", "MainActivity: Broadcast received");
			String message = intent.getStringExtra("message");
			// Only "ready" changes state: it records pref_running, cancels the pending toast and
			// moves from page 2 to page 3.
			if (message.equals("ready")) {
				Log.d("MotionScroll", "service ready");
				serviceRunning = true;

				prefsEditor = prefs.edit();
				prefsEditor.putBoolean("pref_running",serviceRunning);
				prefsEditor.apply();

				handler.removeCallbacks(pendingToastRunnable);

				page2.setVisibility(View.INVISIBLE);
				page3.setVisibility(View.VISIBLE);
				step = 3;
			}
		}

	}

}
