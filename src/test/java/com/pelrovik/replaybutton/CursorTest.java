/*
 * Drives the on-screen cursor by feeding touch events into the right edge zone and the tracker
 * overlay. It then checks which overlay windows show, where they sit, and which gestures or global
 * actions the service dispatched. startLive fills the shared fields and must run first in every
 * test, because all the touch coordinates are based on the zone window's position. appShows puts a
 * fake node tree behind the active window so that the snapping of the target onto clickable views
 * can be checked.
 */
package com.pelrovik.replaybutton;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.pelrovik.replaybutton.ServiceHarness.click;
import static com.pelrovik.replaybutton.ServiceHarness.inner;
import static com.pelrovik.replaybutton.ServiceHarness.open;
import static com.pelrovik.replaybutton.ServiceHarness.showing;
import static com.pelrovik.replaybutton.ServiceHarness.touch;
import static com.pelrovik.replaybutton.ServiceHarness.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelrovik.replaybutton.billing.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CursorTest {

    private AccService service;
    private View rightZone;
    private int zoneX, zoneY;

    private void startLive() {
        service = ServiceHarness.start();
        ServiceHarness.goLive(service);
        rightZone = inner(service, "rightEdgeLayout");
        WindowManager.LayoutParams zone = window(service, "rightEdgeLayout");
        // The touch point lies 4 px right of and 30 px below the zone window's top-left corner, so
        // it falls inside the zone.
        zoneX = zone.x + 4;
        zoneY = zone.y + 30;
    }

    @After
    public void unpaid() {
        IabHelper.setOwnedSku(null);
    }

    /** A swipe in from the right zone that ends with the finger lifted at the given offset. */
    private void swipeIn(int dx, int dy) {
        touch(rightZone, ACTION_DOWN, zoneX, zoneY);
        touch(rightZone, ACTION_MOVE, zoneX - 40, zoneY);
        touch(rightZone, ACTION_MOVE, zoneX + dx, zoneY + dy);
        touch(rightZone, ACTION_UP, zoneX + dx, zoneY + dy);
    }

    /**
     * The main looper is advanced by holdMillis between down and up, so the hold time decides
     * whether the tracker sees a tap or a long press.
     */
    private void tapTracker(long holdMillis) {
        View tracker = ServiceHarness.field(service, "trackerLayout");
        WindowManager.LayoutParams at = window(service, "trackerLayout");
        touch(tracker, ACTION_DOWN, at.x + 10, at.y + 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        touch(tracker, ACTION_UP, at.x + 10, at.y + 10);
    }

    /**
     * Fails unless exactly one gesture was dispatched, then returns that gesture's first stroke.
     */
    private GestureDescription.StrokeDescription onlyStroke() {
        List<?> gestures = shadowOf(service).getGesturesDispatched();
        assertEquals(1, gestures.size());
        return shadowOf(service).getGesturesDispatched().get(0).description().getStroke(0);
    }

    /**
     * The float bounds are cut toward zero by the int casts. A single-point tap path gives a
     * zero-size rect such as (x, y, x, y).
     */
    private static Rect bounds(GestureDescription.StrokeDescription stroke) {
        RectF at = new RectF();
        stroke.getPath().computeBounds(at, true);
        return new Rect((int) at.left, (int) at.top, (int) at.right, (int) at.bottom);
    }

    /**
     * The cursor centre is the window's x plus half of cursorSize, using integer division; the Y
     * version works the same way.
     */
    private int cursorCentreX() {
        return window(service, "cursorLayout").x + ServiceHarness.<Integer>field(service, "cursorSize") / 2;
    }

    private int cursorCentreY() {
        return window(service, "cursorLayout").y + ServiceHarness.<Integer>field(service, "cursorSize") / 2;
    }

    private static AccessibilityNodeInfo node(int left, int top, int right, int bottom, boolean clickable) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setBoundsInScreen(new Rect(left, top, right, bottom));
        node.setClickable(clickable);
        node.setVisibleToUser(true);
        return node;
    }

    /** An app window whose root holds the given nodes. */
    private void appShows(AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo root = node(0, 0, 320, 470, false);
        root.setPackageName("com.example.app");
        for (AccessibilityNodeInfo child : children) shadowOf(root).addChild(child);
        shadowOf(service).setRootInActiveWindow(root);
    }

    @Test
    public void swipeInShowsTrackerAndCursorThatFollowTheFinger() {
        startLive();
        touch(rightZone, ACTION_DOWN, zoneX, zoneY);
        touch(rightZone, ACTION_MOVE, zoneX - 40, zoneY);
        assertTrue(showing(service, "trackerLayout"));
        assertTrue(showing(service, "cursorLayout"));
        int x = window(service, "cursorLayout").x;
        int y = window(service, "cursorLayout").y;

        // Moving the finger further left and up moves the cursor window left and up as well.
        touch(rightZone, ACTION_MOVE, zoneX - 80, zoneY - 40);
        assertTrue(window(service, "cursorLayout").x < x);
        assertTrue(window(service, "cursorLayout").y < y);
    }

    @Test
    public void tapOnTrackerTapsAtTheCursor() {
        startLive();
        swipeIn(-60, -20);
        int x = cursorCentreX(), y = cursorCentreY();

        tapTracker(0);

        // A plain tap is a 20 ms stroke at the cursor centre, and the cursor stays shown
        // afterwards.
        GestureDescription.StrokeDescription tap = onlyStroke();
        assertEquals(20, tap.getDuration());
        assertEquals(new Rect(x, y, x, y), bounds(tap));
        assertTrue(showing(service, "cursorLayout"));
    }

    @Test
    public void cursorSnapsATargetOntoAClickableViewAndTapsInIt() {
        startLive();
        // A clickable node across the full width from y 100 to 300, where the swipe ends.
        AccessibilityNodeInfo button = node(0, 100, 320, 300, true);
        appShows(button);

        touch(rightZone, ACTION_DOWN, zoneX, zoneY);
        touch(rightZone, ACTION_MOVE, zoneX - 40, zoneY);
        touch(rightZone, ACTION_MOVE, zoneX - 60, zoneY + 40);
        touch(rightZone, ACTION_UP, zoneX - 60, zoneY + 40);

        // The target window is placed at the node's top-left corner, (0, 100).
        assertTrue(showing(service, "targetLayout"));
        assertEquals(0, window(service, "targetLayout").x);
        assertEquals(100, window(service, "targetLayout").y);

        tapTracker(0);
        Rect tap = bounds(onlyStroke());
        // The tap lands inside the node's bounds rather than being required at the cursor, and the
        // target is gone after the tap.
        assertTrue(new Rect(0, 100, 320, 300).contains(tap.left, tap.top));
        assertFalse(showing(service, "targetLayout"));
    }

    @Test
    public void noTargetForViewsThatAreNotClickableOrCoverHalfTheScreen() {
        startLive();
        // The first node is not clickable. The second is clickable but runs from 0 to 300 of the
        // 470 px height, more than the 235 px half, so neither gets a target.
        appShows(node(0, 100, 320, 300, false), node(0, 0, 320, 300, true));

        swipeIn(-60, 40);

        assertFalse(showing(service, "targetLayout"));
    }

    @Test
    public void longPressModeDispatchesALongPress() {
        IabHelper.setOwnedSku("premium");
        startLive();
        // Long-press mode is switched on with premium owned, on the settings screen opened with
        // index 4.
        click(open(SettingsActivity.class, 4), "pref_longpress_mode");
        swipeIn(-60, -20);

        tapTracker(ViewConfiguration.getLongPressTimeout() + 50);

        // Holding 50 ms past the long-press timeout yields a stroke lasting 1.5 times that
        // timeout, cut to an int.
        assertEquals((int) (ViewConfiguration.getLongPressTimeout() * 1.5), onlyStroke().getDuration());
    }

    @Test
    public void swipingTheTrackerOffTheScreenHidesTheCursor() {
        startLive();
        touch(rightZone, ACTION_DOWN, zoneX, zoneY);
        touch(rightZone, ACTION_MOVE, zoneX - 60, zoneY - 20);
        // Dragging to x 319, the last pixel column of the 320 px screen, hides both the tracker
        // and the cursor while the finger is still down.
        touch(rightZone, ACTION_MOVE, 319, zoneY - 20);

        assertFalse(showing(service, "trackerLayout"));
        assertFalse(showing(service, "cursorLayout"));
    }

    @Test
    public void cursorHidesAfterItsTimeout() {
        startLive();
        swipeIn(-60, -20);
        // The tracker is still showing after 2500 ms but gone by 3500 ms, so the hide timeout
        // falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(showing(service, "trackerLayout"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertFalse(showing(service, "trackerLayout"));
        assertFalse(showing(service, "cursorLayout"));
    }

    @Test
    public void quickSwipeOutPerformsTheChosenAction() {
        IabHelper.setOwnedSku("premium");
        startLive();
        SettingsActivity quickActions = open(SettingsActivity.class, 6);
        // The edge action is switched on and its type set to "1"; a swipe out to x 319 followed by
        // a lift then performs GLOBAL_ACTION_HOME.
        click(quickActions, "pref_edge_action");
        ServiceHarness.choose(quickActions, "pref_edge_action_type", "1");

        touch(rightZone, ACTION_DOWN, zoneX, zoneY);
        touch(rightZone, ACTION_MOVE, zoneX - 60, zoneY - 20);
        touch(rightZone, ACTION_MOVE, 319, zoneY - 20);
        touch(rightZone, ACTION_UP, 319, zoneY - 20);

        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());
    }
}
