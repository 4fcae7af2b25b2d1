package com.pelrovik.replaybutton;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Starts AccService as the system does and plays the host's part that Robolectric lacks. */
final class ServiceHarness {

    static final String LAUNCHER = "com.example.launcher";

    /**
     * Each started service gets a new id, so an earlier connection left in the client's static
     * registry is never reused.
     */
    private static int nextConnectionId = 100;

    /**
     * Static, so it outlives a test; inFront checks its application before touching it.
     */
    private static ActivityController<?> front;

    /** Set when the service asks the system to turn it off. */
    static boolean disabledItself;

    private ServiceHarness() {
    }

    /** The user opens the app first: MainActivity writes the defaults and stores what billing says. */
    static MainActivity openApp() {
        return open(MainActivity.class, 0);
    }

    /** A device always has a home screen app, which the service and the app list look up. */
    static void installLauncher() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = LAUNCHER;
        home.activityInfo.name = LAUNCHER + ".Home";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    static AccService start() {
        return start(true);
    }

    /**
     * Overlay permission, the home app and the stored defaults must all exist before the service
     * connects.
     */
    static AccService start(boolean overlaysAllowed) {
        ShadowSettings.setCanDrawOverlays(overlaysAllowed);
        installLauncher();
        openApp();
        AccService service = Robolectric.setupService(AccService.class);
        // A one-element array lets the anonymous connection replace the info that the service
        // sets.
        final AccessibilityServiceInfo[] info = {new AccessibilityServiceInfo()};
        // The flag is static, so each start clears what an earlier service did.
        disabledItself = false;
        // Default answers every other call with empty values; only these three calls matter to the
        // service.
        IAccessibilityServiceConnection connection = new IAccessibilityServiceConnection.Default() {
            @Override
            public void disableSelf() {
                disabledItself = true;
            }

            @Override
            public AccessibilityServiceInfo getServiceInfo() {
                return info[0];
            }

            @Override
            public void setServiceInfo(AccessibilityServiceInfo serviceInfo) {
                info[0] = serviceInfo;
            }
        };
        int id = nextConnectionId++;
        AccessibilityInteractionClient.addConnection(id, connection, false);
        // With this id, the service's calls go to the stub above. Robolectric binds no real
        // connection.
        ReflectionHelpers.setField(service, "mConnectionId", id);
        service.onServiceConnected();
        // Connection work the service posts to the main looper runs before the test goes on.
        idle();
        return service;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a command as the screens do and lets it arrive. */
    static void command(String command) {
        // commands() picks these up by the action's suffix and reads the "command" extra.
        app().sendBroadcast(new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE").putExtra("command", command));
        idle();
    }

    /** The broadcasts sent on an action, with their "message" extras. */
    static List<String> messages(String action) {
        List<String> messages = new ArrayList<>();
        // Every broadcast since the test began is kept, so results build up across steps.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) messages.add(intent.getStringExtra("message"));
        }
        return messages;
    }

    /** Turns live mode on as the main screen's switch and the tile do. */
    static void goLive(AccService service) {
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("pref_live", true).commit();
        command("refresh_live");
    }

    /** Where an overlay window stands on the screen. */
    static WindowManager.LayoutParams window(AccService service, String layoutField) {
        // layoutField is the name of a private AccService field holding the window's root view.
        View layout = ReflectionHelpers.getField(service, layoutField);
        return (WindowManager.LayoutParams) layout.getLayoutParams();
    }

    /** The touchable view of an overlay window. */
    static View inner(AccService service, String layoutField) {
        return ((ViewGroup) ReflectionHelpers.getField(service, layoutField)).getChildAt(0);
    }

    /** Opens a settings screen as its caller does, with the "menu" extra when it has one. */
    static <T extends Activity> T open(Class<T> screen, int menu) {
        return inFront(Robolectric.buildActivity(screen, new Intent(app(), screen).putExtra("menu", menu))).get();
    }

    /** Starts a screen in front of the one that was there, which the system pauses. */
    static <T extends Activity> ActivityController<T> inFront(ActivityController<T> controller) {
        // A controller left by an earlier test belongs to another application and is skipped. A
        // finishing screen is left alone too.
        if (front != null && front.get().getApplication() == app() && !front.get().isFinishing()) {
            front.pause().stop();
        }
        front = controller;
        return controller.setup();
    }

    /** A tap on a preference's row. */
    static void click(PreferenceActivity screen, String key) {
        // Passing the preference screen makes this count as a tap on the row. The idle runs what
        // the listeners post.
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        idle();
    }

    /** Picking an entry in a list preference's dialog. */
    static void choose(PreferenceActivity screen, String key, String value) {
        ((ListPreference) screen.findPreference(key)).setValue(value);
        idle();
    }

    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static String lastCommand() {
        List<String> sent = commands();
        // With no command sent yet, get(-1) throws IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    /** The commands the screens have sent to the service, in order. */
    static List<String> commands() {
        List<String> commands = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (intent.getAction().endsWith(".ACC_LISTENER_SERVICE")) commands.add(intent.getStringExtra("command"));
        }
        return commands;
    }

    /** A swipe in from the right zone, held: the tracker and the cursor show. */
    static void swipeInAndHold(AccService service) {
        View zone = inner(service, "rightEdgeLayout");
        WindowManager.LayoutParams at = window(service, "rightEdgeLayout");
        // Down at (x+4, y+30), then a move to x-40 on the same row: a 44 px drag inward from the
        // right zone.
        touch(zone, MotionEvent.ACTION_DOWN, at.x + 4, at.y + 30);
        touch(zone, MotionEvent.ACTION_MOVE, at.x - 40, at.y + 30);
    }

    /** Whether an overlay window is on the screen and visible. */
    static boolean showing(AccService service, String layoutField) {
        View layout = ReflectionHelpers.getField(service, layoutField);
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // A null field counts as not showing. The view must be attached to the window manager and
        // also VISIBLE.
        return layout != null && windows.getViews().contains(layout) && layout.getVisibility() == View.VISIBLE;
    }

    /** A change of the active window to an app's, as the system reports it. */
    static void windowChangesTo(AccService service, String packageName) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        // The service reads the package from the active window's root, so the root is set before
        // the event.
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
    }

    static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // dispatchTouchEvent has returned by now, so the event can go back to the pool.
        event.recycle();
    }
}
