/*
 * Lets the user choose installed launchable apps for a stored package list, kept under the key
 * "blacklist" or "whitelist" depending on pref_filter. onCreate reads the stored set for the
 * current mode and starts an AppListLoader, which builds the label-sorted app list off the UI
 * thread, marks stored packages as selected and then fills the adapter. Taps toggle an entry's
 * selected flag. Once loading has finished, onDestroy writes the selected package names back under
 * the mode key and broadcasts a refresh_lists command. The AppEntry objects are shared by the
 * loader, the adapter and the click handler.
 */
package com.pelrovik.replaybutton;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrovik.smartcursor1.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectAppsActivity extends ListActivity {

	private SharedPreferences prefs;

	private ArrayAdapter<AppEntry> adapter;
	private ArrayList<AppEntry> apps;
	private ArrayList<String> selectedPackages;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Key for the stored package set; onCreate always overwrites it from pref_filter before it is
	 * read.
	 */
	private String filterMode = "blacklist";

	private ProgressBar progressBar;
	private AppListLoader appListLoader;

	/**
	 * Starts the list with a "Home Screen" entry for the default home activity. It then adds each
	 * installed package that has a launch intent, is not this app, and has a label different from
	 * its package name.
	 */
	private ArrayList<AppEntry> buildAppList()
			throws PackageManager.NameNotFoundException {
		PackageManager pm = this.getPackageManager();
		ArrayList<AppEntry> apps = new ArrayList<AppEntry>();

		List<PackageInfo> packages = pm.getInstalledPackages(0);

		AppEntry appHome = new AppEntry();
		ActivityInfo home = this.findHomeActivity();
		appHome.label = "Home Screen";
		appHome.packageName = home.packageName;
		appHome.icon = home.loadIcon(getPackageManager());
		
		apps.add(appHome);
	    if (debugLogging )
	    	Log.d(debugTag, "ADDED PACKAGE: " + appHome.packageName);

		// Each new entry goes before the first entry whose label compares greater, ignoring case,
		// so the home entry is sorted too. Example: with [Home Screen, Camera], "Browser" is
		// inserted at index 0, because "Home Screen" compares greater than "Browser".
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo p = packages.get(i);
			String aPack = p.packageName;
			if (pm.getLaunchIntentForPackage(aPack) == null) {
				continue;
			}
			if (aPack.equals(getApplicationContext().getPackageName())) {
				continue;
			}
			String appLabel = p.applicationInfo.loadLabel(getPackageManager())
					.toString();
			// Skips packages whose loaded label is just the package name.
			if (aPack.equals(appLabel)) {
				continue;
			}

			AppEntry app = new AppEntry();

			app.label = appLabel;
			app.packageName = aPack;
			app.icon = p.applicationInfo.loadIcon(getPackageManager());
		    if (debugLogging )
		    	Log.d(debugTag, "ADDED PACKAGE: " + app.packageName);

			// keep the list sorted by label
			boolean inserted = false;
			for (int j = 0; j < apps.size(); j++) {
				if (apps.get(j).label.compareToIgnoreCase(app.label) > 0) {
					apps.add(j, app);
					inserted = true;
					break;
				}
			}

			if (!inserted) {
				apps.add(app);
			}
		}

		return apps;
	}

	/**
	 * Shows each AppEntry as a row with label, icon and checkbox, reusing recycled rows through a
	 * ViewHolder stored in the row's tag.
	 */
	private static final class AppListAdapter extends ArrayAdapter<AppEntry> {

		private final Context context;
		private ArrayList<AppEntry> apps;

		public AppListAdapter(Context context, ArrayList<AppEntry> apps) {

			super(context, R.layout.rowlayout, apps);
			this.context = context;
			this.apps = apps;
		}

		public static class ViewHolder {
			public TextView labelView;
			public ImageView iconView;
			public CheckBox checkBox;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;

			// Inflates and looks up the child views only for a new row; recycled rows keep their
			// holder in the tag.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				rowView = inflater.inflate(R.layout.rowlayout, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.labelView = rowView.findViewById(R.id.label);
				holder.iconView = rowView.findViewById(R.id.icon);
				holder.checkBox = rowView.findViewById(R.id.checkbox);
				rowView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) rowView.getTag();

			holder.labelView.setText(apps.get(position).label);
			holder.iconView.setImageDrawable(apps.get(position).icon);
			// The checkbox only mirrors the entry's selected flag and is redrawn on
			// notifyDataSetChanged.
			holder.checkBox.setChecked(apps.get(position).selected);
			return rowView;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

	}

	/**
	 * Resolves the activity the system would start for a plain home intent, which gives the
	 * package and icon for the "Home Screen" entry.
	 */
	ActivityInfo findHomeActivity() {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		final ResolveInfo resolveInfo = getPackageManager().resolveActivity(
				intent, 0);
		if (resolveInfo.activityInfo != null) {
			return resolveInfo.activityInfo;
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A pref_filter of "1" selects blacklist mode. Any other value, including the "" default
		// for a missing preference, selects whitelist mode.
		if (prefs.getString("pref_filter", "").equals("1")) {
			filterMode = "blacklist";
			getActionBar().setTitle("App Blacklist");
		} else {
			filterMode = "whitelist";
			getActionBar().setTitle("App Whitelist");
		}
		progressBar = findViewById(R.id.progBar);
		selectedPackages = new ArrayList<String>();
		
		Set<String> set;
		
		// With no stored set, selectedPackages stays empty and no entry starts selected.
		set = prefs.getStringSet(filterMode, Collections.<String> emptySet());
		if (!set.isEmpty()) {
			selectedPackages = new ArrayList<String>(set);
		}

		apps = new ArrayList<AppEntry>();
		// The adapter keeps the empty list created here; the loader later adds its entries to that
		// list.
		adapter = new AppListAdapter(this, apps);

		setListAdapter(adapter);
		appListLoader = new AppListLoader();
		appListLoader.execute();
	}

	/**
	 * Builds and marks the app list in doInBackground, shows the progress bar in onPreExecute and
	 * fills the adapter in onPostExecute.
	 */
	class AppListLoader extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// If buildAppList throws, apps keeps the empty list made in onCreate.
				apps = buildAppList();
			} catch (PackageManager.NameNotFoundException e1) {
			}
			// An entry is selected when its package name equals any stored name.
			for (int i = 0; i < apps.size(); i++) {
				AppEntry app = apps.get(i);
				for (int j = 0; j < selectedPackages.size(); j++) {
					if (app.packageName.equals(selectedPackages.get(j))) {
						apps.get(i).selected = true;
					}
				}
			}


			return null;

		}

		@Override
		protected void onPostExecute(Boolean res) {
			// The field apps now points to the loader's list, while the adapter adds the same
			// AppEntry objects in the same order to its own list. A position therefore refers to
			// the same entry in both lists.
			adapter.addAll(apps);
			adapter.notifyDataSetChanged();
			if (debugLogging )
				Log.d(debugTag, "notifyDataSetChanged()");
			
			progressBar.setVisibility(View.GONE);
			super.onPostExecute(res);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// left before the list has loaded: the stored list stays as it is
		if (appListLoader.getStatus() != AsyncTask.Status.FINISHED)
			return;
		// A HashSet holds the names because putStringSet stores a Set, so duplicate package names
		// collapse into one.
		ArrayList<String> temp = new ArrayList<String>();
		for (int i = 0; i < apps.size(); i++) {
			AppEntry app = apps.get(i);
			if (app.selected) {
				temp.add(app.packageName);
			}
		}
		Set<String> set = new HashSet<String>(temp);
		prefsEditor = prefs.edit();
		prefsEditor.putStringSet(filterMode, set);
		// commit writes synchronously, so the new set is stored before the refresh broadcast below
		// goes out.
		prefsEditor.commit();
		
	    if (debugLogging )
	    	Log.d(debugTag, "list saved:" + filterMode);

		Intent intent = new Intent(
				"com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
		intent.putExtra("command", "refresh_lists");
		sendBroadcast(intent);
				
	    if (debugLogging )
	    	Log.d(debugTag, "refresh_lists command sent");

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	    if (debugLogging )
	    	Log.d(debugTag, "list item clicked: " + position);

		// position indexes apps directly, which matches the adapter's row order.
		AppEntry app = apps.get(position);

		if (app.selected) {
			app.selected = false;
		} else {
			app.selected = true;
		    if (debugLogging )
		    	Log.d(debugTag, "list item selected: " + position);

		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * One row's data. selected is the only field that changes after loading.
	 */
	class AppEntry {

		private String label = "";
		private Drawable icon = null;
		private String packageName = "";
		private boolean selected = false;

		private AppEntry() {
		}
	}

    private final static String debugTag = "MotionScroll";
	/**
	 * Controls every debug log call in this class.
	 */
	private static boolean debugLogging = true;

}
