/*
 * Runs the app's main preference screen and a five-page welcome flow stacked over it, which walks
 * the user through enabling the accessibility service and granting overlay permission. The stage
 * number and the serviceRunning flag are shared by onCreate, onResume, the welcome buttons and
 * MessageReceiver. onCreate picks the starting page, buttons and returns from system screens move
 * it forward, and a "ready" broadcast from the service moves it past page two. Live switch changes
 * and some welcome steps reach the service as broadcasts carrying a "command" extra. Billing setup
 * starts in onCreate, checks whether "premium" is owned, and stores the answer under "paid".
 */
package com.pelrovik.replaybutton;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovik.replaybutton.billing.IabHelper;
import com.pelrovik.replaybutton.billing.IabResult;
import com.pelrovik.replaybutton.billing.Inventory;
import com.pelrovik.replaybutton.billing.Purchase;
import com.pelrovik.smartcursor1.R;

/**
 * The activity listens to its own shared preferences only between onResume and onPause, so live
 * switch changes made while it is paused never reach onSharedPreferenceChanged; onResume re-reads
 * the value instead.
 */
public class MainActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Shows a toast if the service has not reported as ready within about 100 ms
     */
    private Runnable pendingToastRunnable;

    /**
     * For managing setup, i.e. Welcome Screen, stage will be
     * 1 = The User hasn't setup yet
     * 2 = Onboarding stage 2
     * 3 = Onboarding stage 3
     * 4 = Onboarding stage 4
     * 5 = Onboarding stage 5
     * 0 = Setup is done
     */
    private int stage = 0;

    /**
     * Set in onCreate from the system's list of enabled accessibility services, set to true by a
     * "ready" broadcast, and set to false by the disable dialog; the last two also copy it into
     * "pref_running".
     */
    private boolean serviceRunning = false;
    /**
     * Whether the "premium" SKU is owned, from either the inventory query or a successful
     * purchase; each change is also written under "paid".
     */
    private boolean premium = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, and the two calls must stay paired.
     */
    private MessageReceiver messageReceiver;

    private SharedPreferences prefs;
    /**
     * Replaced with a fresh prefs.edit() before each write and applied right away, so no edits are
     * held over from one callback to the next.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Tied to the looper of the thread that builds the activity, so pendingToastRunnable runs
     * there and MessageReceiver can remove it before it fires.
     */
    private Handler handler = new Handler();

    /**
     * The five welcome pages are added full screen over the preference list in onCreate; each step
     * hides the current page and shows the next one.
     */
    private View welcomeView;
    private View welcome2View;
    private View welcome3View;
    private View welcome4View;
    private View welcome5View;



    // Event Listeners
    //---------------------------------------------------------------------------------------------------------------

    /**
     * Updates the live switch's icon and title and tells the service to refresh
     *
     * @param sharedPreferences
     * @param key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only the live switch needs a reaction here; every other key is ignored.
        if (key.equals("pref_live"))
        {
            SwitchPreference pref = (SwitchPreference) findPreference(key);

            // An unchecked switch gets the on icon and the pref_live_on title, a checked one gets
            // the off pair; onResume uses the same mapping, so the two places must change
            // together.
            if(!pref.isChecked())
            {
                pref.setIcon(R.drawable.on);
                pref.setTitle(R.string.pref_live_on);
            }
            else {
                pref.setIcon(R.drawable.off);
                pref.setTitle(R.string.pref_live_off);
            }

            // Tells the service to re-read the live setting; setPackage limits delivery to
            // receivers inside this app.
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.setPackage(getPackageName());
            intent.putExtra("command", "refresh_live");
            sendBroadcast(intent);
        }
    }


    // Inner classes
    //---------------------------------------------------------------------------------------------------------------

    class MessageReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts from the service on the ACT_ filter action, which differs from the
         * ACC_ action this activity sends on. "ready" moves the welcome flow forward, and
         * "launch_purchase" starts billing. A broadcast without a "message" extra is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // The stage is not checked here, so a "ready" that arrives at any point shows the next
            // page. With overlay permission already granted, page two jumps to page five (stage
            // 5); without it, page three opens (stage 3).
            if("ready".equals(intent.getStringExtra("message"))) {
                serviceRunning = true;

                prefsEditor = prefs.edit();
                prefsEditor.putBoolean("pref_running",serviceRunning);
                prefsEditor.apply();

                // Cancels the delayed not-running toast that onResume scheduled, because the
                // service has now answered.
                handler.removeCallbacks(pendingToastRunnable);

                if (Settings.canDrawOverlays(getApplicationContext()))
                {
                    welcome2View.setVisibility(View.INVISIBLE);
                    welcome5View.setVisibility(View.VISIBLE);
                    stage = 5;
                }
                else
                {
                    welcome2View.setVisibility(View.INVISIBLE);
                    welcome3View.setVisibility(View.VISIBLE);
                    stage = 3;
                }
            } else if ("launch_purchase".equals(intent.getStringExtra("message"))) {
                // Lets the service start the same purchase flow as the upgrade preference.
                launchPurchaseFlow();
            }
        }
    }


    // In App billing
    //---------------------------------------------------------------------------------------------------------------
    IabHelper iabHelper;
    /**
     * Built in onCreate by joining the five parts in order (part 1 first) and handed to the
     * IabHelper constructor.
     */
    String licenseKey;
    String keyPart1 = "YOUR_LICENSE_KEY_PART_1";
    String keyPart2 = "YOUR_LICENSE_KEY_PART_2";
    String keyPart3 = "YOUR_LICENSE_KEY_PART_3";
    String keyPart4 = "YOUR_LICENSE_KEY_PART_4";
    String keyPart5 = "YOUR_LICENSE_KEY_PART_5";

    /**
     * Records whether the premium upgrade is owned
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // onDestroy sets the helper to null, so a query that finishes after the activity is
            // gone is dropped.
            if (iabHelper == null) return;

            // A failed query changes nothing, so the stored "paid" value and the upgrade button
            // stay as they were.
            if (result.isFailure()) {
                return;
            }

            // A null purchase means the SKU is not owned. The result overwrites any earlier "paid"
            // value, so a stored true can become false.
            Purchase premiumPurchase = inventory.getPurchase("premium");
            premium = (premiumPurchase != null);

            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("paid", premium);
            prefsEditor.apply();

            // The upgrade entry stays clickable only while premium is not owned.
            Preference upgradeButton = findPreference("pref_upgrade");
            upgradeButton.setEnabled(!premium);
        }
    };

    /**
     * Shows the result of the premium purchase
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Ignored once onDestroy has disposed of the helper and set it to null.
            if (iabHelper == null) return;

            // Any failure shows only the failure dialog and leaves premium and "paid" unchanged.
            if (result.isFailure()) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                alertDialog.setTitle(R.string.upgrade_popup_title);
                alertDialog.setCancelable(true);
                alertDialog.setMessage(R.string.upgrade_failed_popup_text);

                alertDialog.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });


                // create alert dialog
                AlertDialog createdDialog = alertDialog.create();

                createdDialog.show();
                return;
            }

            // Only the "premium" SKU is handled; a success for any other SKU ends here with no
            // dialog.
            if (purchase.getSku().equals("premium")) {
                premium = true;

                prefsEditor = prefs.edit();
                prefsEditor.putBoolean("paid", premium);
                prefsEditor.apply();

                Preference upgradeButton = findPreference("pref_upgrade");
                upgradeButton.setEnabled(!premium);

                // Show success pop up
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                alertDialog.setTitle(R.string.upgrade_popup_title);
                alertDialog.setCancelable(true);
                alertDialog.setMessage(R.string.upgrade_success_popup_text);

                alertDialog.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });


                // create alert dialog
                AlertDialog createdDialog = alertDialog.create();

                createdDialog.show();
            }
        }
    };

    /**
     * Launch Purchase Request
     */
    private void launchPurchaseFlow() {
        try {
            // If the helper is null, or either call throws IabException, the empty catches below
            // end the request without any message to the user.
            if (iabHelper != null) iabHelper.checkSetupDone();

            // Request code 1 marks this purchase, and onActivityResult passes its result back to
            // the helper.
            iabHelper.launchPurchaseFlow(this, "premium", 1, purchaseListener, "");
        } catch (IabHelper.IabException e) {
        } catch (NullPointerException e) {
        }
    }

    // Activity lifecycle
    //---------------------------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("MotionScroll", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // The billing helper sees each result first. The superclass gets only results the helper
        // does not claim, or every result once the helper is null.
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("MotionScroll", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches registerReceiver in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(messageReceiver);

        if (iabHelper != null) iabHelper.dispose();
        // Setting the helper to null is what makes the billing listeners ignore callbacks that
        // arrive later.
        iabHelper = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume, so no change events are delivered while the
        // activity is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Initialize live switch toggle
        boolean liveState = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_live", false);
        // Reads the stored live value, which the quick settings tile may have changed while the
        // activity was away, then applies the same icon and title mapping as
        // onSharedPreferenceChanged.
        SwitchPreference pref = (SwitchPreference) findPreference("pref_live");
        pref.setChecked(liveState);

        if(!pref.isChecked())
        {
            pref.setIcon(R.drawable.on);
            pref.setTitle(R.string.pref_live_on);
        }
        else {
            pref.setIcon(R.drawable.off);
            pref.setTitle(R.string.pref_live_off);
        }

        // Ask the service to report its state and warn if it does not answer
        if(stage == 2 && !serviceRunning)
        {
            // If there's no response from the accessibility service under ~100ms, show toast
            Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            intent.setPackage(getPackageName());
            intent.putExtra("command", "report");
            // Runs only when the user is on page two and the service is not yet known to be
            // running, which is the case after coming back from the accessibility settings. A
            // "ready" reply handled by MessageReceiver cancels the toast below.
            sendBroadcast(intent);

            pendingToastRunnable =  new Runnable() {
                @Override
                public void run() {
                    // Checked again when the runnable fires, so a flag that was set late still
                    // prevents the toast.
                    if (!serviceRunning) {
                        Toast.makeText(getApplicationContext(), R.string.toast_service_not_running2, Toast.LENGTH_LONG).show();
                    }
                }
            };

            // Each resume at stage 2 puts a new runnable in the field, so only the latest one can
            // be cancelled by MessageReceiver.
            handler.postDelayed(pendingToastRunnable, 100);
        }

        // Stage 4 is set after the user opens the overlay permission screen. If permission was
        // granted, the service is told to show its overlay and page five opens; if not, page four
        // stays up and a toast explains.
        if(stage == 4)
        {
            if (Settings.canDrawOverlays(this))
            {

                Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
                intent.setPackage(getPackageName());
                intent.putExtra("command", "show_overlay");
                sendBroadcast(intent);
                welcome4View.setVisibility(View.INVISIBLE);
                welcome5View.setVisibility(View.VISIBLE);
                stage = 5;
            }
            else
                Toast.makeText(getApplicationContext(), R.string.toast_overlay_not_granted, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Ensure invisible dividers
        getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
        getListView().setDividerHeight(0);

        Intent intent = getIntent();
        boolean popup = false;

        if( intent != null)
            popup = intent.getBooleanExtra("popup", false);

        // readAgain false fills the main screen's defaults only on first use, while the other
        // files pass true and are re-read on every create; setDefaultValues never overwrites keys
        // that already hold a value.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        PreferenceManager.setDefaultValues(this, R.xml.activity_zones, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_cursor, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_target, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_tracker, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_blocklist, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_behavior, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_context_actions, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_quick_actions, true);

        // Check whether the accessibility service is enabled
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String enabledServices =
                Settings.Secure.getString(this.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        // The secure setting lists enabled services as package/class names. For package p the
        // check looks for p, a slash, and AccService's fully qualified name, and a null setting
        // counts as not enabled.
        serviceRunning = enabledServices != null && enabledServices.contains(getPackageName() + "/" + AccService.class.getName());

        prefsEditor = prefs.edit();
        // Forces this setting on at every create, replacing any stored value.
        prefsEditor.putBoolean("pref_free_snap_to_click", true);
        prefsEditor.apply();


        Preference instructionsButton = findPreference("pref_instructions");
        instructionsButton
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(MainActivity.this, InstructionsActivity.class);
                        startActivity(intent);
                        // Returning false lets the default click handling go on after the new
                        // activity is started.
                        return false;
                    }
                });


        Preference infoButton = findPreference("pref_info");
        infoButton
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        // The info and lock entries both open SettingsActivity and differ only in
                        // the "menu" extra they pass.
                        intent.putExtra("menu",7);
                        startActivity(intent);
                        return false;
                    }
                });

        Preference lockButton = findPreference("pref_lock");
        lockButton
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {


                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        intent.putExtra("menu",8);
                        startActivity(intent);
                        return false;
                    }
                });

        Preference upgradeButton = findPreference("pref_upgrade");
        upgradeButton
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {

                        launchPurchaseFlow();

                        return false;
                    }
                });

        Preference settingsButton = findPreference("pref_settings");
        settingsButton
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(MainActivity.this, SettingsMainActivity.class);
                        startActivity(intent);
                        return false;
                    }
                });

        Preference aboutButton = findPreference("pref_about");
        aboutButton
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                        startActivity(intent);
                        return false;
                    }
                });



        Preference disableButton = findPreference("pref_disable");
        disableButton
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                        alertDialog.setTitle(R.string.disable_popup_title);
                        alertDialog.setCancelable(true);

                        alertDialog.setMessage(R.string.disable_popup_text);


                        alertDialog.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Confirming tells the service to disable itself, records it as
                                // not running, hides the action bar, and restarts the welcome flow
                                // at page one (stage 1) with the list scrolled to the top.
                                Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
                                intent.setPackage(getPackageName());
                                intent.putExtra("command", "disable");
                                sendBroadcast(intent);

                                serviceRunning = false;

                                prefsEditor = prefs.edit();
                                prefsEditor.putBoolean("pref_running",serviceRunning);
                                prefsEditor.apply();

                                welcomeView.setVisibility(View.VISIBLE);
                                getActionBar().hide();
                                stage = 1;

                                getListView().setSelection(0);
                            }
                        });
                        alertDialog.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });


                        // create alert dialog
                        AlertDialog createdDialog = alertDialog.create();

                        createdDialog.show();
                        return false;
                    }
                });


        // Listens on the ACT_ action that the service sends on. From TIRAMISU onward the flag
        // overload is used, and RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        messageReceiver = new MessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelrovik.smartcursor.ACT_LISTENER_SERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, intentFilter);
        }

        licenseKey = keyPart1 + keyPart2 + keyPart3 + keyPart4 + keyPart5;

        iabHelper = new IabHelper(this, licenseKey);

        // Setup runs asynchronously. The inventory query starts only after setup succeeds, and
        // only if the helper has not been disposed of in the meantime.
        iabHelper
                .startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) return;
                        if (iabHelper == null) return;

                        try {
                            // An IabException here is ignored, leaving premium and the stored
                            // "paid" value unchanged.
                            iabHelper.queryInventoryAsync(inventoryListener);
                        } catch (IabHelper.IabException e) {
                        }
                    }
                });

        // Every welcome page fills the window and is stacked over the preference list in the order
        // it is inflated.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        welcomeView = getLayoutInflater().inflate(R.layout.activity_welcome, null);
        addContentView(welcomeView, params);

        if (Settings.canDrawOverlays(this))
        {
            // Looked up through the activity, whose content now includes page one; when overlay
            // permission is already granted, page one shows alternate text.
            TextView text = findViewById(R.id.text);
            text.setText(R.string.welcome_text1a);

        }

        welcomeView.setVisibility(View.INVISIBLE);

        welcome2View = getLayoutInflater().inflate(R.layout.activity_welcome2, null);
        addContentView(welcome2View, params);

        // A vendor-specific action for accessibility settings. When an activity can handle it,
        // page two shows alternate text, and button2 below uses the same test to choose which
        // settings screen to open.
        Intent samsungIntent = new Intent("com.samsung.accessibility.installed_service");
        if (samsungIntent.resolveActivity(getPackageManager()) != null) {

            TextView text = findViewById(R.id.text2);
            text.setText(R.string.welcome_text2a);
        }

        welcome2View.setVisibility(View.INVISIBLE);

        welcome3View = getLayoutInflater().inflate(R.layout.activity_welcome3, null);
        addContentView(welcome3View, params);

        welcome3View.setVisibility(View.INVISIBLE);


        welcome4View = getLayoutInflater().inflate(R.layout.activity_welcome4, null);
        addContentView(welcome4View, params);

        // Page four shows alternate text only on Android 10 (Q).
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
            ((TextView) findViewById(R.id.text4)).setText(R.string.welcome_text4a);

        welcome4View.setVisibility(View.INVISIBLE);

        welcome5View = getLayoutInflater().inflate(R.layout.activity_welcome5, null);
        addContentView(welcome5View, params);
        welcome5View.setVisibility(View.INVISIBLE);

        // Activating button listeners
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves from page one to page two (stage 2), so the next onResume asks the service
                // to report.
                welcomeView.setVisibility(View.INVISIBLE);
                welcome2View.setVisibility(View.VISIBLE);
                stage = 2;
            }
        });


        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the vendor action first and passes this service's component name in the
                // fragment-argument extras, both directly and inside a bundle; if nothing can
                // handle it, the standard accessibility settings screen opens instead.
                Intent intent = new Intent("com.samsung.accessibility.installed_service");
                // If finds no supported package activities, use standard Activity intent
                if (intent.resolveActivity(getPackageManager()) == null) {
                    intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                }
                else {
                    Bundle bundle = new Bundle();
                    final String showArgs = getPackageName() + "/" + AccService.class.getName();
                    bundle.putString(":settings:fragment_args_key",showArgs);
                    intent.putExtra(":settings:fragment_args_key",showArgs);
                    intent.putExtra(":settings:show_fragment_args", bundle);
                }
                // The stage stays 2, so coming back from settings triggers the report check in
                // onResume.
                startActivity(intent);
            }
        });



        findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves from page three to page four (stage 4) without leaving the app; the
                // overlay check in onResume runs only on the next resume.
                welcome3View.setVisibility(View.INVISIBLE);
                welcome4View.setVisibility(View.VISIBLE);
                stage = 4;
            }
        });


        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the overlay permission screen for this package; stage 4 makes onResume
                // check whether it was granted on return.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:"+ getPackageName()));
                startActivity(intent);
                stage = 4;
            }
        });

        findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the flow and shows the action bar again; stage 0 turns off both checks in
                // onResume.
                welcome5View.setVisibility(View.INVISIBLE);
                getActionBar().show();
                stage = 0;
            }
        });

        // No enabled service starts the full welcome flow. With the service enabled but overlay
        // permission missing, the flow starts on the overlay page, at stage 3 until the user opens
        // the permission screen. When both are present, the flow is skipped.
        if(!serviceRunning)
        {
            welcomeView.setVisibility(View.VISIBLE);
            getActionBar().hide();
            stage = 1;
        }
        else
        {
            if(!Settings.canDrawOverlays(this))
            {
                welcome4View.setVisibility(View.VISIBLE);
                getActionBar().hide();
                stage = 3;
            }
        }
    }
}
