/*
 * Runs as an accessibility service that puts a one-handed cursor on screen through overlay
 * windows. A swipe that starts on a thin left, right or bottom edge strip shows a draggable
 * tracker bubble and a cursor. The cursor's position is the bubble's position inside a small
 * tracker area, scaled up to a larger span of the screen. While the cursor moves, it snaps to
 * clickable or scrollable regions read from the active window's accessibility node tree; an
 * optional target frame outlines the chosen region, and arrow cursors mark scroll and notification
 * regions. Lifting a tap on the bubble makes dispatchGesture send a tap, long press, horizontal
 * swipe, drag or global action at the cursor or target. onServiceConnected must run first to set
 * screen size, preferences, bitmaps and hidden windows; broadcast commands and window-change
 * events then reload settings and show or hide the overlays, with all timers on one Handler.
 */
package com.pelrovik.replaybutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Overlay touch listeners, broadcast receivers, accessibility callbacks and Handler runnables all
 * read and write the same fields without synchronization. The Handler built in the constructor
 * posts to the thread that created the service, which for an Android service is the main thread.
 */
public class AccService extends AccessibilityService {

    /**
     * screenWidth and screenHeight come from getRealMetrics, so they include the system bars.
     * fullHeight comes from getMetrics and is used only as the bottom of the left sidebar strip.
     * The orientation handlers rewrite the first two and then call loadPreferences, because nearly
     * every derived size is computed from them.
     */
    private int screenWidth, screenHeight, fullHeight;

    /**
     * Fetched again by every create method. All overlay windows are added to and removed from this
     * one manager.
     */
    private WindowManager windowManager;

    /**
     * Each LayoutParams object is passed to addView and also kept, so the window can be moved
     * later with updateViewLayout. Every window uses top-left gravity, so x and y are absolute
     * screen offsets. areaLayoutParams and edgeLayoutParams are each reassigned by both the right
     * and the left create method, so they hold only the params of whichever window was created
     * last.
     */
    private WindowManager.LayoutParams cursorLayoutParams;
    private WindowManager.LayoutParams targetLayoutParams;
    private WindowManager.LayoutParams areaLayoutParams;
    private WindowManager.LayoutParams trackerLayoutParams;
    private WindowManager.LayoutParams edgeLayoutParams;

    /**
     * Each overlay view sits alone in a wrapper layout, and that wrapper is the window. Visibility
     * is toggled on the wrapper. A null view field means the window does not exist, and the
     * matching create method may then build it.
     */
    private LinearLayout rightEdgeLayout, leftEdgeLayout;
    private LinearLayout trackerLayout;
    private LinearLayout targetLayout;
    private LinearLayout rightAreaLayout, leftAreaLayout;
    private RelativeLayout cursorLayout;

    /**
     * The touchable windows (edge strips and tracker) use OverlayImageView, which registers
     * gesture exclusion each time it is laid out. The cursor, target and area views are plain
     * images in windows that do not take touches.
     */
    private OverlayImageView rightEdgeView;
    private OverlayImageView leftEdgeView;
    private OverlayImageView trackerView;
    private ImageView cursorView;
    private ImageView cursorPressView;
    private ImageView targetView;
    private ImageView rightAreaView;
    private ImageView leftAreaView;

    /**
     * buildBitmaps draws all of these from cursorSize, trackerWidth and the colour strings. The
     * cursor window switches among them to show its plain, pressed, arrow and press-ring states.
     */
    private Bitmap trackerBitmap;
    private Bitmap cursorBitmap;
    private Bitmap leftArrowBitmap;
    private Bitmap rightArrowBitmap;
    private Bitmap downArrowBitmap;
    private Bitmap pressedBitmap;
    private Bitmap leftPressBitmap;
    private Bitmap rightPressBitmap;
    private Bitmap downPressBitmap;
    private Bitmap pressBitmap;
    private Bitmap clickBitmap;

    /**
     * Holds one SlotSettings for each stored slot index from 0 to num_apps - 1. They are loaded at
     * connect time, and the refresh_app_setting command replaces them one at a time.
     */
    private int appCount;
    private ArrayList<SlotSettings> appSettings;

    /**
     * Distance in pixels an edge touch must travel across the strip before the cursor appears. It
     * is screenWidth / 50, so 21 px on a screen 1080 px wide.
     */
    private int gestureThreshold;
    /**
     * Auto-hide delay after the finger lifts. Preferences set it from 1000 to 5000 ms in steps of
     * 500 ms.
     */
    private int idleDelayMs;
    /**
     * The cursor ring width is the cursor diameter divided by cursorStrokeDiv. The target frame
     * width is the shorter screen side divided by targetFrameDiv, and a value of 0 means no frame
     * is drawn.
     */
    private int cursorStrokeDiv;
    private int targetFrameDiv;
    /**
     * An earlier cursor centre that findSnapRect uses as the origin of the movement direction. The
     * distance loops overwrite it while scanning the trail. The tracker listener saves it on
     * ACTION_DOWN and restores it after acting on a tap.
     */
    private int prevX, prevY;
    private int touchSlop;
    /**
     * Half the screen area in square pixels. Clickable nodes whose area reaches this value are not
     * collected as snap regions.
     */
    private int maxClickableArea;
    /**
     * 0 lets every package show the edges. 1 hides them for blacklisted packages. 2 shows them
     * only for whitelisted packages and for this app.
     */
    private int filterMode;
    /**
     * loadPreferences derives this geometry. The edge strips sit at rightEdgeX or leftEdgeX with
     * their top at edgeY. The tracker area, from which the bubble position is scaled, has its top
     * at areaY, which equals edgeY.
     */
    private int rightEdgeX, leftEdgeX, edgeY, edgeThickness;
    private int areaHeight, areaWidth, rightAreaX, leftAreaX, areaY;
    private int cursorSize;
    /**
     * Terms of the cursor mapping. The bubble's position inside the area is scaled to a range of
     * cursorSpanX by cursorSpanY pixels. It is then shifted by leftCursorOffset horizontally and
     * by cursorOffsetY vertically.
     */
    private int leftCursorOffset, cursorOffsetY, cursorSpanX, cursorSpanY;
    private int statusBarHeight;
    private int bottomMargin;
    private int baseWidth;
    /**
     * The landscape variants are read only when a window is first created. Drags and snaps update
     * the plain trackerX/trackerY, cursorX/cursorY and targetX/targetY fields.
     */
    private int trackerX, trackerY, trackerXLandscape, trackerYLandscape;
    private int trackerWidth;
    private int cursorX, cursorY, cursorXLandscape, cursorYLandscape;
    private int targetX, targetY, targetXLandscape, targetYLandscape;
    /**
     * The system long-press timeout. It delays the long-press runnable, and 1.5 times its value is
     * the length of a dispatched long-press stroke.
     */
    private int longPressTimeout;
    /**
     * Wall-clock time when the long-press runnable fired. ACTION_UP uses it to size the drag
     * stroke.
     */
    private long longPressStart;

    /**
     * Vibration lengths in milliseconds (50, 100 or 200), each paired with an on/off switch, one
     * pair per event kind.
     */
    private int longpressVibrateMs, enterVibrateMs, hideVibrateMs, contextVibrateMs, edgeVibrateMs;
    private boolean vibrateOnLongpress, vibrateOnEnter, vibrateOnHide, vibrateOnContext, vibrateOnEdge;

    /**
     * Hex pieces joined as "#" + alpha + colour, which gives the #AARRGGBB form that
     * Color.parseColor accepts. Colours are six hex digits and alphas are two.
     */
    private String cursorColor, cursorAlpha;
    private String targetColor, targetAlpha;
    private String trackerInnerColor, trackerOuterColor, trackerAlpha;

    private boolean bottomAligned;
    private boolean liveMode;
    private boolean landscape = false;
    /**
     * refreshTouchRegions sets these from the active package. collectClickableRects and the scroll
     * handling on release read them.
     */
    private boolean isPlayStore, isFacebook, isInstagram, isNetflix;
    private boolean topBar;
    private boolean bottomTrigger;
    private boolean sidebarTarget = false;
    private boolean edgeActionEnabled;
    private boolean fullAreaCursor;
    private boolean dragMode;
    private boolean longPressMode;
    private boolean showScroll;
    private boolean targetVisible;
    /**
     * When false, refreshTouchRegions and findSnapRect return at once and the cursor never snaps.
     */
    private boolean snapEnabled = true;
    private boolean useDistance;
    private boolean hideOnTimeout;
    private boolean hideKeyboard;
    private boolean landscapeEnabled;
    private boolean showTrackerArea;
    /**
     * Set by the show_zones, hide_zones, show_trigger and hide_trigger commands. An edge strip
     * reads zonesVisible for its colour only when the strip is created.
     */
    private boolean zonesVisible = false;
    private boolean triggerVisible = false;
    private boolean hideOnGesture;
    private boolean hideOnOutside;
    private boolean enterEffect = true;
    private boolean hideAnimated = true;
    /**
     * The width of the centre dot is the cursor diameter divided by dotSizeDiv.
     */
    private float dotSizeDiv = 4.0F;
    /**
     * The tracker area is the screen width or height divided by these scales. A scale of 2.0 makes
     * the area half the screen, so the cursor moves twice as far as the finger.
     */
    private float triggerScaleX = 1.5F;
    private float triggerScaleY = 1.5F;
    /**
     * Fraction of half the cursor size used as the half-width of the box that directional snapping
     * tests regions against.
     */
    private float snapForce = 0.667F;
    /**
     * Window after the cursor appears during which pushing it back off its edge hides it at once
     * and counts as an edge action.
     */
    private int edgeTimeoutMs = 500;

    /**
     * Holds the last snapped region. After its first assignment it is the same object as
     * resultRect, so every findSnapRect call rewrites its contents.
     */
    private Rect cursorRect = new Rect();
    /**
     * Shared scratch background. The edge create methods and findSnapRect each replace it with a
     * new drawable.
     */
    private GradientDrawable edgeDrawable = new GradientDrawable();
    /**
     * Runs every timer in the service: long press, idle re-snap, auto-hide, the just-triggered
     * window and the delayed pass-through tap.
     */
    private Handler handler = new Handler();
    /**
     * Each runnable field gets a new instance every time it is posted. removeCallbacks cancels
     * only the instance the field holds at that moment.
     */
    private Runnable cursorHideRunnable, longPressRunnable, idleRunnable, justTriggeredRunnable;
    private CommandReceiver commandReceiver;
    private BroadcastReceiver screenOffReceiver;
    /**
     * Scratch rect reused by several methods. OverlayImageView.onLayout points it at the exclusion
     * rect, so no method may assume it holds a rect of its own.
     */
    private Rect touchRect;
    /**
     * The single rect that findSnapRect returns. All zeros means no region was chosen.
     */
    private Rect resultRect;
    /**
     * A strip in the current app whose overlapping clickables are dropped or clipped. Each
     * refreshTouchRegions resets it to empty, and a width of 0 means no strip was found.
     */
    private Rect scrollRect;
    private TouchRegion selectedRegion;
    /**
     * Trail of cursor centres. In useDistance mode each move adds one, and each new touch clears
     * the list.
     */
    private ArrayList<Point> touchPoints;
    private Vibrator vibrator;
    /**
     * Built once in the constructor and passed with every one-shot vibration on API 26 and later.
     */
    private AudioAttributes audioAttributes;
    private VibrationEffect vibrationEffect;
    /**
     * Holds one rect, added in onServiceConnected and overwritten by every OverlayImageView
     * layout. onLayout reads index 0, so the rect must be added before any overlay is laid out.
     */
    private ArrayList<Rect> exclusionRects;
    /**
     * The edge that started the current cursor session, set from the half of the screen where the
     * edge touch went down. It picks the horizontal mapping and the direction that hides the
     * cursor.
     */
    private TriggerSide triggerSide;
    /**
     * Cursor mode chosen by findSnapRect. Arrows mark scrollable regions and the status bar strip,
     * and NONE marks a plain target. The tracker listener reads it to choose press images and the
     * action on release.
     */
    private ArrowType arrowType;
    private EdgeAction edgeActionType;

    /**
     * hideCursor clears trackerShowing at its start, before any fade ends, so touches and timers
     * stop at once. currentlyTracing is true from a dispatchGesture call with gestureCallback
     * until that callback fires, and it blocks outside-touch hiding in between. justTriggered
     * stays true for edgeTimeoutMs after the cursor appears. dragActive marks a long press made in
     * drag mode.
     */
    private boolean trackerShowing;
    private boolean overlaysShowing;
    private boolean targetShowing;
    private boolean justTriggered;
    private boolean leftTriggerEnabled;
    private boolean rightTriggerEnabled;
    private boolean dragActive;
    private boolean clickSuppressed;
    private boolean currentlyTracing;

    /**
     * The last active-window root fetched. Each scan fetches it again rather than keeping it
     * between calls.
     */
    private AccessibilityNodeInfo rootNode;
    /**
     * Every root scan rewrites currentPackage. homePackage and cameraPackage are resolved once at
     * connect time and switch off the status bar and sidebar pseudo-regions in those packages.
     */
    private String currentPackage, homePackage, cameraPackage;
    private ArrayList<String> blacklist;
    private ArrayList<String> whitelist;
    /**
     * Each refreshTouchRegions rebuilds clickableRegions in tree order, with every node before its
     * descendants. candidateRegions is findSnapRect's working list for a single call.
     */
    private ArrayList<TouchRegion> clickableRegions;
    private ArrayList<TouchRegion> candidateRegions;

    /**
     * buildBitmaps also uses gesturePath as scratch to draw arrow triangles. Each gesture builds a
     * new Path, so the two uses do not overlap.
     */
    private GestureDescription.Builder gestureBuilder;
    private AccessibilityService.GestureResultCallback gestureCallback;
    /**
     * Shows the edge overlays again once a pass-through tap finishes or is cancelled.
     */
    private AccessibilityService.GestureResultCallback overlayRestoreCallback;
    private Path gesturePath;
    private GestureDescription gesture;
    /**
     * Both edge views share this listener, so its per-touch fields serve whichever edge was
     * touched.
     */
    private View.OnTouchListener edgeTouchListener;

    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Scratch used by loadSlotSettings to turn the slot index and the current slot into parts of
     * preference keys.
     */
    private StringBuilder numberBuilder;
    private String slotIndexText, slotNumberText, slotSuffix;

    /**
     * Only allocates and sets flags. Screen size, preferences, bitmaps and windows are set up in
     * onServiceConnected, which must run before any overlay or timer is used.
     */
    public AccService() {
        touchRect = new Rect();
        resultRect = new Rect();
        touchPoints = new ArrayList<>();
        audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build();
        exclusionRects = new ArrayList<>();
        // With NONE as the starting mode, the first release acts as a plain tap and uses the plain
        // press images.
        arrowType = ArrowType.NONE;
        trackerShowing = false;
        overlaysShowing = false;
        targetShowing = false;
        justTriggered = false;
        // Both triggers count as enabled until loadPreferences reads the stored switches.
        leftTriggerEnabled = true;
        rightTriggerEnabled = true;
        dragActive = false;
        clickSuppressed = false;
        currentlyTracing = false;
        rightEdgeView = null;
        leftEdgeView = null;
        trackerView = null;
        cursorView = null;
        cursorPressView = null;
        targetView = null;
        rightAreaView = null;
        leftAreaView = null;
        clickableRegions = new ArrayList<>();
        candidateRegions = new ArrayList<>();
        numberBuilder = new StringBuilder(3);
    }

    // Horizontal distance to scroll so that the neighbouring child of the scrollable node under (ax, ay) comes into view.
    private int scrollDeltaAt(AccessibilityNodeInfo nodeInfo, int ax, int ay) {
        // The search is depth first over the tree, and the first non-zero delta wins. Any
        // exception, such as a null child, ends the search in this subtree with 0.
        try {
            if (nodeInfo.isScrollable()) {
                Rect nodeRect = new Rect();
                nodeInfo.getBoundsInScreen(nodeRect);
                // Only a scrollable node shorter than half the screen that contains the point
                // qualifies. This picks horizontal carousels and passes over full-page lists; on a
                // 2400 px tall screen the node must be under 1200 px tall.
                if (nodeRect.height() < (int) (screenHeight * 0.5) && nodeRect.contains(ax, ay)) {
                    // Finds the index of the child under the point. nodeRect is reused inside the
                    // loop, so afterwards it holds that child's bounds, and the tests below are
                    // about the child, not the scroll node.
                    int childHit = -1;
                    for (int i = 0; i < nodeInfo.getChildCount(); i++) {
                        AccessibilityNodeInfo childInfo = nodeInfo.getChild(i);
                        nodeRect = new Rect();
                        childInfo.getBoundsInScreen(nodeRect);
                        if (nodeRect.contains(ax, ay)) {
                            childHit = i;
                            break;
                        }
                    }
                    // Same left/right rule that findSnapRect uses to pick the arrow. A child on
                    // the right half that is at most 60% of the screen wide, or a wider child
                    // while the cursor centre is on the right half, scrolls toward the next child
                    // with a negative delta. Every other case scrolls toward the previous child
                    // with a positive delta.
                    if ((nodeRect.centerX() > screenWidth / 2 && nodeRect.width() <= (int) (screenWidth * 0.6)) ||
                            (nodeRect.width() > (int) (screenWidth * 0.6) && cursorX + cursorSize / 2 > screenWidth / 2)) {
                        // The delta is the distance between the left edges of the hit child and
                        // the next child. Example: hit child left 600 and next child left 900 give
                        // -300, a swipe 300 px to the left.
                        if (childHit != nodeInfo.getChildCount() - 1) {
                            Rect childRect = new Rect();
                            nodeInfo.getChild(childHit + 1).getBoundsInScreen(childRect);
                            return nodeRect.left - childRect.left;
                        } else {
                            // At the last child there is no next one. A full-width child scrolls a
                            // whole screen; otherwise the previous child's width is the step. If
                            // the hit child is less than half as wide as that one, and that one is
                            // at most half the screen, only the difference is scrolled: widths 200
                            // and 500 on a 1080 px screen give -300.
                            if (nodeRect.width() == screenWidth) return -screenWidth;
                            Rect childRect = new Rect();
                            nodeInfo.getChild(childHit - 1).getBoundsInScreen(childRect);
                            if (nodeRect.width() < childRect.width() / 2 && childRect.width() <= screenWidth / 2)
                                return nodeRect.width() - childRect.width();
                            else return -childRect.width();
                        }
                    } else {
                        // The delta is the distance between the right edges of the hit child and
                        // the previous child. A hit right of 400 and a previous right of 100 give
                        // 300, a swipe to the right.
                        if (childHit != 0) {
                            Rect childRect = new Rect();
                            nodeInfo.getChild(childHit - 1).getBoundsInScreen(childRect);
                            return nodeRect.right - childRect.right;
                        } else {
                            // Mirror of the last-child case for the first child. A full-width
                            // child scrolls +screenWidth; otherwise the result is the next child's
                            // width, or the width difference under the same narrow-child rule.
                            if (nodeRect.width() == screenWidth) return screenWidth;
                            Rect childRect = new Rect();
                            nodeInfo.getChild(childHit + 1).getBoundsInScreen(childRect);
                            if (nodeRect.width() < childRect.width() / 2 && childRect.width() <= screenWidth / 2)
                                return childRect.width() - nodeRect.width();
                            else return childRect.width();
                        }
                    }
                }
            }
            // Nodes that do not qualify pass the search to their children in order.
            for (int i = 0; i < nodeInfo.getChildCount(); i++) {
                int delta = scrollDeltaAt(nodeInfo.getChild(i), ax, ay);
                if (delta != 0) return delta;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Fetches the active window root, updates currentPackage as a side effect, and searches the
     * tree. It returns 0 when there is no root or no package name, and the release handler treats
     * 0 as "no scroll here".
     */
    private int scrollDeltaAtPoint(int ax, int ay) {
        try { rootNode = getRootInActiveWindow(); } catch (Exception e) { rootNode = null; }
        if (rootNode != null) {
            try { currentPackage = (String) rootNode.getPackageName(); } catch (Exception e) { currentPackage = null; }
            if (currentPackage != null) {
                return scrollDeltaAt(rootNode, ax, ay);
            } else {
                try { rootNode.recycle(); } catch (Exception e) { rootNode = null; }
            }
        }
        return 0;
    }

    /**
     * The first call builds the target window; later calls only reveal it. targetShowing tells
     * ACTION_UP to act at the target centre rather than the cursor centre.
     */
    private void showTarget() {
        if (targetView == null)
            createTargetView();
        else
            targetLayout.setVisibility(View.VISIBLE);
        targetShowing = true;
    }

    /**
     * Creates the tracker and cursor windows on first use and otherwise reveals them.
     */
    private void showCursor() {
        if (trackerView == null)
            createTracker();
        else {
            // hideCursor fades the bubble to alpha 0 and shrinks the cursor to scale 0, so both
            // are reset here. The images are also reset because the last session may have left an
            // arrow or pressed image showing.
            trackerView.setImageBitmap(trackerBitmap);
            trackerView.setAlpha(1.0f);
            trackerLayout.setVisibility(View.VISIBLE);
        }
        if (cursorView == null)
            createCursorView();
        else {
            cursorView.setImageBitmap(cursorBitmap);
            cursorView.setScaleX(1.0f);
            cursorView.setScaleY(1.0f);
            cursorLayout.setVisibility(View.VISIBLE);
        }
        trackerShowing = true;
        // The enter effect grows the cursor to 1.333 times its size over 200 ms, then shrinks it
        // back to 1.0 over another 200 ms.
        if (enterEffect) {
            cursorView.animate()
                    .scaleX(1.333f)
                    .scaleY(1.333f)
                    .setDuration(200)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            cursorView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200);
                        }
                    });
        }
    }

    /**
     * Creates or reveals only the triggers that are enabled, but overlaysShowing becomes true even
     * when both are off.
     */
    private void showEdgeOverlays() {
        if (rightTriggerEnabled) {
            if (rightEdgeView == null)
                createRightEdgeView();
            else
                rightEdgeLayout.setVisibility(View.VISIBLE);
        }
        if (leftTriggerEnabled) {
            if (leftEdgeView == null)
                createLeftEdgeView();
            else
                leftEdgeLayout.setVisibility(View.VISIBLE);
        }
        overlaysShowing = true;

        // The area previews are removed and re-created on every call so they follow the current
        // geometry.
        if (rightAreaView != null)
            removeRightAreaView();
        if (leftAreaView != null)
            removeLeftAreaView();

        // Previews appear only when zones are visible and the tracker-area preview is on, and not
        // in the trigger-only mode that show_trigger sets.
        if (zonesVisible && showTrackerArea && !triggerVisible) {
            if (rightTriggerEnabled)
                createRightAreaView();
            if (leftTriggerEnabled)
                createLeftAreaView();
        }
    }

    /**
     * Looks through the interactive windows for an input method window. getWindows returns them
     * only because onServiceConnected sets FLAG_RETRIEVE_INTERACTIVE_WINDOWS. An empty list or any
     * exception gives false.
     */
    private boolean isKeyboardShowing() {
        boolean isKeyboardShowing = false;
        try {
            List<AccessibilityWindowInfo> windowsList = getWindows();
            if (windowsList.size() > 0) {
                AccessibilityWindowInfo mainWindow = windowsList.get(0);
                for (int i = 0; i < windowsList.size(); i++) {
                    mainWindow = windowsList.get(i);
                    if (mainWindow.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD)
                        isKeyboardShowing = true;
                }
                mainWindow.recycle();
            }
            return isKeyboardShowing;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the cursor window. It does nothing if the window already exists or the overlay
     * permission is missing, and in the second case cursorView stays null.
     */
    private void createCursorView() {
        if (cursorView == null && Settings.canDrawOverlays(getApplicationContext())) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            cursorView = new ImageView(this);
            cursorView.setImageBitmap(cursorBitmap);

            // The press view is added second, so it draws on top of the cursor. It starts
            // invisible and is used for the grow and shrink animations of the press and click
            // rings.
            cursorPressView = new ImageView(this);
            cursorPressView.setImageBitmap(pressBitmap);
            cursorPressView.setVisibility(View.INVISIBLE);

            // Before API 26 the window uses TYPE_SYSTEM_ALERT; from 26 on,
            // TYPE_APPLICATION_OVERLAY is the overlay type allowed. FLAG_NOT_TOUCHABLE lets
            // touches fall through to the app below. FLAG_LAYOUT_NO_LIMITS lets the window sit
            // partly off screen, which the clamps to -cursorSize / 2 in the listeners need.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                cursorLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );
            else
                cursorLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );

            // Only the starting position. Later moves write to cursorLayoutParams directly.
            if (!landscape) {
                cursorLayoutParams.x = cursorX;
                cursorLayoutParams.y = cursorY;
            } else {
                cursorLayoutParams.x = cursorXLandscape;
                cursorLayoutParams.y = cursorYLandscape;
            }

            // Top-left gravity makes x and y absolute offsets from the screen corner, matching the
            // raw touch coordinates the listeners use.
            cursorLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            // disable the window move animation
            try {
                // If the reflective read or write fails, the exception is swallowed and the window
                // is still added with its public flags.
                Field field = cursorLayoutParams.getClass().getField("privateFlags");
                int currentFlagValue = (int) field.get(cursorLayoutParams);
                field.set(cursorLayoutParams, currentFlagValue | 0x00000040);
            } catch (Exception e) {
            }

            cursorLayout = new RelativeLayout(this);
            cursorLayout.addView(cursorView);
            cursorLayout.addView(cursorPressView);

            windowManager.addView(cursorLayout, cursorLayoutParams);
        }
    }

    /**
     * Builds the target frame window, which does not take touches and starts out hidden by its
     * callers.
     */
    private void createTargetView() {
        if (targetView == null && Settings.canDrawOverlays(getApplicationContext())) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            targetView = new ImageView(this);

            // The starting stroke is screenWidth / 100, 10 px on a 1080 px screen. findSnapRect
            // replaces the whole background with one sized and coloured for each snapped region,
            // so these first values show only until the first snap.
            int targetStroke = screenWidth / 100;
            GradientDrawable targetDrawable = new GradientDrawable();
            targetDrawable.setShape(GradientDrawable.RECTANGLE);
            targetDrawable.setColor(0x16ff0000);
            targetDrawable.setStroke(targetStroke, 0x88ff0000);
            targetDrawable.setSize(cursorSize, cursorSize);
            targetView.setBackground(targetDrawable);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                targetLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );
            else
                targetLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );

            if (!landscape) {
                targetLayoutParams.x = targetX;
                targetLayoutParams.y = targetY;
            } else {
                targetLayoutParams.x = targetXLandscape;
                targetLayoutParams.y = targetYLandscape;
            }

            targetLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            // Same private-flag write as the cursor window; a failure is ignored.
            try {
                Field field = targetLayoutParams.getClass().getField("privateFlags");
                int currentFlagValue = (int) field.get(targetLayoutParams);
                field.set(targetLayoutParams, currentFlagValue | 0x00000040);
            } catch (Exception e) {
            }

            targetLayout = new LinearLayout(this);
            targetLayout.addView(targetView);
            windowManager.addView(targetLayout, targetLayoutParams);
        }
    }

    /**
     * Builds a translucent preview of the right tracker area, areaWidth by areaHeight at
     * (rightAreaX, areaY). The window does not take touches and only shows the user where the
     * bubble maps from.
     */
    private void createRightAreaView() {
        if (rightAreaView == null && Settings.canDrawOverlays(getApplicationContext())) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            rightAreaView = new ImageView(this);

            GradientDrawable areaBackground = new GradientDrawable();
            areaBackground.setShape(GradientDrawable.RECTANGLE);
            areaBackground.setColor(0x40808080);
            areaBackground.setSize(areaWidth, areaHeight);
            rightAreaView.setBackground(areaBackground);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                areaLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );
            else
                areaLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );

            areaLayoutParams.x = rightAreaX;
            areaLayoutParams.y = areaY;

            areaLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            // Same private-flag write as the other windows; a failure is ignored.
            try {
                Field field = areaLayoutParams.getClass().getField("privateFlags");
                int currentFlagValue = (int) field.get(areaLayoutParams);
                field.set(areaLayoutParams, currentFlagValue | 0x00000040);
            } catch (Exception e) {
            }

            rightAreaLayout = new LinearLayout(this);
            rightAreaLayout.addView(rightAreaView);
            windowManager.addView(rightAreaLayout, areaLayoutParams);
        }
    }

    /**
     * Same preview for the left tracker area, placed at leftAreaX.
     */
    private void createLeftAreaView() {
        if (leftAreaView == null && Settings.canDrawOverlays(getApplicationContext())) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            leftAreaView = new ImageView(this);

            GradientDrawable areaBackground = new GradientDrawable();
            areaBackground.setShape(GradientDrawable.RECTANGLE);
            areaBackground.setColor(0x40808080);
            areaBackground.setSize(areaWidth, areaHeight);
            leftAreaView.setBackground(areaBackground);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                areaLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );
            else
                areaLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );

            areaLayoutParams.x = leftAreaX;
            areaLayoutParams.y = areaY;

            areaLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            try {
                Field field = areaLayoutParams.getClass().getField("privateFlags");
                int currentFlagValue = (int) field.get(areaLayoutParams);
                field.set(areaLayoutParams, currentFlagValue | 0x00000040);
            } catch (Exception e) {
            }

            leftAreaLayout = new LinearLayout(this);
            leftAreaLayout.addView(leftAreaView);
            windowManager.addView(leftAreaLayout, areaLayoutParams);
        }
    }

    /**
     * Builds the tracker bubble window and the touch listener that does the trackpad work once the
     * cursor is showing.
     */
    private void createTracker() {
        if (trackerView == null && Settings.canDrawOverlays(getApplicationContext())) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            trackerView = new OverlayImageView(this);
            trackerView.setImageBitmap(trackerBitmap);

            // Unlike the cursor window, this window takes touches. FLAG_NOT_TOUCH_MODAL passes
            // touches outside its bounds to the windows below. FLAG_WATCH_OUTSIDE_TOUCH still
            // reports those touches as ACTION_OUTSIDE, which the listener uses to hide the cursor.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                trackerLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
            else
                trackerLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT
                );

            if (!landscape) {
                trackerLayoutParams.x = trackerX;
                trackerLayoutParams.y = trackerY;
            } else {
                trackerLayoutParams.x = trackerXLandscape;
                trackerLayoutParams.y = trackerYLandscape;
            }

            trackerLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            try {
                Field field = trackerLayoutParams.getClass().getField("privateFlags");
                int currentFlagValue = (int) field.get(trackerLayoutParams);
                field.set(trackerLayoutParams, currentFlagValue | 0x00000040);
            } catch (Exception e) {
            }

            trackerLayout = new LinearLayout(this);
            trackerLayout.setOnTouchListener(new View.OnTouchListener() {
                // Per-touch state of this listener. downX/downY is where the finger went down.
                // grabOffsetX/grabOffsetY keeps the grabbed point of the bubble under the finger.
                // startX/startY is the cursor position at the first move and becomes the start of
                // a drag. savedPrevX/savedPrevY hold prevX/prevY across a tap.
                private int touchX, touchY;
                private int downX, downY;
                private int savedPrevX, savedPrevY;
                private int grabOffsetX, grabOffsetY;
                private int startX, startY;
                // dragging means the bubble follows the finger until a hide gesture ends it.
                // tapPending means the finger is still within touch slop of the down point.
                // longPressed means the long-press runnable fired during this touch. pressDuration
                // is extra time added to the hide and idle timers so they wait for a dispatched
                // gesture.
                private boolean dragging;
                private boolean tapPending;
                private boolean longPressed;
                private boolean firstMove;
                private long pressDuration;

                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // Touches that arrive while the tracker is hidden or fading out are refused.
                    if (!trackerShowing) {
                        Log.d("MotionScroll", "TOUCH ABORTED: Tracker hiding");
                        return false;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_OUTSIDE: {
                            Log.d("MotionScroll", "Cursor: ACTION_OUTSIDE");
                            // An outside touch hides the cursor, except while a gesture dispatched
                            // with gestureCallback has not yet reported back.
                            if (trackerShowing && !currentlyTracing && hideOnOutside)
                                hideCursor(false);
                            return false;
                        }

                        case MotionEvent.ACTION_DOWN: {
                            Log.d("MotionScroll", "ACTION_DOWN: Tracker");
                            // Cancelling both timers keeps the cursor up while it is touched.
                            // Refreshing the regions makes snapping and the release action use the
                            // current screen contents.
                            handler.removeCallbacks(cursorHideRunnable);
                            Log.d("MotionScroll", "CURSOR TIMER CANCELLED");
                            handler.removeCallbacks(idleRunnable);
                            Log.d("MotionScroll", "IDLE TIMER CANCELLED");
                            refreshTouchRegions();
                            if (useDistance)
                                touchPoints.clear();
                            longPressed = false;
                            dragActive = false;
                            pressDuration = 0L;
                            // A new long-press runnable is made for each touch. It acts only if
                            // the finger is still within touch slop, so moving away ends the long
                            // press even though the runnable stays posted until ACTION_UP.
                            longPressRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (tapPending) {
                                        Log.d("MotionScroll", "LONGPRESS TIMER TRIGGERED");
                                        longPressed = true;
                                        // A plain cursor vibrates for a long press only in
                                        // long-press mode; any arrow mode uses the context
                                        // vibration length instead.
                                        if ((arrowType == ArrowType.NONE && vibrateOnLongpress && longPressMode)
                                                || (arrowType != ArrowType.NONE && vibrateOnContext)) {
                                            int ms;
                                            if (arrowType == ArrowType.NONE)
                                                ms = longpressVibrateMs;
                                            else
                                                ms = contextVibrateMs;

                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                                vibrator.vibrate(ms);
                                            else {
                                                vibrationEffect = VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE);
                                                vibrator.vibrate(vibrationEffect, audioAttributes);
                                            }
                                        }
                                        // In drag mode, a long press on a plain cursor starts a
                                        // drag. ACTION_UP then sends a drag from the first-move
                                        // position instead of a tap.
                                        longPressStart = System.currentTimeMillis();
                                        if (dragMode && arrowType == ArrowType.NONE)
                                            dragActive = true;

                                        if (trackerShowing) {
                                            switch (arrowType) {
                                                case NONE: {
                                                    // A plain cursor shows the press animation only when
                                                    // the long press will do something, in drag or
                                                    // long-press mode. The ring grows from 0 to full
                                                    // size in 100 ms, then the cursor switches to its
                                                    // pressed image.
                                                    if (!dragActive && !longPressMode)
                                                        return;
                                                    cursorPressView.setImageBitmap(pressBitmap);
                                                    cursorPressView.setScaleX(0.0f);
                                                    cursorPressView.setScaleY(0.0f);
                                                    cursorPressView.setVisibility(View.VISIBLE);
                                                    cursorPressView.animate()
                                                            .scaleX(1.0f)
                                                            .scaleY(1.0f)
                                                            .setDuration(100)
                                                            .withEndAction(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    cursorPressView.setVisibility(View.INVISIBLE);
                                                                    cursorView.setImageBitmap(pressedBitmap);
                                                                }
                                                            });
                                                    return;
                                                }
                                                // In the arrow modes, the arrow bitmap switches to
                                                // its pressed version with no animation.
                                                case LEFT: {
                                                    cursorView.setImageBitmap(leftPressBitmap);
                                                    break;
                                                }
                                                case RIGHT: {
                                                    cursorView.setImageBitmap(rightPressBitmap);
                                                    break;
                                                }
                                                case DOWN: {
                                                    cursorView.setImageBitmap(downPressBitmap);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            };
                            handler.postDelayed(longPressRunnable, longPressTimeout);
                            Log.d("MotionScroll", "LONGPRESS TIMER POSTED");

                            // Re-arms capture of the drag start. dragging is switched back on even
                            // if the previous touch ended with a hide gesture.
                            firstMove = true;
                            dragging = true;
                            tapPending = true;
                            downX = (int) event.getRawX();
                            downY = (int) event.getRawY();
                            Log.d("MotionScroll", "downX = " + downX + " / downY = " + downY);
                            touchX = downX;
                            touchY = downY;
                            // prevX/prevY are saved and replaced by the down point, so the first
                            // snap direction starts here. ACTION_UP restores them after a tap.
                            savedPrevX = prevX;
                            savedPrevY = prevY;
                            prevX = downX;
                            prevY = downY;
                            // Offset of the finger inside the bubble. A bubble at x 500 touched at
                            // 560 gives 60, so later moves place the bubble at touchX - 60 instead
                            // of making it jump under the finger.
                            grabOffsetX = touchX - trackerX;
                            grabOffsetY = touchY - trackerY;
                            return true;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            touchX = (int) event.getRawX();
                            touchY = (int) event.getRawY();
                            int dx = downX - touchX;
                            int dy = downY - touchY;
                            int adx = Math.abs(dx);
                            int ady = Math.abs(dy);
                            // The first move past slop ends the tap. Unless a drag is running, the
                            // cursor goes back to the unpressed image for its arrow mode.
                            if (tapPending && (adx > touchSlop || ady > touchSlop)) {
                                tapPending = false; // moved too far, no longer a tap
                                if (!dragActive) {
                                    switch (arrowType) {
                                        case NONE: {
                                            cursorView.setImageBitmap(cursorBitmap);
                                            break;
                                        }
                                        case LEFT: {
                                            cursorView.setImageBitmap(leftArrowBitmap);
                                            break;
                                        }
                                        case RIGHT: {
                                            cursorView.setImageBitmap(rightArrowBitmap);
                                            break;
                                        }
                                        case DOWN: {
                                            cursorView.setImageBitmap(downArrowBitmap);
                                            break;
                                        }
                                    }
                                }
                            }

                            if (dragging) {
                                trackerX = touchX - grabOffsetX;  // keep the press point under the finger
                                trackerLayoutParams.x = trackerX;
                                trackerY = touchY - grabOffsetY;
                                trackerLayoutParams.y = trackerY;
                                windowManager.updateViewLayout(trackerLayout, trackerLayoutParams);

                                // Right side: cursorX = cursorSpanX * (bubble centre - rightAreaX)
                                // / areaWidth - cursorSize / 2. On a 1080 px screen with
                                // triggerScaleX 2.0 and baseWidth 96, areaWidth is 540 and
                                // rightAreaX is 444. A bubble centre at 714 then maps to 1080 *
                                // 270 / 540 = 540, the screen middle, before half the cursor is
                                // subtracted. The left side adds leftCursorOffset and measures
                                // from leftAreaX.
                                switch (triggerSide) {
                                    case RIGHT: {
                                        cursorX = cursorSpanX * (trackerX + trackerWidth / 2 - rightAreaX) / areaWidth - cursorSize / 2;
                                        break;
                                    }
                                    case LEFT: {
                                        cursorX = leftCursorOffset + cursorSpanX * (trackerX + trackerWidth / 2 - leftAreaX) / areaWidth - cursorSize / 2;
                                        break;
                                    }
                                }
                                // Pushing the cursor past its own edge hides it. dragging becomes
                                // false, so further moves in this touch no longer move the bubble
                                // or the cursor.
                                if (hideOnGesture &&
                                        ((triggerSide == TriggerSide.RIGHT && cursorX > screenWidth - cursorSize / 2)
                                                || (triggerSide == TriggerSide.LEFT && cursorX < -cursorSize / 2))) {
                                    hideCursor(false);
                                    dragging = false;
                                    if (vibrateOnHide) {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                            vibrator.vibrate(hideVibrateMs);
                                        else {
                                            vibrationEffect = VibrationEffect.createOneShot(hideVibrateMs, VibrationEffect.DEFAULT_AMPLITUDE);
                                            vibrator.vibrate(vibrationEffect, audioAttributes);
                                        }
                                    }
                                }
                                // Clamps the cursor so that at most half of it leaves the screen
                                // on either side.
                                if (cursorX < -cursorSize / 2)
                                    cursorX = -cursorSize / 2;
                                if (cursorX > screenWidth - cursorSize / 2)
                                    cursorX = screenWidth - cursorSize / 2;
                                cursorLayoutParams.x = cursorX;
                                // Vertical mapping: cursorY = cursorOffsetY + cursorSpanY *
                                // (bubble centre y - areaY) / areaHeight - cursorSize / 2.
                                // trackerWidth / 2 serves both axes because the bubble is square.
                                cursorY = cursorOffsetY + cursorSpanY * (trackerY + trackerWidth / 2 - areaY) / areaHeight - cursorSize / 2;
                                // With a bottom trigger or in landscape, pushing the cursor more
                                // than half its size below the screen also hides it.
                                if (hideOnGesture && (bottomTrigger || landscape) && cursorY - cursorSize / 2 > screenHeight) {
                                    hideCursor(false);
                                    dragging = false;
                                    if (vibrateOnHide) {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                            vibrator.vibrate(hideVibrateMs);
                                        else {
                                            vibrationEffect = VibrationEffect.createOneShot(hideVibrateMs, VibrationEffect.DEFAULT_AMPLITUDE);
                                            vibrator.vibrate(vibrationEffect, audioAttributes);
                                        }
                                    }
                                }
                                // Only the top is clamped. Leaving the bottom free is what lets
                                // the test above see the cursor pass the bottom of the screen.
                                if (cursorY < -cursorSize / 2)
                                    cursorY = -cursorSize / 2;
                                cursorLayoutParams.y = cursorY;
                                windowManager.updateViewLayout(cursorLayout, cursorLayoutParams);
                                // The cursor position at the first move is kept as the start point
                                // of a possible drag.
                                if (firstMove) {
                                    startX = cursorX;
                                    startY = cursorY;
                                    firstMove = false;
                                }
                                // No snapping happens while a drag is active. In distance mode the
                                // loop walks back to the newest trail point at least screenWidth /
                                // 15 away (72 px on a 1080 px screen) and leaves it in prevX/prevY
                                // as the direction origin. If no point is that far away, the snap
                                // is left unchanged for this move.
                                if (dragging && !dragActive) {
                                    if (useDistance) {
                                        int cursorCenterX = cursorX + cursorSize / 2, cursorCenterY = cursorY + cursorSize / 2;
                                        boolean isTracing = false;
                                        int minDistancePx = screenWidth / 15;
                                        for (int idx = touchPoints.size() - 1; idx >= 0; idx--) {
                                            prevX = touchPoints.get(idx).x;
                                            prevY = touchPoints.get(idx).y;
                                            double dist = Math.sqrt((cursorCenterY - prevY) * (cursorCenterY - prevY) + (cursorCenterX - prevX) * (cursorCenterX - prevX));
                                            if (dist >= minDistancePx) {
                                                Log.d("MotionScroll", "dist = " + dist);
                                                isTracing = true;
                                                break;
                                            }
                                        }
                                        if (isTracing)
                                            cursorRect = findSnapRect(cursorX + cursorSize / 2, cursorY + cursorSize / 2, prevX, prevY);
                                        touchPoints.add(new Point(cursorX + cursorSize / 2, cursorY + cursorSize / 2));
                                        return true;
                                    }
                                    // Without distance mode, the -1 origin asks findSnapRect for
                                    // the last listed region that contains the cursor centre.
                                    cursorRect = findSnapRect(cursorX + cursorSize / 2, cursorY + cursorSize / 2, -1, -1);
                                }
                            }
                            return true;
                        }
                        case MotionEvent.ACTION_UP: {
                            Log.d("MotionScroll", "ACTION_UP");
                            // Cancelling the long press here means that lifting before the timeout
                            // makes the touch a quick tap.
                            handler.removeCallbacks(longPressRunnable);
                            Log.d("MotionScroll", "LONGPRESS TIMER CANCELLED");
                            touchX = (int) event.getRawX();
                            touchY = (int) event.getRawY();
                            // Only a touch that stayed a tap, or an active drag, dispatches
                            // anything. A move that ends without a drag only restarts the timers
                            // below.
                            if (tapPending || dragActive) {
                                int ax, ay;
                                // The target point is the snapped region's centre plus an eighth
                                // of the cursor size on each axis: centre (300, 800) with
                                // cursorSize 160 gives (320, 820). It is used only while a target
                                // shows and the cursor centre lies outside cursorRect.
                                if (targetShowing && !cursorRect.contains(cursorX + cursorSize / 2, cursorY + cursorSize / 2)) {
                                    // act on the snapped target instead of the cursor position
                                    ax = targetX + cursorSize / 8;
                                    ay = targetY + cursorSize / 8;
                                } else {
                                    ax = cursorX + cursorSize / 2;
                                    ay = cursorY + cursorSize / 2;
                                }

                                // A touch held past the long-press timeout without moving leads to
                                // a scroll, notifications, a tap or a long press. One held and
                                // then moved while dragActive leads to a drag.
                                if (longPressed) {
                                    if (tapPending) {
                                        int scroll;
                                        // Scroll lookups run only when scroll arrows are enabled,
                                        // and not for the status bar strip, which shows the DOWN
                                        // arrow.
                                        if (showScroll && arrowType != ArrowType.DOWN)
                                            scroll = scrollDeltaAtPoint(ax, ay);
                                        else
                                            scroll = 0;

                                        Log.d("MotionScroll", "scroll = " + scroll);
                                        if (scroll == 0) {
                                            // With no scroll found, the DOWN arrow opens
                                            // notifications. Without long-press mode, a held tap
                                            // is sent as an ordinary tap; with it, a long press is
                                            // sent.
                                            if (showScroll && arrowType == ArrowType.DOWN)
                                                performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                                            else if (!longPressMode) { // single tap
                                                gestureBuilder = new GestureDescription.Builder();
                                                gesturePath = new Path();
                                                gesturePath.moveTo(ax, ay);
                                                // A 20 ms stroke at a single point is a tap.
                                                gestureBuilder.addStroke(new GestureDescription.StrokeDescription(gesturePath, 0L, 20L));
                                                gesture = gestureBuilder.build();
                                                dispatchGesture(gesture, gestureCallback, null);
                                                currentlyTracing = true;
                                                Log.d("MotionScroll", "clicking = " + currentlyTracing);
                                                Log.d("MotionScroll", "dispatchGesture: click");

                                                cursorPressView.setImageBitmap(clickBitmap);
                                                cursorPressView.setScaleX(0.0f);
                                                cursorPressView.setScaleY(0.0f);
                                                cursorPressView.setVisibility(View.VISIBLE);
                                                cursorPressView.animate()
                                                        .scaleX(1.0f)
                                                        .scaleY(1.0f)
                                                        .setDuration(250)
                                                        .withEndAction(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                cursorPressView.setVisibility(View.INVISIBLE);
                                                            }
                                                        });
                                            } else { // long press
                                                gestureBuilder = new GestureDescription.Builder();
                                                gesturePath = new Path();
                                                gesturePath.moveTo(ax, ay);
                                                // The stroke lasts 1.5 times the system timeout, 750
                                                // ms for a 500 ms timeout, so the app below receives
                                                // it as a long press.
                                                gestureBuilder.addStroke(new GestureDescription.StrokeDescription(gesturePath, 0L, (int) (longPressTimeout * 1.5)));
                                                gesture = gestureBuilder.build();
                                                dispatchGesture(gesture, gestureCallback, null);
                                                currentlyTracing = true;
                                                Log.d("MotionScroll", "clicking = " + currentlyTracing);
                                                Log.d("MotionScroll", "dispatchGesture: long press");
                                            }
                                        } else { // scroll
                                            // Longer scrolls set pressDuration so the hide and
                                            // idle timers fire after the swipe ends; isPlayStore
                                            // gets longer values.
                                            if (Math.abs(scroll) > (int) (screenWidth * 0.6)) {
                                                if (isPlayStore)
                                                    pressDuration = 500L;
                                                else
                                                    pressDuration = 300L;
                                            } else if (isPlayStore) {
                                                pressDuration = 300L;
                                            }
                                            // Scrolls shorter than two thirds of the screen are
                                            // stretched by half, so -300 becomes -450. The result
                                            // is then clamped to ±(screenWidth - 2), which is
                                            // ±1078 on a 1080 px screen.
                                            if (Math.abs(scroll) < (int) (screenWidth * 0.667))
                                                scroll += (int) (scroll * 0.5);
                                            if (scroll < -(screenWidth - 2))
                                                scroll = -(screenWidth - 2);
                                            if (scroll > screenWidth - 2)
                                                scroll = screenWidth - 2;
                                            gestureBuilder = new GestureDescription.Builder();
                                            int fromGestureX, toGestureX;
                                            // The swipe runs at the height of the action point. A
                                            // large rightward scroll ends at the right edge: 900
                                            // on a 1080 px screen runs from 179 to 1079. Smaller
                                            // scrolls are centred: -450 gives halfScroll -225 and
                                            // runs from 765 to 315.
                                            if (scroll > (int) (screenWidth * 0.75)) {
                                                fromGestureX = screenWidth - scroll - 1;
                                                toGestureX = screenWidth - 1;
                                            } else {
                                                int halfScroll = scroll / 2;
                                                fromGestureX = screenWidth / 2 - halfScroll;
                                                toGestureX = halfScroll + screenWidth / 2;
                                            }
                                            Log.d("MotionScroll", "ax = " + fromGestureX + " / bx = " + toGestureX);
                                            gesturePath = new Path();
                                            gesturePath.moveTo(fromGestureX, ay);
                                            gesturePath.lineTo(toGestureX, ay);
                                            gestureBuilder.addStroke(new GestureDescription.StrokeDescription(gesturePath, 0L, 300));
                                            gesture = gestureBuilder.build();
                                            dispatchGesture(gesture, gestureCallback, null);
                                            currentlyTracing = true;
                                            Log.d("MotionScroll", "clicking = " + currentlyTracing);
                                            Log.d("MotionScroll", "dispatchGesture: scroll");
                                        }
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // drag
                                        gestureBuilder = new GestureDescription.Builder();
                                        gesturePath = new Path();
                                        gesturePath.moveTo(startX + cursorSize / 2, startY + cursorSize / 2);
                                        GestureDescription.StrokeDescription pressStroke = new GestureDescription.StrokeDescription(gesturePath,
                                                0L, (int) (longPressTimeout * 1.5), true);
                                        gestureBuilder.addStroke(pressStroke);
                                        gesture = gestureBuilder.build();
                                        pressDuration = System.currentTimeMillis() - longPressStart;
                                        Path dragPath = new Path();
                                        dragPath.moveTo(startX + cursorSize / 2, startY + cursorSize / 2);
                                        dragPath.lineTo(cursorX + cursorSize / 2, cursorY + cursorSize / 2);
                                        GestureDescription.StrokeDescription dragStroke = pressStroke.continueStroke(dragPath,
                                                (int) (longPressTimeout * 1.5), pressDuration, false);
                                        dispatchGesture(gesture, gestureCallback, null);
                                        currentlyTracing = true;
                                        Log.d("MotionScroll", "clicking = " + currentlyTracing);
                                        dispatchGesture(new GestureDescription.Builder().addStroke(dragStroke).build(), null, null);
                                        Log.d("MotionScroll", "dispatchGesture: drag");
                                    }
                                } else {
                                    // A quick tap on the status bar strip opens notifications when
                                    // topBar is on.
                                    if (topBar && arrowType == ArrowType.DOWN) {
                                        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                                    } else if (sidebarTarget && cursorRect.width() == statusBarHeight / 2 && ax < statusBarHeight / 2) {
                                        gestureBuilder = new GestureDescription.Builder();
                                        gesturePath = new Path();
                                        gesturePath.moveTo(screenWidth / 20, screenHeight / 2);
                                        gesturePath.lineTo(screenWidth - screenWidth / 20, screenHeight / 2);
                                        gestureBuilder.addStroke(new GestureDescription.StrokeDescription(gesturePath, 0L, 300L));
                                        gesture = gestureBuilder.build();
                                        dispatchGesture(gesture, gestureCallback, null);
                                        currentlyTracing = true;
                                        Log.d("MotionScroll", "clicking = " + currentlyTracing);
                                        Log.d("MotionScroll", "dispatchGesture: slide in");
                                    } else {
                                        // Any other quick tap becomes a 20 ms tap at the action
                                        // point.
                                        gestureBuilder = new GestureDescription.Builder();
                                        gesturePath = new Path();
                                        gesturePath.moveTo(ax, ay);
                                        gestureBuilder.addStroke(new GestureDescription.StrokeDescription(gesturePath, 0L, 20L));
                                        gesture = gestureBuilder.build();
                                        dispatchGesture(gesture, gestureCallback, null);
                                        currentlyTracing = true;
                                        Log.d("MotionScroll", "clicking = " + currentlyTracing);
                                        Log.d("MotionScroll", "dispatchGesture: click");
                                    }
                                    // show the click
                                    cursorPressView.setImageBitmap(clickBitmap);
                                    cursorPressView.setScaleX(0.0f);
                                    cursorPressView.setScaleY(0.0f);
                                    cursorPressView.setVisibility(View.VISIBLE);
                                    cursorPressView.animate()
                                            .scaleX(1.0f)
                                            .scaleY(1.0f)
                                            .setDuration(250)
                                            .withEndAction(new Runnable() {
                                                @Override
                                                public void run() {
                                                    cursorPressView.setVisibility(View.INVISIBLE);
                                                }
                                            });
                                }

                                // The target is hidden after every action, and the next move snaps
                                // again.
                                hideTarget();

                                // Restores the origin saved at ACTION_DOWN, so the tap's own down
                                // point does not become the direction for later idle re-snaps.
                                prevX = savedPrevX;
                                prevY = savedPrevY;
                            }

                            // A long press with a plain cursor adds the long-press stroke length
                            // to the timer delay. It also puts back the plain image and shrinks
                            // the press ring away over 100 ms. In arrow modes the pressed arrow
                            // goes back to the plain arrow.
                            long delay = pressDuration;
                            if (longPressed && arrowType == ArrowType.NONE) {
                                delay += (int) (longPressTimeout * 1.5);
                                cursorView.setImageBitmap(cursorBitmap);
                                cursorPressView.setImageBitmap(pressBitmap);
                                cursorPressView.setScaleX(1.0f);
                                cursorPressView.setScaleY(1.0f);
                                cursorPressView.setVisibility(View.VISIBLE);
                                cursorPressView.animate()
                                        .scaleX(0.0f)
                                        .scaleY(0.0f)
                                        .setDuration(100)
                                        .withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                cursorPressView.setVisibility(View.INVISIBLE);
                                            }
                                        });
                            } else if (longPressed && arrowType == ArrowType.LEFT) {
                                cursorView.setImageBitmap(leftArrowBitmap);
                            } else if (longPressed && arrowType == ArrowType.RIGHT) {
                                cursorView.setImageBitmap(rightArrowBitmap);
                            } else if (longPressed && arrowType == ArrowType.DOWN) {
                                cursorView.setImageBitmap(downArrowBitmap);
                            }

                            // Auto-hide fires idleDelayMs plus the delay after release, for
                            // example 2000 + 750 = 2750 ms after a long press. It also cancels the
                            // idle timer so that re-snapping stops.
                            if (hideOnTimeout) {
                                cursorHideRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (trackerShowing) {
                                            hideCursor(false);
                                            Log.d("MotionScroll", "TIMEOUT: Hide tracker");
                                            handler.removeCallbacks(idleRunnable);
                                            Log.d("MotionScroll", "IDLE TIMER CANCELLED");
                                        }
                                    }
                                };
                                handler.postDelayed(cursorHideRunnable, idleDelayMs + delay);
                                Log.d("MotionScroll", "CURSOR TIMER POSTED");
                            }
                            // The idle re-snap timer starts 100 ms after the same delay.
                            postIdleTimer(delay);

                            return true;
                        }
                    }
                    return false;
                }
            });
            // The bubble image sits inside the layout, and the listener is attached to the layout.
            trackerLayout.addView(trackerView);
            windowManager.addView(trackerLayout, trackerLayoutParams);
        }
    }

    /**
     * Builds the right trigger strip. Its window takes touches, so edgeTouchListener receives the
     * swipe. The background is transparent unless zonesVisible is set; the colour is fixed here,
     * which is why the zone commands remove and re-create the strips.
     */
    private void createRightEdgeView() {
        if (rightEdgeView == null && Settings.canDrawOverlays(getApplicationContext())) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            rightEdgeView = new OverlayImageView(this);

            edgeDrawable = new GradientDrawable();
            edgeDrawable.setShape(GradientDrawable.RECTANGLE);
            edgeDrawable.setColor(Color.parseColor(zonesVisible ? "#80ff0000" : "#00000000"));
            // A side strip is edgeThickness wide and areaHeight tall. A bottom trigger instead
            // lays a strip areaWidth wide along the bottom, placed in the right corner.
            if (!bottomTrigger)
                edgeDrawable.setSize(edgeThickness, areaHeight);
            else
                edgeDrawable.setSize(areaWidth, edgeThickness);
            rightEdgeView.setBackground(edgeDrawable);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                edgeLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT
                );
            else
                edgeLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT
                );

            if (!bottomTrigger) {
                edgeLayoutParams.x = rightEdgeX;
                edgeLayoutParams.y = edgeY;
            } else {
                edgeLayoutParams.x = screenWidth - areaWidth;
                edgeLayoutParams.y = screenHeight - edgeThickness;
            }

            edgeLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            try {
                Field field = edgeLayoutParams.getClass().getField("privateFlags");
                int currentFlagValue = (int) field.get(edgeLayoutParams);
                field.set(edgeLayoutParams, currentFlagValue | 0x00000040);
            } catch (Exception e) {
            }

            // The shared listener must exist before this runs, and onServiceConnected assigns it
            // before the first strip is created.
            rightEdgeView.setOnTouchListener(edgeTouchListener);
            rightEdgeLayout = new LinearLayout(this);
            rightEdgeLayout.addView(rightEdgeView);
            windowManager.addView(rightEdgeLayout, edgeLayoutParams);
            Log.d("MotionScroll", "OVERLAY ADDED");
            overlaysShowing = true;
        }
    }

    /**
     * Mirror of the right strip, placed at leftEdgeX, or at x 0 along the bottom when the trigger
     * is at the bottom.
     */
    private void createLeftEdgeView() {
        if (leftEdgeView == null && Settings.canDrawOverlays(getApplicationContext())) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            leftEdgeView = new OverlayImageView(this);

            edgeDrawable = new GradientDrawable();
            edgeDrawable.setShape(GradientDrawable.RECTANGLE);
            edgeDrawable.setColor(Color.parseColor(zonesVisible ? "#80ff0000" : "#00000000"));
            if (!bottomTrigger)
                edgeDrawable.setSize(edgeThickness, areaHeight);
            else
                edgeDrawable.setSize(areaWidth, edgeThickness);
            leftEdgeView.setBackground(edgeDrawable);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                edgeLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT
                );
            else
                edgeLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT
                );

            if (!bottomTrigger) {
                edgeLayoutParams.x = leftEdgeX;
                edgeLayoutParams.y = edgeY;
            } else {
                edgeLayoutParams.x = 0;
                edgeLayoutParams.y = screenHeight - edgeThickness;
            }

            edgeLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            try {
                Field field = edgeLayoutParams.getClass().getField("privateFlags");
                int currentFlagValue = (int) field.get(edgeLayoutParams);
                field.set(edgeLayoutParams, currentFlagValue | 0x00000040);
            } catch (Exception e) {
            }

            leftEdgeView.setOnTouchListener(edgeTouchListener);
            leftEdgeLayout = new LinearLayout(this);
            leftEdgeLayout.addView(leftEdgeView);
            windowManager.addView(leftEdgeLayout, edgeLayoutParams);
            Log.d("MotionScroll", "OVERLAY2 ADDED");
            overlaysShowing = true;
        }
    }

    /**
     * Walks the node tree recursively and appends snap regions to clickableRegions. A visible
     * clickable node with positive size under maxClickableArea is added as a plain region. The
     * children of a short scrollable node are added as scrollable regions instead of being walked
     * further. Any exception ends the walk of that subtree silently.
     */
    private void collectClickableRects(AccessibilityNodeInfo viewNode) {
        try {
            Rect bounds = new Rect();
            viewNode.getBoundsInScreen(bounds);

            // the first small scrollable strip near the top becomes the scroll area
            if (isPlayStore && scrollRect.width() == 0 && viewNode.isScrollable() && bounds.height() < screenHeight / 8
                    && bounds.top < screenHeight / 4 && bounds.height() > 0) {
                scrollRect = new Rect(bounds);
            }

            boolean hasAdded;
            if (viewNode.isClickable() && bounds.width() > 0 && bounds.height() > 0 && viewNode.isVisibleToUser()
                    && bounds.width() * bounds.height() < maxClickableArea) {
                boolean include = true;
                // For the four flagged packages, a clickable that reaches down into scrollRect
                // from above it is dropped, and one that hangs below scrollRect's bottom is
                // clipped to start just under it. With scrollRect from 200 to 400, a node from 150
                // to 350 is dropped and one from 350 to 600 becomes 401 to 600.
                if ((isPlayStore || isFacebook || isInstagram || isNetflix) && scrollRect.width() != 0) {
                    if ((isPlayStore && bounds.top <= scrollRect.top && bounds.bottom > scrollRect.top && bounds.bottom <= scrollRect.bottom
                            && bounds.height() != scrollRect.height())
                            || ((isFacebook || isInstagram || isNetflix) && bounds.top <= scrollRect.top && bounds.bottom > scrollRect.top
                            && bounds.bottom < scrollRect.bottom)) {
                        include = false;
                    } else {
                        if (bounds.bottom > scrollRect.bottom && bounds.top < scrollRect.bottom) {
                            // clip off the part above the end of the scroll area
                            bounds = new Rect(bounds.left, scrollRect.bottom + 1, bounds.right, bounds.bottom);
                        }
                    }
                }
                if (include) {
                    clickableRegions.add(new TouchRegion(new Rect(bounds), false));
                }
                // hasAdded reports that the node was clickable, even when the scrollRect rule left
                // it out of the list.
                hasAdded = true;
            } else {
                hasAdded = false;
            }

            // do not collect the only child of a clickable node
            if (!hasAdded || viewNode.getChildCount() != 1 || !viewNode.getChild(0).isClickable()) {
                // Children of a scrollable node shorter than half the screen become scrollable
                // regions, which give arrow cursors and horizontal swipes. Their own descendants
                // are not visited.
                if (viewNode.isScrollable() && bounds.height() < screenHeight / 2) {
                    for (int i = 0; i < viewNode.getChildCount(); i++) {
                        Rect childBounds = new Rect();
                        viewNode.getChild(i).getBoundsInScreen(childBounds);
                        boolean include = true;
                        // Only isPlayStore and isNetflix apply the scrollRect rule to these
                        // children.
                        if ((isPlayStore || isNetflix) && scrollRect.width() != 0) {
                            if (childBounds.top <= scrollRect.top && childBounds.bottom > scrollRect.top && childBounds.bottom <= scrollRect.bottom
                                    && childBounds.height() != scrollRect.height()) {
                                include = false;
                            } else {
                                if (childBounds.bottom > scrollRect.bottom && childBounds.top < scrollRect.bottom) {
                                    childBounds = new Rect(childBounds.left, scrollRect.bottom + 1, childBounds.right, childBounds.bottom);
                                }
                            }
                        }
                        if (include)
                            clickableRegions.add(new TouchRegion(new Rect(childBounds), true)); // mark as scrollable
                    }
                } else {
                    // Any other node passes the walk to all of its children.
                    for (int i = 0; i < viewNode.getChildCount(); i++) {
                        collectClickableRects(viewNode.getChild(i));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds clickableRegions from the active window. Callers run it on each tracker touch, when
     * an edge swipe triggers, and on every idle re-snap, so the regions follow the screen while
     * the cursor is up.
     */
    private void refreshTouchRegions() {
        if (!snapEnabled) return;
        try {
            rootNode = getRootInActiveWindow();
        } catch (Exception e) {
            rootNode = null;
        }

        if (rootNode != null) {
            try { currentPackage = (String) rootNode.getPackageName(); } catch (Exception e) { currentPackage = null; }

            if (currentPackage != null) {
                // Clearing both before any early return keeps regions from an earlier package out
                // of the new list.
                scrollRect = new Rect();
                clickableRegions.clear();
                // Adds the status bar pseudo-region, except in the system UI and the camera app.
                // Its top of -1 and full width are the marks findSnapRect uses to give it the DOWN
                // arrow.
                if (!currentPackage.equals("com.android.systemui") && !currentPackage.equals(cameraPackage))
                    clickableRegions.add(new TouchRegion(new Rect(0, -1, screenWidth, statusBarHeight), false));

                // Adds the sidebar strip down the left edge, half the status bar height wide, when
                // the right trigger is active outside the home screen and the system UI.
                if (sidebarTarget && triggerSide == TriggerSide.RIGHT && !currentPackage.equals(homePackage)
                        && !currentPackage.equals("com.android.systemui"))
                    clickableRegions.add(new TouchRegion(new Rect(0, statusBarHeight, statusBarHeight / 2, fullHeight), false));

                isPlayStore = currentPackage.equals("com.android.vending");
                isFacebook = currentPackage.equals("com.facebook.katana");
                isInstagram = currentPackage.equals("com.instagram.android");
                isNetflix = currentPackage.equals("com.netflix.mediaclient");
                // For isFacebook with more than six root children, scrollRect starts as child 3's
                // bounds. It is then replaced by the first clickable, non-scrollable child of
                // child 0 with positive width, or failing that, the first non-scrollable one with
                // positive width.
                if (isFacebook && rootNode.getChildCount() > 6) {
                    try {
                        rootNode.getChild(3).getBoundsInScreen(touchRect);
                        scrollRect = new Rect(touchRect);

                        boolean hasAdded = false;
                        AccessibilityNodeInfo child1 = rootNode.getChild(0);
                        for (int c = 0; c < child1.getChildCount(); c++) {
                            touchRect = new Rect();
                            AccessibilityNodeInfo child2 = child1.getChild(c);
                            child2.getBoundsInScreen(touchRect);
                            if (!child2.isScrollable() && touchRect.width() > 0 && child2.isClickable()) {
                                scrollRect = new Rect(touchRect);
                                hasAdded = true;
                                break;
                            }
                        }
                        if (!hasAdded) {
                            for (int c = 0; c < child1.getChildCount(); c++) {
                                touchRect = new Rect();
                                AccessibilityNodeInfo child2 = child1.getChild(c);
                                child2.getBoundsInScreen(touchRect);
                                if (!child2.isScrollable() && touchRect.width() > 0) {
                                    scrollRect = new Rect(touchRect);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
                // For isInstagram, when child 0's first child scrolls, the first later scrollable
                // sibling becomes scrollRect.
                if (isInstagram) {
                    try {
                        AccessibilityNodeInfo child1 = rootNode.getChild(0);
                        if (child1.getChild(0).isScrollable()) {
                            for (int c = 1; c < child1.getChildCount(); c++) {
                                touchRect = new Rect();
                                AccessibilityNodeInfo child3 = child1.getChild(c);
                                if (child3.isScrollable()) {
                                    child3.getBoundsInScreen(touchRect);
                                    scrollRect = new Rect(touchRect);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
                // For isNetflix, the first later sibling that has children and starts in the upper
                // half of the screen becomes scrollRect.
                if (isNetflix) {
                    try {
                        AccessibilityNodeInfo child1 = rootNode.getChild(0);
                        if (child1.getChild(0).isScrollable()) {
                            for (int c = 1; c < child1.getChildCount(); c++) {
                                touchRect = new Rect();
                                AccessibilityNodeInfo child3 = child1.getChild(c);
                                child3.getBoundsInScreen(touchRect);
                                if (child3.getChildCount() > 0 && touchRect.top < screenHeight / 2) {
                                    scrollRect = new Rect(touchRect);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
                // Two hard-coded packages get only the pseudo-regions, with no tree walk.
                if (!currentPackage.equals("com.android.chrome") && !currentPackage.equals("com.imdb.mobile"))
                    collectClickableRects(rootNode);

                // When isPlayStore found no strip during the walk, this fallback takes the first
                // clickable child below the chain of single-child nodes as scrollRect. It then
                // rebuilds the list from scratch with the pseudo-regions added without the package
                // checks.
                if (isPlayStore && scrollRect.width() == 0) {
                    try {
                        // descend through single-child nodes
                        AccessibilityNodeInfo node = rootNode;
                        // The do-while always steps at least one level and stops at the first node
                        // whose child count is not 1. A null child throws, and the catch ends the
                        // fallback.
                        do {
                            node = node.getChild(0);
                        } while (node.getChildCount() == 1);
                        for (int c = 0; c < node.getChildCount(); c++) {
                            touchRect = new Rect();
                            AccessibilityNodeInfo child = node.getChild(c);
                            if (child.isClickable()) {
                                child.getBoundsInScreen(touchRect);
                                scrollRect = new Rect(touchRect);
                                clickableRegions.clear();
                                clickableRegions.add(new TouchRegion(new Rect(0, -1, screenWidth, statusBarHeight), false));
                                if (sidebarTarget && triggerSide == TriggerSide.RIGHT) {
                                    clickableRegions.add(new TouchRegion(new Rect(0, statusBarHeight, statusBarHeight / 2, fullHeight), false));
                                }
                                collectClickableRects(rootNode);
                                break;
                            }
                        }
                    } catch (Exception e) {}
                }
            }

            try {
                // Recycling is wrapped because the root may already be unusable; a failure only
                // clears the field.
                rootNode.recycle();
            } catch (Exception e) {
                rootNode = null;
            }
        }
    }

    /**
     * Chooses the region the cursor snaps to and returns the shared resultRect, which is left
     * empty when nothing is chosen. With sx == -1 it takes the last region in list order that
     * contains (ax, ay). Otherwise it follows the direction from (sx, sy) to (ax, ay). The chosen
     * region also moves the target frame and sets arrowType and the cursor image.
     */
    private Rect findSnapRect(int ax, int ay, int sx, int sy) {
        resultRect.set(0, 0, 0, 0);
        if (!snapEnabled) return resultRect;
        try {
            candidateRegions.clear();
            if (sx == -1) {
                for (int i = 0; i < clickableRegions.size(); i++) {
                    if ((touchRect = new Rect(clickableRegions.get(i).bounds)).contains(ax, ay)) {
                        candidateRegions.add(new TouchRegion(clickableRegions.get(i).bounds, clickableRegions.get(i).scrollable));
                    }
                }
            } else {
                // cursorSize / 2 is integer division before the float factor. With cursorSize 160
                // and snapForce 0.5, factorSize is 40, so regions touching the 80 by 80 box around
                // the cursor centre become candidates.
                int factorSize = (int) (cursorSize / 2 * snapForce);
                for (int i = 0; i < clickableRegions.size(); i++) {
                    // Candidates keep the same Rect objects as clickableRegions.
                    if (clickableRegions.get(i).bounds.intersects(ax - factorSize, ay - factorSize, ax + factorSize, ay + factorSize)) {
                        candidateRegions.add(new TouchRegion(clickableRegions.get(i).bounds, clickableRegions.get(i).scrollable));
                    }
                }
            }
            if (candidateRegions.size() != 0) {
                int maxIndex;
                if (sx != -1) {
                    // extend the movement direction far off screen and pick the region edge it crosses furthest away
                    float slopeX = ax - sx;
                    float slopeY = ay - sy;
                    int bx, by;
                    // A vertical move aims the ray straight up to -screenHeight or down to twice
                    // screenHeight. Otherwise the ray is extended to x = -screenWidth or x = 2 *
                    // screenWidth along the same slope. Moving from (400, 800) to (500, 800) on a
                    // 1080 px screen gives an end point of (2160, 800).
                    if (slopeX == 0.0F) {
                        by = ay < sy ? -screenHeight : screenHeight * 2;
                        bx = ax;
                    } else if (slopeX < 0.0F) {
                        bx = -screenWidth;
                        by = ay - (int) ((screenWidth + ax) / slopeX * slopeY);
                    } else {
                        bx = screenWidth * 2;
                        by = (int) ((screenWidth * 2 - ax) / slopeX * slopeY) + ay;
                    }
                    // Keeps the ray's start off x = 0 and x = screenWidth, the exact left and
                    // right edges of full-width regions such as the status bar strip.
                    if (ax == 0) {
                        ax = 1;
                    }
                    int startX = ax == screenWidth ? screenWidth - 1 : ax;
                    // pWinner starts at the ray's origin, so the first edge crossed always beats
                    // the starting distance of 0.
                    Point pWinner = new Point(startX, ay);
                    maxIndex = -1;
                    for (int i = 0; i < candidateRegions.size(); i++) {
                        Rect rect = candidateRegions.get(i).bounds;
                        touchRect = rect;
                        float leftF = rect.left;
                        float topF = rect.top;
                        float bottomF = rect.bottom;

                        Point p = intersectSegments(startX, ay, bx, by, leftF, topF, leftF, bottomF);
                        if (p.x != -1) {
                            float hitDx = startX - p.x;
                            float hitDy = ay - p.y;
                            double a = Math.sqrt(hitDx * hitDx + hitDy * hitDy);
                            float winDx = startX - pWinner.x;
                            float winDy = ay - pWinner.y;
                            double b = Math.sqrt(winDx * winDx + winDy * winDy);
                            // A farther crossing wins unless the new rect encloses the current
                            // winner. A crossing that is not farther wins only when the current
                            // winner encloses the new rect. So an inner region beats the one
                            // around it, and among unrelated regions the one whose edge is crossed
                            // farthest along the movement wins.
                            if ((a > b && (maxIndex == -1 || !touchRect.contains(candidateRegions.get(maxIndex).bounds))) ||
                                    (a <= b && maxIndex != -1 && candidateRegions.get(maxIndex).bounds.contains(touchRect))) {
                                pWinner.set(p.x, p.y);
                                maxIndex = i;
                            }
                        }
                        // The same test runs for the right, top and bottom edges, so a candidate
                        // can win on any of its four sides.
                        float rightF = rect.right;
                        p = intersectSegments(startX, ay, bx, by, rightF, topF, rightF, bottomF);
                        if (p.x != -1) {
                            float hitDx = startX - p.x;
                            float hitDy = ay - p.y;
                            double a = Math.sqrt(hitDx * hitDx + hitDy * hitDy);
                            float winDx = startX - pWinner.x;
                            float winDy = ay - pWinner.y;
                            double b = Math.sqrt(winDx * winDx + winDy * winDy);
                            if ((a > b && (maxIndex == -1 || !touchRect.contains(candidateRegions.get(maxIndex).bounds))) ||
                                    (a <= b && maxIndex != -1 && candidateRegions.get(maxIndex).bounds.contains(touchRect))) {
                                pWinner.set(p.x, p.y);
                                maxIndex = i;
                            }
                        }
                        p = intersectSegments(startX, ay, bx, by, leftF, topF, rightF, topF);
                        if (p.x != -1) {
                            float hitDx = startX - p.x;
                            float hitDy = ay - p.y;
                            double a = Math.sqrt(hitDx * hitDx + hitDy * hitDy);
                            float winDx = startX - pWinner.x;
                            float winDy = ay - pWinner.y;
                            double b = Math.sqrt(winDx * winDx + winDy * winDy);
                            if ((a > b && (maxIndex == -1 || !touchRect.contains(candidateRegions.get(maxIndex).bounds))) ||
                                    (a <= b && maxIndex != -1 && candidateRegions.get(maxIndex).bounds.contains(touchRect))) {
                                pWinner.set(p.x, p.y);
                                maxIndex = i;
                            }
                        }
                        p = intersectSegments(startX, ay, bx, by, leftF, bottomF, rightF, bottomF);
                        if (p.x != -1) {
                            float hitDx = startX - p.x;
                            float hitDy = ay - p.y;
                            double a = Math.sqrt(hitDx * hitDx + hitDy * hitDy);
                            float winDx = startX - pWinner.x;
                            float winDy = ay - pWinner.y;
                            double b = Math.sqrt(winDx * winDx + winDy * winDy);
                            if ((a > b && (maxIndex == -1 || !touchRect.contains(candidateRegions.get(maxIndex).bounds))) ||
                                    (a <= b && maxIndex != -1 && candidateRegions.get(maxIndex).bounds.contains(touchRect))) {
                                pWinner.set(p.x, p.y);
                                maxIndex = i;
                            }
                        }
                    }
                } else {
                    // Point mode takes the last candidate. The walk adds a node before its
                    // descendants, so this is the most deeply nested match or a sibling listed
                    // later.
                    maxIndex = candidateRegions.size() - 1;
                }

                if (maxIndex != -1) {
                    selectedRegion = candidateRegions.get(maxIndex);
                    Rect rect = selectedRegion.bounds;
                    touchRect = rect;
                    if (targetVisible) {
                        // cursorRect is resultRect, whose contents are copied rather than shared
                        // with any candidate, so this comparison holds for each region chosen.
                        if (rect != cursorRect) {
                            // targetX/targetY become the region's centre, which ACTION_UP reads to
                            // act on the target.
                            targetX = rect.centerX();
                            targetY = touchRect.centerY();
                            // The window is placed so the frame covers the region: a region from x
                            // 100 to 500 has centre 300, giving x = 300 - 200 = 100.
                            targetLayoutParams.x = targetX - touchRect.width() / 2;
                            targetLayoutParams.y = targetY - touchRect.height() / 2;
                            edgeDrawable = new GradientDrawable();
                            edgeDrawable.setShape(GradientDrawable.RECTANGLE);
                            edgeDrawable.setColor(Color.parseColor("#" + targetAlpha + targetColor));
                            // The stroke width is the shorter screen side divided by
                            // targetFrameDiv, 1080 / 100 = 10 px. The fill uses the chosen alpha,
                            // and the stroke is fully opaque.
                            int sw = screenWidth < screenHeight ? screenWidth : screenHeight;
                            if (targetFrameDiv > 0)
                                edgeDrawable.setStroke(sw / targetFrameDiv, Color.parseColor("#ff" + targetColor));
                            else
                                edgeDrawable.setStroke(0, 0);
                            edgeDrawable.setSize(touchRect.width(), touchRect.height());
                            targetView.setBackground(edgeDrawable);
                            showTarget();
                            windowManager.updateViewLayout(targetLayout, targetLayoutParams);
                        }
                    } else
                        hideTarget();

                    ArrowType newArrow;
                    if (showScroll) {
                        // The status bar pseudo-region, marked by top -1, full width and not
                        // scrollable, gets the DOWN arrow.
                        if (touchRect.top == -1 && touchRect.width() == screenWidth && !selectedRegion.scrollable) {
                            cursorView.setImageBitmap(downArrowBitmap);
                            newArrow = ArrowType.DOWN;
                        } else if (selectedRegion.scrollable) {
                            // Same rule as scrollDeltaAt: LEFT when a swipe would bring the next
                            // child in, RIGHT otherwise.
                            if ((touchRect.centerX() > screenWidth / 2 && touchRect.width() <= (int) (screenWidth * 0.6)) ||
                                    (touchRect.width() > (int) (screenWidth * 0.6) && cursorX + cursorSize / 2 > screenWidth / 2)) {
                                cursorView.setImageBitmap(leftArrowBitmap);
                                newArrow = ArrowType.LEFT;
                            } else {
                                cursorView.setImageBitmap(rightArrowBitmap);
                                newArrow = ArrowType.RIGHT;
                            }
                        } else {
                            cursorView.setImageBitmap(cursorBitmap);
                            newArrow = ArrowType.NONE;
                        }
                    } else {
                        cursorView.setImageBitmap(cursorBitmap);
                        newArrow = ArrowType.NONE;
                    }
                    arrowType = newArrow;
                    // Copying the coordinates keeps the returned rect a separate object from the
                    // region list, which the next refresh replaces.
                    resultRect.set(touchRect);
                } else {
                    // Candidates existed, but none of their edges lay on the ray, so the cursor
                    // gets the same reset as when there are no candidates.
                    hideTarget();
                    cursorView.setImageBitmap(cursorBitmap);
                    arrowType = ArrowType.NONE;
                }
            } else {
                hideTarget();
                cursorView.setImageBitmap(cursorBitmap);
                arrowType = ArrowType.NONE;
            }
        } catch (Exception e) {}

        return resultRect;
    }

    /**
     * Returns the package of the first activity that handles the image-capture intent, or "" when
     * none does. refreshTouchRegions leaves out the status bar strip in that package.
     */
    public static String getCameraPackage(Context context, PackageManager packageManager) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (activities.size() > 0) {
            return activities.get(0).activityInfo.packageName;
        }
        return "";
    }

    /**
     * Reads the platform status_bar_height dimension, or 0 when the resource is missing. That
     * value sizes the status bar and sidebar pseudo-regions.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Works whether or not the target window exists; the flag is cleared in both cases.
     */
    private void hideTarget() {
        if (targetView != null)
            targetLayout.setVisibility(View.GONE);
        targetShowing = false;
    }

    /**
     * Hides the bubble and cursor. immediate skips the 200 ms fade and shrink, which orientation
     * changes, screen-off and window events use.
     */
    private void hideCursor(boolean immediate) {
        if (trackerView != null) {
            if (hideAnimated && !immediate) {
                trackerView.animate()
                        .alpha(0.0f)
                        .setDuration(200)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // The end action checks trackerShowing, so a showCursor during the
                                // fade keeps the bubble visible. The alpha is then reset for the
                                // next show.
                                if (!trackerShowing)
                                    trackerLayout.setVisibility(View.GONE);
                                trackerView.setAlpha(1.0f);
                            }
                        });
            } else
                trackerLayout.setVisibility(View.GONE);
        }
        if (cursorView != null) {
            if (hideAnimated && !immediate) {
                cursorView.animate()
                        .scaleX(0.0f)
                        .scaleY(0.0f)
                        .setDuration(200)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                cursorLayout.setVisibility(View.GONE);
                            }
                        });
            } else
                cursorLayout.setVisibility(View.GONE);
        }
        // Cleared before the animations end, so the tracker listener and the timers stop straight
        // away.
        trackerShowing = false;
        hideTarget();
        // Only auto-hide is cancelled here. The idle runnable checks trackerShowing itself and
        // stops posting again.
        handler.removeCallbacks(cursorHideRunnable);
    }

    /**
     * Hides the strips without removing their windows, so showEdgeOverlays can reveal them again
     * cheaply.
     */
    private void hideEdgeOverlays() {
        if (rightEdgeView != null)
            rightEdgeLayout.setVisibility(View.GONE);
        if (leftEdgeView != null)
            leftEdgeLayout.setVisibility(View.GONE);
        overlaysShowing = false;
    }

    /**
     * Draws every cursor and bubble image from the current sizes and colours. It must run again
     * after loadPreferences changes them, as refresh_graphics does. With cursorSize 160, the
     * circle diameter is about 120, which recovers the size chosen in preferences before
     * loadPreferences scaled it by 1.333.
     */
    private void buildBitmaps() {
        float cursorDiameter = cursorSize / 1.333F;
        float strokeThickness = cursorDiameter / 10.0F;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setDither(true);
        paint.setAntiAlias(true);

        Paint sPaint = new Paint();
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeCap(Paint.Cap.ROUND);
        sPaint.setStrokeWidth(strokeThickness);
        sPaint.setDither(true);
        sPaint.setAntiAlias(true);
        // SRC transfer mode makes strokes replace the pixels under them instead of blending, so
        // the ring and dot keep their own alpha over the translucent fill.
        sPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Paint cPaint = new Paint();
        cPaint.setColor(Color.BLACK);
        cPaint.setStrokeCap(Paint.Cap.ROUND);
        cPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Matrix downArrowMatrix = new Matrix();
        // Rotating the right arrow 90 degrees about the centre, clockwise with y pointing down,
        // makes it point down.
        downArrowMatrix.postRotate(90.0F, cursorSize / 2, cursorSize / 2);

        trackerBitmap = Bitmap.createBitmap(trackerWidth, trackerWidth, Bitmap.Config.ARGB_8888);
        Canvas canvasBubble = new Canvas(trackerBitmap);

        // The bubble is a circle filling its square bitmap, shading from the inner colour at the
        // centre to the outer colour at the rim.
        float r = trackerWidth / 2;
        RadialGradient gradient = new RadialGradient(r, r, r,
                Color.parseColor("#" + trackerAlpha + trackerInnerColor), Color.parseColor("#" + trackerAlpha + trackerOuterColor),
                Shader.TileMode.CLAMP);

        Paint ovalPaint = new Paint();
        ovalPaint.setStyle(Paint.Style.FILL);
        ovalPaint.setShader(gradient);
        canvasBubble.drawCircle(r, r, r, ovalPaint);

        cursorBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
        Canvas canvasCursor = new Canvas(cursorBitmap);
        // white and yellow cursors get a grey fill
        String fillColor;
        if (!cursorColor.equals("ffffff") && !cursorColor.equals("ffff00"))
            fillColor = "#" + cursorAlpha + cursorColor;
        else
            fillColor = "#" + cursorAlpha + "808080";
        paint.setColor(Color.parseColor(fillColor));
        float cursorRadius = cursorDiameter / 2.0F;
        canvasCursor.drawCircle(cursorSize / 2, cursorSize / 2, cursorRadius, paint);

        // The ring is diameter / cursorStrokeDiv wide, 12 px for a 120 px diameter and a divisor
        // of 10. It is inset by half its width, radius 60 - 6 = 54, so it stays inside the filled
        // circle.
        float strokeSize = cursorDiameter / cursorStrokeDiv;
        sPaint.setColor(Color.parseColor("#" + cursorColor));
        sPaint.setStrokeWidth(strokeSize);
        float ringRadius = cursorRadius - strokeSize / 2.0F;
        canvasCursor.drawCircle(cursorSize / 2, cursorSize / 2, ringRadius, sPaint);

        // With a round cap, a point stroked at diameter / dotSizeDiv draws a dot of that diameter:
        // 120 / 4 = 30 px.
        sPaint.setStrokeWidth(cursorDiameter / dotSizeDiv);
        canvasCursor.drawPoint(cursorSize / 2, cursorSize / 2, sPaint);

        sPaint.setStrokeWidth(strokeThickness);

        leftArrowBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
        Canvas canvasLeftArrow = new Canvas(leftArrowBitmap);
        // Each arrow image copies the plain cursor, then paints a large fill-coloured disc over
        // the centre, erasing the dot before the triangle is drawn.
        canvasLeftArrow.drawBitmap(cursorBitmap, 0.0F, 0.0F, cPaint);
        cPaint.setColor(Color.parseColor(fillColor));

        // The disc diameter is (int)(0.8 * 120 - 12) = 84 px in the running example.
        float gapWidth = (int) (0.8 * cursorDiameter - strokeSize);
        cPaint.setStrokeWidth(gapWidth);
        canvasLeftArrow.drawPoint(cursorSize / 2, cursorSize / 2, cPaint);

        paint.setColor(sPaint.getColor());
        // Triangle sizes for a 120 px diameter: arrowLength 36, tip 24.1 px from the centre, base
        // 11.9 px behind it, and half-height 27. The left arrow's tip is therefore near x 56 in a
        // 160 px bitmap, with its base near x 92 spanning y 53 to 107.
        float arrowLength = (int) (0.4 * cursorDiameter * 0.75);
        float tipOffset = 0.67F * arrowLength;
        float baseOffset = arrowLength * 0.33F;
        int halfArrowHeight = (int) (cursorDiameter * 0.6 * 0.75) / 2;
        gesturePath = new Path();
        gesturePath.moveTo(cursorSize / 2 - tipOffset, cursorSize / 2);
        gesturePath.lineTo(cursorSize / 2 + baseOffset, cursorSize / 2 - halfArrowHeight);
        gesturePath.lineTo(cursorSize / 2 + baseOffset, cursorSize / 2 + halfArrowHeight);
        gesturePath.close();
        canvasLeftArrow.drawPath(gesturePath, paint);

        rightArrowBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
        Canvas canvasRightArrow = new Canvas(rightArrowBitmap);
        cPaint.setColor(Color.BLACK);
        canvasRightArrow.drawBitmap(cursorBitmap, 0.0F, 0.0F, cPaint);
        cPaint.setColor(Color.parseColor(fillColor));
        cPaint.setStrokeWidth(gapWidth);
        canvasRightArrow.drawPoint(cursorSize / 2, cursorSize / 2, cPaint);

        gesturePath = new Path();
        gesturePath.moveTo(cursorSize / 2 + tipOffset, cursorSize / 2);
        gesturePath.lineTo(cursorSize / 2 - baseOffset, cursorSize / 2 - halfArrowHeight);
        gesturePath.lineTo(cursorSize / 2 - baseOffset, cursorSize / 2 + halfArrowHeight);
        gesturePath.close();
        canvasRightArrow.drawPath(gesturePath, paint);

        downArrowBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
        Canvas canvasDownArrow = new Canvas(downArrowBitmap);
        cPaint.setColor(Color.BLACK);
        // The down arrow is the finished right arrow, rotated about the bitmap centre.
        canvasDownArrow.drawBitmap(rightArrowBitmap, downArrowMatrix, cPaint);

        // The pressed image is the plain cursor with the 84 px disc in the ring colour instead of
        // the small dot.
        pressedBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
        Canvas canvasPressed = new Canvas(pressedBitmap);

        paint.setColor(Color.parseColor(fillColor));
        canvasPressed.drawCircle(cursorSize / 2, cursorSize / 2, cursorRadius, paint);

        sPaint.setStrokeWidth(strokeSize);
        canvasPressed.drawCircle(cursorSize / 2, cursorSize / 2, ringRadius, sPaint);

        sPaint.setStrokeWidth(gapWidth);
        canvasPressed.drawPoint(cursorSize / 2, cursorSize / 2, sPaint);
        sPaint.setStrokeWidth(strokeThickness);

        // pressBitmap is only the disc, and clickBitmap is only the ring. The press view animates
        // these on top of the cursor.
        pressBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
        Canvas canvasPress = new Canvas(pressBitmap);

        sPaint.setStrokeWidth(gapWidth);
        canvasPress.drawPoint(cursorSize / 2, cursorSize / 2, sPaint);

        sPaint.setStrokeWidth(strokeThickness);

        clickBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
        Canvas canvasClick = new Canvas(clickBitmap);

        sPaint.setStrokeWidth(strokeSize);
        canvasClick.drawCircle(cursorSize / 2, cursorSize / 2, ringRadius, sPaint);

        // The pressed arrows draw the triangle in the fill colour over the pressed image's
        // coloured disc. That reverses the colours of the plain arrows.
        leftPressBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
        Canvas canvasLeftPress = new Canvas(leftPressBitmap);
        cPaint.setColor(Color.BLACK);
        canvasLeftPress.drawBitmap(pressedBitmap, 0.0F, 0.0F, cPaint);
        cPaint.setColor(Color.parseColor(fillColor));

        gesturePath = new Path();
        gesturePath.moveTo(cursorSize / 2 - tipOffset, cursorSize / 2);
        gesturePath.lineTo(cursorSize / 2 + baseOffset, cursorSize / 2 - halfArrowHeight);
        gesturePath.lineTo(cursorSize / 2 + baseOffset, cursorSize / 2 + halfArrowHeight);
        gesturePath.close();
        canvasLeftPress.drawPath(gesturePath, cPaint);

        rightPressBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
        Canvas canvasRightPress = new Canvas(rightPressBitmap);
        cPaint.setColor(Color.BLACK);
        canvasRightPress.drawBitmap(pressedBitmap, 0.0F, 0.0F, cPaint);
        cPaint.setColor(Color.parseColor(fillColor));
        gesturePath = new Path();
        gesturePath.moveTo(cursorSize / 2 + tipOffset, cursorSize / 2);
        gesturePath.lineTo(cursorSize / 2 - baseOffset, cursorSize / 2 - halfArrowHeight);
        gesturePath.lineTo(cursorSize / 2 - baseOffset, cursorSize / 2 + halfArrowHeight);
        gesturePath.close();
        canvasRightPress.drawPath(gesturePath, cPaint);

        downPressBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
        Canvas canvasDownPress = new Canvas(downPressBitmap);
        cPaint.setColor(Color.BLACK);
        canvasDownPress.drawBitmap(rightPressBitmap, downArrowMatrix, cPaint);
    }

    /**
     * Loads the blacklist and whitelist package names. When a stored set is empty, an empty set is
     * written back under its key. The lists are copies of the stored sets, so their order is
     * whatever the set yields.
     */
    private void loadLists() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        blacklist = new ArrayList<>();
        Set<String> set = preferences.getStringSet("blacklist", Collections.<String>emptySet());
        if (set.isEmpty()) {
            HashSet<String> newSet = new HashSet<>(blacklist);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet("blacklist", newSet);
            editor.commit();
        } else {
            blacklist = new ArrayList<>(set);
        }

        whitelist = new ArrayList<>();
        set = preferences.getStringSet("whitelist", Collections.<String>emptySet());
        if (set.isEmpty()) {
            HashSet<String> newSet = new HashSet<>(whitelist);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet("whitelist", newSet);
            editor.commit();
        } else {
            whitelist = new ArrayList<>(set);
        }
    }

    /**
     * Maps each stored list choice, a string "0" to "n", to a value. A missing or unknown choice
     * matches no case and keeps the field's previous value, or its Java default on the first call.
     * It also derives all trigger, area and cursor geometry, so screenWidth, screenHeight,
     * baseWidth and landscape must be set before it runs.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = preferences.edit();

        // Sizes measured from the shorter side stay the same when the screen rotates.
        int minScreenLength = screenWidth < screenHeight ? screenWidth : screenHeight;
        switch (preferences.getString("pref_size", "")) {
            case "0": {
                cursorSize = minScreenLength / 12;
                break;
            }
            case "1": {
                cursorSize = minScreenLength / 11;
                break;
            }
            case "2": {
                cursorSize = minScreenLength / 10;
                break;
            }
            case "3": {
                cursorSize = minScreenLength / 9;
                break;
            }
            case "4": {
                cursorSize = minScreenLength / 8;
                break;
            }
            case "5": {
                cursorSize = minScreenLength / 7;
                break;
            }
            case "6": {
                cursorSize = minScreenLength / 6;
                break;
            }
        }
        // The size stored is the chosen one before scaling. Choice "2" on a 1080 px wide screen
        // stores 108, and cursorSize becomes (int)(108 * 1.333) = 143.
        prefsEditor.putInt("cursor_w", cursorSize);

        // The extra third is the bitmap's margin around the circle, which buildBitmaps removes
        // again when it computes the diameter.
        cursorSize = (int) (cursorSize * 1.333F);
        switch (preferences.getString("pref_cursor_color", "")) {
            case "0": {
                cursorColor = "ffffff";
                break;
            }
            case "1": {
                cursorColor = "ffff00";
                break;
            }
            case "2": {
                cursorColor = "ff8000";
                break;
            }
            case "3": {
                cursorColor = "ff0000";
                break;
            }
            case "4": {
                cursorColor = "ff0080";
                break;
            }
            case "5": {
                cursorColor = "00ff00";
                break;
            }
            case "6": {
                cursorColor = "00ff80";
                break;
            }
            case "7": {
                cursorColor = "0000ff";
                break;
            }
        }
        prefsEditor.putString("cursor_color", cursorColor);

        switch (preferences.getString("pref_cursor_stroke", "")) {
            case "0": {
                cursorStrokeDiv = 20;
                break;
            }
            case "1": {
                cursorStrokeDiv = 15;
                break;
            }
            case "2": {
                cursorStrokeDiv = 10;
                break;
            }
            case "3": {
                cursorStrokeDiv = 8;
                break;
            }
            case "4": {
                cursorStrokeDiv = 6;
                break;
            }
        }
        prefsEditor.putInt("cursor_stroke_div", cursorStrokeDiv);

        switch (preferences.getString("pref_cursor_dot", "")) {
            case "0": {
                dotSizeDiv = 6.0f;
                break;
            }
            case "1": {
                dotSizeDiv = 5.0f;
                break;
            }
            case "2": {
                dotSizeDiv = 4.0f;
                break;
            }
            case "3": {
                dotSizeDiv = 3.5f;
                break;
            }
            case "4": {
                dotSizeDiv = 3.0f;
                break;
            }
        }
        prefsEditor.putFloat("dot_size_div", dotSizeDiv);

        switch (preferences.getString("pref_cursor_alpha", "")) {
            case "0": {
                cursorAlpha = "80";
                break;
            }
            case "1": {
                cursorAlpha = "60";
                break;
            }
            case "2": {
                cursorAlpha = "40";
                break;
            }
            case "3": {
                cursorAlpha = "20";
                break;
            }
        }
        prefsEditor.putString("cursor_alpha", cursorAlpha);

        // Turning the target off hides a target that is already showing.
        targetVisible = preferences.getBoolean("pref_show_target", true);
        if (!targetVisible && targetShowing)
            hideTarget();

        switch (preferences.getString("pref_target_color", "")) {
            case "0": {
                targetColor = "ffff00";
                break;
            }
            case "1": {
                targetColor = "ff8000";
                break;
            }
            case "2": {
                targetColor = "ff0000";
                break;
            }
            case "3": {
                targetColor = "ff0080";
                break;
            }
            case "4": {
                targetColor = "00ff00";
                break;
            }
            case "5": {
                targetColor = "00ff80";
                break;
            }
            case "6": {
                targetColor = "0000ff";
                break;
            }
        }
        prefsEditor.putString("target_color", targetColor);

        switch (preferences.getString("pref_target_stroke", "")) {
            case "0": {
                targetFrameDiv = 0;
                break;
            }
            case "1": {
                targetFrameDiv = 200;
                break;
            }
            case "2": {
                targetFrameDiv = 150;
                break;
            }
            case "3": {
                targetFrameDiv = 100;
                break;
            }
            case "4": {
                targetFrameDiv = 75;
                break;
            }
            case "5": {
                targetFrameDiv = 50;
                break;
            }
        }
        prefsEditor.putInt("target_frame_div", targetFrameDiv);

        switch (preferences.getString("pref_target_alpha", "")) {
            case "0": {
                targetAlpha = "48";
                break;
            }
            case "1": {
                targetAlpha = "32";
                break;
            }
            case "2": {
                targetAlpha = "24";
                break;
            }
            case "3": {
                targetAlpha = "16";
                break;
            }
            case "4": {
                targetAlpha = "12";
                break;
            }
        }
        prefsEditor.putString("target_alpha", targetAlpha);

        // Each valid choice also turns on distance mode; this method never sets it back to false.
        switch (preferences.getString("pref_snap_target", "")) {
            case "0": {
                snapForce = 0.25f;
                useDistance = true;
                break;
            }
            case "1": {
                snapForce = 0.5f;
                useDistance = true;
                break;
            }
            case "2": {
                snapForce = 0.75f;
                useDistance = true;
                break;
            }
            case "3": {
                snapForce = 1.0f;
                useDistance = true;
                break;
            }
        }

        // The bubble's diameter, for example 1080 / 4 = 270 px for choice "2".
        switch (preferences.getString("pref_tracker_size", "")) {
            case "0": {
                trackerWidth = minScreenLength / 5;
                break;
            }
            case "1": {
                trackerWidth = (int) (minScreenLength / 4.5);
                break;
            }
            case "2": {
                trackerWidth = minScreenLength / 4;
                break;
            }
            case "3": {
                trackerWidth = (int) (minScreenLength / 3.5);
                break;
            }
            case "4": {
                trackerWidth = (int) (minScreenLength / 3.25);
                break;
            }
            case "5": {
                trackerWidth = minScreenLength / 3;
                break;
            }
            case "6": {
                trackerWidth = (int) (minScreenLength / 2.75);
                break;
            }
        }
        prefsEditor.putInt("tracker_w", trackerWidth);

        switch (preferences.getString("pref_tracker_color", "")) {
            case "0": {
                trackerOuterColor = "a0a0a0";
                trackerInnerColor = "f0f0f0";
                break;
            }
            case "1": {
                trackerOuterColor = "ff8800";
                trackerInnerColor = "ffff80";
                break;
            }
            case "2": {
                trackerOuterColor = "ff0000";
                trackerInnerColor = "ff8080";
                break;
            }
            case "3": {
                trackerOuterColor = "ff0080";
                trackerInnerColor = "ff80ff";
                break;
            }
            case "4": {
                trackerOuterColor = "00ff00";
                trackerInnerColor = "80ff80";
                break;
            }
            case "5": {
                trackerOuterColor = "00ff80";
                trackerInnerColor = "80ffff";
                break;
            }
            case "6": {
                trackerOuterColor = "0000ff";
                trackerInnerColor = "8080ff";
                break;
            }
        }
        prefsEditor.putString("tracker_color_outer", trackerOuterColor);
        prefsEditor.putString("tracker_color_inner", trackerInnerColor);

        switch (preferences.getString("pref_tracker_alpha", "")) {
            case "0": {
                trackerAlpha = "c0";
                break;
            }
            case "1": {
                trackerAlpha = "a0";
                break;
            }
            case "2": {
                trackerAlpha = "80";
                break;
            }
            case "3": {
                trackerAlpha = "60";
                break;
            }
            case "4": {
                trackerAlpha = "40";
                break;
            }
        }
        prefsEditor.putString("tracker_alpha", trackerAlpha);
        // The values above are written back under plain keys in one apply. The settings below are
        // only read.
        prefsEditor.apply();

        hideOnGesture = preferences.getBoolean("pref_tracker_hide_gesture", true);
        hideOnTimeout = preferences.getBoolean("pref_tracker_hide", true);
        switch (preferences.getString("pref_tracker_timeout", "")) {
            case "0": {
                idleDelayMs = 1000;
                break;
            }
            case "1": {
                idleDelayMs = 1500;
                break;
            }
            case "2": {
                idleDelayMs = 2000;
                break;
            }
            case "3": {
                idleDelayMs = 2500;
                break;
            }
            case "4": {
                idleDelayMs = 3000;
                break;
            }
            case "5": {
                idleDelayMs = 3500;
                break;
            }
            case "6": {
                idleDelayMs = 4000;
                break;
            }
            case "7": {
                idleDelayMs = 4500;
                break;
            }
            case "8": {
                idleDelayMs = 5000;
                break;
            }
        }

        switch (preferences.getString("pref_edge_action_type", "")) {
            case "0": {
                edgeActionType = EdgeAction.BACK;
                break;
            }
            case "1": {
                edgeActionType = EdgeAction.HOME;
                break;
            }
            case "2": {
                edgeActionType = EdgeAction.RECENTS;
                break;
            }
            case "3": {
                edgeActionType = EdgeAction.NOTIFICATIONS;
                break;
            }
            case "4": {
                edgeActionType = EdgeAction.QUICK_SETTINGS;
                break;
            }
            case "5": {
                edgeActionType = EdgeAction.SIDEBAR;
                break;
            }
        }

        switch (preferences.getString("pref_edge_action_timeout", "")) {
            case "0": {
                edgeTimeoutMs = 300;
                break;
            }
            case "1": {
                edgeTimeoutMs = 400;
                break;
            }
            case "2": {
                edgeTimeoutMs = 500;
                break;
            }
            case "3": {
                edgeTimeoutMs = 600;
                break;
            }
            case "4": {
                edgeTimeoutMs = 700;
                break;
            }
        }

        // Portrait and landscape keep separate trigger settings, with "pref_l_" keys for
        // landscape, chosen by the current landscape flag.
        switch (preferences.getString(!landscape ? "pref_bottom_trigger" : "pref_l_bottom_trigger", "")) {
            case "0": {
                bottomTrigger = false;
                bottomAligned = false;
                break;
            }
            case "1": {
                bottomTrigger = true;
                bottomAligned = false;
                break;
            }
            case "2": {
                bottomTrigger = false;
                bottomAligned = true;
                break;
            }
        }

        switch (preferences.getString(!landscape ? "pref_cursor_area" : "pref_l_cursor_area", "")) {
            case "0": {
                fullAreaCursor = true;
                break;
            }
            case "1": {
                fullAreaCursor = false;
                break;
            }
        }

        // Strip thickness as a fraction of baseWidth, which is screenWidth / 11.25 at connect
        // time: choice "2" gives 96 / 2 = 48 px.
        switch (preferences.getString(!landscape ? "pref_trigger_width" : "pref_l_trigger_width", "")) {
            case "0": {
                edgeThickness = baseWidth / 4;
                break;
            }
            case "1": {
                edgeThickness = baseWidth / 3;
                break;
            }
            case "2": {
                edgeThickness = baseWidth / 2;
                break;
            }
            case "3": {
                edgeThickness = baseWidth * 3 / 5;
                break;
            }
            case "4": {
                edgeThickness = baseWidth * 3 / 4;
                break;
            }
            case "5": {
                edgeThickness = baseWidth * 5 / 6;
                break;
            }
            case "6": {
                edgeThickness = baseWidth;
                break;
            }
        }

        // Gap below the tracker area as a fraction of the screen height: choice "1" on 2400 px
        // gives 120.
        switch (preferences.getString(!landscape ? "pref_bottom_margin" : "pref_l_bottom_margin", "")) {
            case "0": {
                bottomMargin = 0;
                break;
            }
            case "1": {
                bottomMargin = screenHeight / 20;
                break;
            }
            case "2": {
                bottomMargin = screenHeight / 10;
                break;
            }
            case "3": {
                bottomMargin = (int) (screenHeight / 6.667f);
                break;
            }
            case "4": {
                bottomMargin = screenHeight / 5;
                break;
            }
            case "5": {
                bottomMargin = screenHeight / 4;
                break;
            }
            case "6": {
                bottomMargin = (int) (screenHeight / 3.333f);
                break;
            }
        }

        switch (preferences.getString(!landscape ? "pref_scale_x" : "pref_l_scale_x", "")) {
            case "0": {
                triggerScaleX = 1.75f;
                break;
            }
            case "1": {
                triggerScaleX = 2.00f;
                break;
            }
            case "2": {
                triggerScaleX = 2.25f;
                break;
            }
            case "3": {
                triggerScaleX = 2.50f;
                break;
            }
            case "4": {
                triggerScaleX = 2.75f;
                break;
            }
            case "5": {
                triggerScaleX = 3.00f;
                break;
            }
            case "6": {
                triggerScaleX = 3.25f;
                break;
            }
            case "7": {
                triggerScaleX = 3.50f;
                break;
            }
            case "8": {
                triggerScaleX = 3.75f;
                break;
            }
            case "9": {
                triggerScaleX = 4.00f;
                break;
            }
        }

        switch (preferences.getString(!landscape ? "pref_scale_y" : "pref_l_scale_y", "")) {
            case "0": {
                triggerScaleY = 1.75f;
                break;
            }
            case "1": {
                triggerScaleY = 2.00f;
                break;
            }
            case "2": {
                triggerScaleY = 2.25f;
                break;
            }
            case "3": {
                triggerScaleY = 2.50f;
                break;
            }
            case "4": {
                triggerScaleY = 2.75f;
                break;
            }
            case "5": {
                triggerScaleY = 3.00f;
                break;
            }
            case "6": {
                triggerScaleY = 3.25f;
                break;
            }
            case "7": {
                triggerScaleY = 3.50f;
                break;
            }
            case "8": {
                triggerScaleY = 3.75f;
                break;
            }
            case "9": {
                triggerScaleY = 4.00f;
                break;
            }
        }

        // Selects the package filter that onAccessibilityEvent applies.
        switch (preferences.getString("pref_filter", "")) {
            case "0": {
                filterMode = 0;
                break;
            }
            case "1": {
                filterMode = 1;
                break;
            }
            case "2": {
                filterMode = 2;
                break;
            }
        }

        switch (preferences.getString("pref_vibrate_longpress_duration", "")) {
            case "0": {
                longpressVibrateMs = 50;
                break;
            }
            case "1": {
                longpressVibrateMs = 100;
                break;
            }
            case "2": {
                longpressVibrateMs = 200;
                break;
            }
        }

        switch (preferences.getString("pref_vibrate_context_action_duration", "")) {
            case "0": {
                contextVibrateMs = 50;
                break;
            }
            case "1": {
                contextVibrateMs = 100;
                break;
            }
            case "2": {
                contextVibrateMs = 200;
                break;
            }
        }

        switch (preferences.getString("pref_vibrate_enter_duration", "")) {
            case "0": {
                enterVibrateMs = 50;
                break;
            }
            case "1": {
                enterVibrateMs = 100;
                break;
            }
            case "2": {
                enterVibrateMs = 200;
                break;
            }
        }

        switch (preferences.getString("pref_vibrate_hide_duration", "")) {
            case "0": {
                hideVibrateMs = 50;
                break;
            }
            case "1": {
                hideVibrateMs = 100;
                break;
            }
            case "2": {
                hideVibrateMs = 200;
                break;
            }
        }

        switch (preferences.getString("pref_vibrate_edge_action_duration", "")) {
            case "0": {
                edgeVibrateMs = 50;
                break;
            }
            case "1": {
                edgeVibrateMs = 100;
                break;
            }
            case "2": {
                edgeVibrateMs = 200;
                break;
            }
        }

        showScroll = preferences.getBoolean("pref_show_scroll", false);
        longPressMode = preferences.getBoolean("pref_longpress_mode", false);
        dragMode = preferences.getBoolean("pref_drag_mode", false);
        topBar = preferences.getBoolean("pref_top_bar", false);
        landscapeEnabled = preferences.getBoolean("pref_landscape_enabled", false);

        hideKeyboard = preferences.getBoolean("pref_hide_keyboard", true);
        hideOnOutside = preferences.getBoolean("pref_hide_on_outside_touch", true);
        edgeActionEnabled = preferences.getBoolean("pref_edge_action", false);
        enterEffect = preferences.getBoolean("pref_effect_enter", false);

        vibrateOnLongpress = preferences.getBoolean("pref_vibrate_longpress", false);
        vibrateOnEnter = preferences.getBoolean("pref_vibrate_enter", false);
        vibrateOnHide = preferences.getBoolean("pref_vibrate_hide", false);
        vibrateOnContext = preferences.getBoolean("pref_vibrate_context_action", false);
        vibrateOnEdge = preferences.getBoolean("pref_vibrate_edge_action", false);

        if (!landscape) {
            leftTriggerEnabled = preferences.getBoolean("pref_left_trigger", true);
            rightTriggerEnabled = preferences.getBoolean("pref_right_trigger", true);
            showTrackerArea = preferences.getBoolean("pref_show_tracker_area", false);
        } else {
            leftTriggerEnabled = preferences.getBoolean("pref_l_left_trigger", true);
            rightTriggerEnabled = preferences.getBoolean("pref_l_right_trigger", true);
            showTrackerArea = preferences.getBoolean("pref_l_show_tracker_area", false);
        }

        int width = screenWidth;
        rightEdgeX = width - edgeThickness;
        leftEdgeX = 0;

        // The area always stays baseWidth clear of the bottom on top of the chosen margin; with
        // margin 0 and baseWidth 96, this is 96.
        int triggerBottomMargin = bottomMargin + baseWidth;

        // In portrait the area is width / scaleX wide and sits baseWidth in from its edge. With
        // 1080 px and scale 2.0, the right area starts at 1080 - (540 + 96) = 444 and the left one
        // at 96.
        if (!landscape) {
            areaWidth = (int) (width / triggerScaleX);
            rightAreaX = width - (areaWidth + baseWidth);
            leftAreaX = baseWidth;
            cursorSpanX = width;

            // In full-area mode the remaining height is split between area and cursor span in the
            // ratio 1 : scaleY. On 2400 px with scale 2.0: (2400 - 96) / 3 = 768 for the area, and
            // 2304 - 768 = 1536 for the cursor. Otherwise the cursor spans the whole height and
            // the area is 2400 / 2.0 = 1200 tall.
            if (fullAreaCursor) {
                areaHeight = (int) ((screenHeight - triggerBottomMargin) / (triggerScaleY + 1.0F));
                cursorSpanY = screenHeight - triggerBottomMargin - areaHeight;
            } else {
                cursorSpanY = screenHeight;
                areaHeight = (int) (cursorSpanY / triggerScaleY);
            }
        } else {
            // In landscape the vertical mapping always spans the full height. In full-area mode
            // the width is split between area and cursor span, and the cursor span shrinks to what
            // is left.
            cursorSpanY = screenHeight;
            areaHeight = (int) (cursorSpanY / triggerScaleY);
            leftAreaX = baseWidth;

            if (fullAreaCursor) {
                areaWidth = (int) ((width - triggerBottomMargin) / (triggerScaleX + 1.0F));
                rightAreaX = width - (baseWidth + areaWidth);
                width = width - triggerBottomMargin - areaWidth;
            } else {
                areaWidth = (int) (width / triggerScaleX);
                rightAreaX = width - (areaWidth + baseWidth);
            }
            cursorSpanX = width;
        }

        // When bottom-aligned in portrait full-area mode, the cursor range starts below the area:
        // 96 + 768 = 864, so the cursor covers y 864 to 2400.
        if (fullAreaCursor && bottomAligned && !landscape)
            cursorOffsetY = triggerBottomMargin + areaHeight;
        else
            cursorOffsetY = 0;

        // By default the area's bottom sits bottomMargin above the screen bottom: 2400 - 768 =
        // 1632. Bottom-aligned puts its top at bottomMargin from the top. A bottom trigger keeps
        // it baseWidth above the bottom.
        if (!bottomTrigger) {
            if (bottomAligned)
                edgeY = bottomMargin;
            else
                edgeY = screenHeight - (areaHeight + bottomMargin);
        } else {
            edgeY = screenHeight - (areaHeight + baseWidth);
        }
        areaY = edgeY;
    }

    /**
     * Exact match against each stored package name; an empty list blacklists nothing.
     */
    private boolean isBlacklisted(String packageName) {
        boolean result = false;
        for (int i = 0; i < blacklist.size(); i++)
            if (blacklist.get(i).equals(packageName)) {
                result = true;
                break;
            }
        return result;
    }

    /**
     * This app's own package always passes, so its own screens keep the edges in whitelist mode.
     */
    private boolean isWhitelisted(String packageName) {
        if (packageName.equals(getApplicationContext().getPackageName())) return true;

        for (int i = 0; i < whitelist.size(); i++)
            if (whitelist.get(i).equals(packageName))
                return true;
        return false;
    }

    // Intersection of segment (ax, ay)-(bx, by) with segment (cx, cy)-(dx, dy), or (-1, -1) if they don't cross.
    private Point intersectSegments(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy) {
        // Solves both segments in parametric form. ua is the position along the first segment and
        // ub along the second, and a crossing needs both in [0, 1]. Parallel segments make div
        // zero, so ua and ub become infinite or NaN, fail the range test, and give (-1, -1).
        float segDy = dy - cy;
        float rayDx = bx - ax;
        float segDx = dx - cx;
        float rayDy = by - ay;
        float div = segDy * rayDx - segDx * rayDy;
        float yDiffA = ay - cy;
        float xDiffA = ax - cx;
        float ua = (segDx * yDiffA - segDy * xDiffA) / div;
        float ub = (yDiffA * rayDx - xDiffA * rayDy) / div;
        // Example: (0, 0)-(10, 0) against (5, -5)-(5, 5) gives div 100 and ua = ub = 0.5, so the
        // crossing is (5, 0).
        if (ua >= 0.0F && ua <= 1.0F && ub >= 0.0F && ub <= 1.0F) {
            return new Point((int) (ax + rayDx * ua), (int) (ay + ua * rayDy));
        }
        return new Point(-1, -1);
    }

    /**
     * Reads one slot's settings under keys that end in "_" plus the slot position. The slot text
     * fields are overwritten on every call.
     */
    private SlotSettings loadSlotSettings(int position) {
        SlotSettings appSlot = new SlotSettings();

        numberBuilder.delete(0, numberBuilder.length());
        numberBuilder.append(position);
        slotIndexText = numberBuilder.toString();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        appSlot.packageName = prefs.getString("pname_" + slotIndexText, "");
        appSlot.slot = prefs.getInt("cur_slot_" + slotIndexText, 0);

        int currentSlot = appSlot.slot;
        numberBuilder.delete(0, numberBuilder.length());
        numberBuilder.append(currentSlot);
        slotNumberText = numberBuilder.toString();
        // The playback keys put "-slot" before the position only for a non-zero current slot.
        // Position 2 reads "playback_len_2" in slot 0 and "playback_len-3_2" in slot 3.
        if (currentSlot == 0)
            slotSuffix = "";
        else
            slotSuffix = "-" + slotNumberText;

        // Every key has a default, so a slot with nothing stored still loads fully.
        appSlot.intervalMs = prefs.getInt("interval_" + slotIndexText, 20);
        appSlot.lengthMs = prefs.getInt("len_" + slotIndexText, 0);
        appSlot.durationMs = prefs.getInt("duration_" + slotIndexText, 10);
        appSlot.randomRate = prefs.getInt("random_rate_" + slotIndexText, 0);

        appSlot.playbackLength = prefs.getInt("playback_len" + slotSuffix + "_" + slotIndexText, 1);
        appSlot.playbackRate = prefs.getInt("playback_rate" + slotSuffix + "_" + slotIndexText, 50);
        appSlot.playbackDuration = prefs.getInt("playback_duration" + slotSuffix + "_" + slotIndexText, 10);
        appSlot.playbackNormalDuration = prefs.getInt("playback_normal_duration" + slotSuffix + "_" + slotIndexText, 10);
        appSlot.playbackLongpressDuration = prefs.getInt("playback_longpress_duration" + slotSuffix + "_" + slotIndexText, 60);

        appSlot.panelPos.x = prefs.getInt("panel_pos_x_" + slotIndexText, 0);
        appSlot.panelPos.y = prefs.getInt("panel_pos_y_" + slotIndexText, 0);
        appSlot.panelPosLeft.x = prefs.getInt("panel_pos_l_x_" + slotIndexText, 0);
        appSlot.panelPosLeft.y = prefs.getInt("panel_pos_l_y_" + slotIndexText, 0);

        appSlot.activated = prefs.getBoolean("activated_" + slotIndexText, false);
        appSlot.activatedLeft = prefs.getBoolean("activated_l_" + slotIndexText, false);
        appSlot.hidden = prefs.getBoolean("hidden_" + slotIndexText, false);
        appSlot.hiddenLeft = prefs.getBoolean("hidden_l_" + slotIndexText, false);
        appSlot.inRight = prefs.getBoolean("in_right_" + slotIndexText, false);
        appSlot.inRightLeft = prefs.getBoolean("in_right_l_" + slotIndexText, false);
        appSlot.oldX = prefs.getInt("old_x_" + slotIndexText, 0);
        appSlot.oldXLeft = prefs.getInt("old_lx_" + slotIndexText, 0);
        appSlot.offsetX = prefs.getInt("offset_x_" + slotIndexText, 0);
        appSlot.offsetY = prefs.getInt("offset_y_" + slotIndexText, 0);
        appSlot.offsetXLeft = prefs.getInt("offset_x_l_" + slotIndexText, 0);
        appSlot.offsetYLeft = prefs.getInt("offset_y_l_" + slotIndexText, 0);

        appSlot.recordMode = prefs.getBoolean("record_mode_" + slotIndexText, false);
        appSlot.hasRecorded = prefs.getBoolean("has_recorded_" + slotIndexText, false);

        appSlot.clickPos.x = prefs.getInt("click_pos_x_" + slotIndexText, 0);
        appSlot.clickPos.y = prefs.getInt("click_pos_y_" + slotIndexText, 0);
        appSlot.clickPosLeft.x = prefs.getInt("click_pos_l_x_" + slotIndexText, 0);
        appSlot.clickPosLeft.y = prefs.getInt("click_pos_l_y_" + slotIndexText, 0);

        appSlot.click2Exists = prefs.getBoolean("click2_exists_" + slotIndexText, false);
        appSlot.click2ExistsLeft = prefs.getBoolean("click2_exists_l_" + slotIndexText, false);
        appSlot.click2Pos.x = prefs.getInt("click2_pos_x_" + slotIndexText, 0);
        appSlot.click2Pos.y = prefs.getInt("click2_pos_y_" + slotIndexText, 0);
        appSlot.click2PosLeft.x = prefs.getInt("click2_pos_l_x_" + slotIndexText, 0);
        appSlot.click2PosLeft.y = prefs.getInt("click2_pos_l_y_" + slotIndexText, 0);
        appSlot.click3Exists = prefs.getBoolean("click3_exists_" + slotIndexText, false);
        appSlot.click3ExistsLeft = prefs.getBoolean("click3_exists_l_" + slotIndexText, false);
        appSlot.click3Pos.x = prefs.getInt("click3_pos_x_" + slotIndexText, 0);
        appSlot.click3Pos.y = prefs.getInt("click3_pos_y_" + slotIndexText, 0);
        appSlot.click3PosLeft.x = prefs.getInt("click3_pos_l_x_" + slotIndexText, 0);
        appSlot.click3PosLeft.y = prefs.getInt("click3_pos_l_y_" + slotIndexText, 0);
        appSlot.click4Exists = prefs.getBoolean("click4_exists_" + slotIndexText, false);
        appSlot.click4ExistsLeft = prefs.getBoolean("click4_exists_l_" + slotIndexText, false);
        appSlot.click4Pos.x = prefs.getInt("click4_pos_x_" + slotIndexText, 0);
        appSlot.click4Pos.y = prefs.getInt("click4_pos_y_" + slotIndexText, 0);
        appSlot.click4PosLeft.x = prefs.getInt("click4_pos_l_x_" + slotIndexText, 0);
        appSlot.click4PosLeft.y = prefs.getInt("click4_pos_l_y_" + slotIndexText, 0);
        appSlot.click5Exists = prefs.getBoolean("click5_exists_" + slotIndexText, false);
        appSlot.click5ExistsLeft = prefs.getBoolean("click5_exists_l_" + slotIndexText, false);
        appSlot.click5Pos.x = prefs.getInt("click5_pos_x_" + slotIndexText, 0);
        appSlot.click5Pos.y = prefs.getInt("click5_pos_y_" + slotIndexText, 0);
        appSlot.click5PosLeft.x = prefs.getInt("click5_pos_l_x_" + slotIndexText, 0);
        appSlot.click5PosLeft.y = prefs.getInt("click5_pos_l_y_" + slotIndexText, 0);
        appSlot.click6Exists = prefs.getBoolean("click6_exists_" + slotIndexText, false);
        appSlot.click6ExistsLeft = prefs.getBoolean("click6_exists_l_" + slotIndexText, false);
        appSlot.click6Pos.x = prefs.getInt("click6_pos_x_" + slotIndexText, 0);
        appSlot.click6Pos.y = prefs.getInt("click6_pos_y_" + slotIndexText, 0);
        appSlot.click6PosLeft.x = prefs.getInt("click6_pos_l_x_" + slotIndexText, 0);
        appSlot.click6PosLeft.y = prefs.getInt("click6_pos_l_y_" + slotIndexText, 0);
        appSlot.click7Exists = prefs.getBoolean("click7_exists_" + slotIndexText, false);
        appSlot.click7ExistsLeft = prefs.getBoolean("click7_exists_l_" + slotIndexText, false);
        appSlot.click7Pos.x = prefs.getInt("click7_pos_x_" + slotIndexText, 0);
        appSlot.click7Pos.y = prefs.getInt("click7_pos_y_" + slotIndexText, 0);
        appSlot.click7PosLeft.x = prefs.getInt("click7_pos_l_x_" + slotIndexText, 0);
        appSlot.click7PosLeft.y = prefs.getInt("click7_pos_l_y_" + slotIndexText, 0);
        appSlot.click8Exists = prefs.getBoolean("click8_exists_" + slotIndexText, false);
        appSlot.click8ExistsLeft = prefs.getBoolean("click8_exists_l_" + slotIndexText, false);
        appSlot.click8Pos.x = prefs.getInt("click8_pos_x_" + slotIndexText, 0);
        appSlot.click8Pos.y = prefs.getInt("click8_pos_y_" + slotIndexText, 0);
        appSlot.click8PosLeft.x = prefs.getInt("click8_pos_l_x_" + slotIndexText, 0);
        appSlot.click8PosLeft.y = prefs.getInt("click8_pos_l_y_" + slotIndexText, 0);
        appSlot.click9Exists = prefs.getBoolean("click9_exists_" + slotIndexText, false);
        appSlot.click9ExistsLeft = prefs.getBoolean("click9_exists_l_" + slotIndexText, false);
        appSlot.click9Pos.x = prefs.getInt("click9_pos_x_" + slotIndexText, 0);
        appSlot.click9Pos.y = prefs.getInt("click9_pos_y_" + slotIndexText, 0);
        appSlot.click9PosLeft.x = prefs.getInt("click9_pos_l_x_" + slotIndexText, 0);
        appSlot.click9PosLeft.y = prefs.getInt("click9_pos_l_y_" + slotIndexText, 0);
        appSlot.bright = prefs.getBoolean("bright_" + slotIndexText, false);

        return appSlot;
    }

    /**
     * Replaces idleRunnable with one that, after pressDuration + 100 ms, re-collects regions and
     * re-snaps in the direction from prevX/prevY. It repeats every 200 ms while the tracker shows,
     * so the snap follows the screen after the app reacts to a tap or scroll. Callers remove the
     * earlier runnable first, because removeCallbacks only reaches the instance the field holds.
     */
    private void postIdleTimer(long pressDuration) {
        idleRunnable = new Runnable() {
            @Override
            public void run() {
                if (trackerShowing) {
                    refreshTouchRegions();
                    // Re-snapping uses the saved direction origin, so the result matches the
                    // region chosen by the last move where possible.
                    cursorRect = findSnapRect(cursorX + cursorSize / 2, cursorY + cursorSize / 2, prevX, prevY);
                    Log.d("MotionScroll", "re-positioning cursor");
                    if (trackerShowing) {
                        // The repost goes through the field, which points at this same runnable
                        // until postIdleTimer runs again.
                        handler.postDelayed(idleRunnable, 200L);
                        Log.d("MotionScroll", "IDLE TIMER POSTED");
                    }
                }
            }
        };
        handler.postDelayed(idleRunnable, pressDuration + 100L);
        Log.d("MotionScroll", "IDLE TIMER POSTED");
    }

    /**
     * Each remove method detaches the view, removes its wrapper window and nulls the view field,
     * so the matching create method will build it again. Each does nothing when its window does
     * not exist.
     */
    private void removeCursorView() {
        if (cursorView != null) {
            cursorLayout.removeView(cursorPressView);
            cursorLayout.removeView(cursorView);
            windowManager.removeView(cursorLayout);
            cursorView = null;
        }
    }

    private void removeTargetView() {
        if (targetView != null) {
            targetLayout.removeView(targetView);
            windowManager.removeView(targetLayout);
            targetView = null;
        }
    }

    private void removeRightAreaView() {
        if (rightAreaView != null) {
            rightAreaLayout.removeView(rightAreaView);
            windowManager.removeView(rightAreaLayout);
            rightAreaView = null;
        }
    }

    private void removeLeftAreaView() {
        if (leftAreaView != null) {
            leftAreaLayout.removeView(leftAreaView);
            windowManager.removeView(leftAreaLayout);
            leftAreaView = null;
        }
    }

    private void removeTracker() {
        if (trackerView != null) {
            trackerLayout.removeView(trackerView);
            windowManager.removeView(trackerLayout);
            trackerView = null;
        }
    }

    private void removeRightEdgeView() {
        if (rightEdgeView != null) {
            rightEdgeLayout.removeView(rightEdgeView);
            windowManager.removeView(rightEdgeLayout);
            Log.d("MotionScroll", "OVERLAY REMOVED");
            rightEdgeView = null;
        }
    }

    private void removeLeftEdgeView() {
        if (leftEdgeView != null) {
            leftEdgeLayout.removeView(leftEdgeView);
            windowManager.removeView(leftEdgeLayout);
            Log.d("MotionScroll", "OVERLAY2 REMOVED");
            leftEdgeView = null;
        }
    }

    /**
     * Resolves the default home activity's package, or "" when the result has no activity info.
     * The sidebar strip is left out on that package.
     */
    String getHomePackage() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        ActivityInfo activityInfo = getPackageManager().resolveActivity(intent, 0).activityInfo;
        if (activityInfo != null) {
            return activityInfo.packageName;
        }
        return "";
    }

    /**
     * Acts only on window changes in live mode. It decides whether the edge strips should show for
     * the active package, orientation and keyboard state, and returns early when nothing needs
     * hiding.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (liveMode && event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            boolean itsviable;

            // A root or package that cannot be read counts as allowed, so the strips are not
            // hidden by failed lookups.
            if (filterMode != 0) {
                try { rootNode = getRootInActiveWindow(); } catch (Exception e) { rootNode = null; }
                if (rootNode != null) {
                    try { currentPackage = (String) rootNode.getPackageName(); } catch (Exception e) { currentPackage = null; }
                    String packageName = currentPackage;
                    if (packageName != null) {
                        if (filterMode == 1) // check if package in blacklist
                            itsviable = !isBlacklisted(packageName);
                        else if (filterMode == 2) // check if package in whitelist
                            itsviable = isWhitelisted(packageName);
                        else
                            itsviable = true;
                    } else
                        itsviable = true;
                    try { rootNode.recycle(); } catch (Exception e) { rootNode = null; }
                } else
                    itsviable = true;
            } else
                itsviable = true;

            // With landscape off, the strips show only in portrait. In landscape, or while a
            // keyboard shows with hideKeyboard on, the cursor is hidden at once and the strips are
            // hidden.
            if (!landscapeEnabled) {
                WindowManager systemWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                systemWindowManager.getDefaultDisplay().getMetrics(displayMetrics);

                // Orientation here comes from the app-area metrics, and the flag is updated
                // without reloading geometry.
                landscape = displayMetrics.heightPixels < displayMetrics.widthPixels;
                boolean keyboardEvent = false;
                if (hideKeyboard && !landscape && itsviable)
                    keyboardEvent = isKeyboardShowing();
                if (itsviable && !landscape && !keyboardEvent) {
                    if (!overlaysShowing)
                        showEdgeOverlays();
                    return;
                }

                if (trackerShowing)
                    hideCursor(true); // don't show cursor exit animation
                if (!overlaysShowing)
                    return;
            } else {
                boolean keyboardEvent = false;
                if (hideKeyboard && itsviable)
                    keyboardEvent = isKeyboardShowing();

                boolean landscapeEvent = false;
                // With landscape on, an orientation change reloads all geometry from the new real
                // size and re-creates the strips. The check is skipped while the package is
                // filtered out, or while a keyboard shows with hideKeyboard on.
                if ((!hideKeyboard || !keyboardEvent) && itsviable) {
                    WindowManager systemWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    systemWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
                    int widthPixels = displayMetrics.widthPixels;
                    int heightPixels = displayMetrics.heightPixels;
                    boolean isLandscape = heightPixels < widthPixels;
                    landscapeEvent = isLandscape != landscape;

                    if (landscapeEvent) {
                        landscape = isLandscape;
                        if (trackerShowing)
                            hideCursor(true);
                        screenWidth = widthPixels;
                        screenHeight = heightPixels;
                        loadPreferences();
                        removeRightEdgeView();
                        removeLeftEdgeView();
                        showEdgeOverlays();
                    }
                }
                if (landscapeEvent)
                    return;

                // With the orientation unchanged, the strips show when allowed and no keyboard
                // blocks them; otherwise they hide as in portrait.
                if (itsviable && !keyboardEvent) {
                    if (!overlaysShowing)
                        showEdgeOverlays();
                    return;
                }

                if (trackerShowing)
                    hideCursor(true); // don't show cursor exit animation
                if (!overlaysShowing)
                    return;
            }
            hideEdgeOverlays();
        }
    }

    /**
     * Unregisters both receivers, removes every overlay window, stops the long-press and idle
     * timers, and records that the service is no longer running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each unregister is wrapped so that a receiver that was never registered cannot stop the
        // clean-up.
        try { unregisterReceiver(commandReceiver); } catch (Exception e) {}
        try { unregisterReceiver(screenOffReceiver); } catch (Exception e) {}

        removeTracker();
        removeCursorView();
        removeTargetView();
        removeRightEdgeView();
        removeLeftEdgeView();
        removeRightAreaView();
        removeLeftAreaView();
        handler.removeCallbacks(longPressRunnable);
        handler.removeCallbacks(idleRunnable);

        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("service_running", false);
        prefsEditor.apply();
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Sets everything up in the order it depends on. First come the screen metrics, then the
     * lists, then baseWidth before loadPreferences, which uses it. buildBitmaps follows once sizes
     * and colours are known, edgeTouchListener is assigned before the strips that use it, and
     * finally every window is created hidden.
     */
    @Override
    public void onServiceConnected() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("service_running", true);
        prefsEditor.apply();

        AccessibilityServiceInfo asi = getServiceInfo();
        // Without this flag, getWindows in isKeyboardShowing would not list the keyboard window.
        asi.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        setServiceInfo(asi);

        commandReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
        filter.addAction("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
        // From API 33 the receiver is registered as not exported. Older versions restrict it
        // instead with a permission named after this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(commandReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

        vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);

        // The single exclusion rect that OverlayImageView.onLayout fills. It must exist before the
        // first overlay is laid out.
        exclusionRects.add(new Rect());

        WindowManager systemWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics include the system bars and set the working screen size. The app-area
        // metrics set only fullHeight.
        systemWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        int realScreenWidth = displayMetrics.widthPixels;
        int realScreenHeight = displayMetrics.heightPixels;

        DisplayMetrics appMetrics = new DisplayMetrics();
        systemWindowManager.getDefaultDisplay().getMetrics(appMetrics);
        fullHeight = appMetrics.heightPixels;

        landscape = realScreenHeight < realScreenWidth;
        screenWidth = realScreenWidth;
        screenHeight = realScreenHeight;

        touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        // Half the screen area: 1080 * 2400 * 0.5 = 1,296,000 square pixels.
        maxClickableArea = (int) (screenWidth * screenHeight * 0.5);

        statusBarHeight = getStatusBarHeight();

        // Clears currentlyTracing on either outcome, which allows outside-touch hiding again.
        gestureCallback = new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                super.onCancelled(gestureDescription);
                currentlyTracing = false;
            }

            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                super.onCompleted(gestureDescription);
                currentlyTracing = false;
            }
        };

        // Used only for the pass-through tap, after which the hidden strips come back.
        overlayRestoreCallback = new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                super.onCancelled(gestureDescription);
                showEdgeOverlays();
            }

            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                super.onCompleted(gestureDescription);
                showEdgeOverlays();
            }
        };

        loadLists();
        // 1080 / 11.25 = 96 px, the unit for strip thickness and area insets. It is computed once
        // here and is not recomputed on rotation.
        baseWidth = (int) (screenWidth / 11.25F);

        loadPreferences();
        buildBitmaps();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        gestureThreshold = screenWidth / 50;

        appSettings = new ArrayList<>();
        appCount = prefs.getInt("num_apps", 0);
        // Loads one SlotSettings per stored slot index, in index order.
        for (int set = 0; set < appCount; set++) {
            appSettings.add(loadSlotSettings(set));
        }

        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Turning the screen off hides the cursor at once.
        registerReceiver(screenOffReceiver = new ScreenOffReceiver(), screenOffFilter);

        homePackage = getHomePackage();
        cameraPackage = getCameraPackage(this, getPackageManager());

        edgeTouchListener = new View.OnTouchListener() {
            // Per-touch state of the edge listener. tracking means this swipe brought up the
            // cursor. tapCandidate means the finger stayed within slop. hiddenByGesture stops a
            // second trigger in the same touch. quickHide means the cursor was pushed back out
            // within edgeTimeoutMs.
            private int touchX, touchY;
            private int downX, downY;
            private boolean tracking;
            private boolean tapCandidate;
            private boolean quickHide;
            private boolean hiddenByGesture;
            // hideArmed is set only once the cursor has been fully on screen. On the 1080 px
            // example the right-side cursor starts off the edge, and the finger must pass left of
            // x 984 before pushing back out can hide it.
            private boolean hideArmed;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        tapCandidate = true;
                        quickHide = false;
                        hiddenByGesture = false;
                        hideArmed = false;
                        if (useDistance)
                            touchPoints.clear();
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        // The down point becomes the first direction origin for snapping.
                        prevX = downX;
                        prevY = downY;
                        tracking = false;
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
                        int dx = downX - touchX;
                        int dy = downY - touchY;
                        int adx = Math.abs(dx);
                        int ady = Math.abs(dy);
                        if (adx > touchSlop || ady > touchSlop) {
                            tapCandidate = false;
                        }
                        // Side strips trigger when the horizontal travel exceeds gestureThreshold,
                        // and bottom strips on vertical travel: 21 px on a 1080 px screen. The
                        // half of the screen where the finger went down picks the side.
                        if (!tracking && !hiddenByGesture && (!bottomTrigger && adx > gestureThreshold || bottomTrigger && ady > gestureThreshold)) {
                            if (downX < screenWidth / 2)
                                triggerSide = TriggerSide.LEFT;
                            else
                                triggerSide = TriggerSide.RIGHT;
                            Log.d("MotionScroll", "trigger_type = " + String.valueOf(triggerSide));

                            // In landscape full-area mode the left side's cursor range is moved to
                            // the right part of the screen by the width the area leaves unused.
                            if (landscape && fullAreaCursor && triggerSide == TriggerSide.LEFT)
                                leftCursorOffset = screenWidth - cursorSpanX;
                            else
                                leftCursorOffset = 0;

                            // Regions are refreshed before the cursor appears, so its first snap
                            // uses the current screen.
                            refreshTouchRegions();
                            showCursor();
                            tracking = true;
                            Log.d("MotionScroll", "tracking = " + tracking);
                            handler.removeCallbacks(idleRunnable);
                            Log.d("MotionScroll", "IDLE TIMER CANCELLED");
                            handler.removeCallbacks(cursorHideRunnable);
                            Log.d("MotionScroll", "CURSOR TIMER CANCELLED");

                            // Opens the quick-hide window, which a delayed runnable closes after
                            // edgeTimeoutMs.
                            justTriggered = true;
                            justTriggeredRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    justTriggered = false;
                                    Log.d("MotionScroll", "just_triggered = " + justTriggered);
                                }
                            };
                            handler.postDelayed(justTriggeredRunnable, edgeTimeoutMs);
                            Log.d("MotionScroll", "just_triggered = " + justTriggered);

                            if (vibrateOnEnter) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                    vibrator.vibrate(enterVibrateMs);
                                else {
                                    vibrationEffect = VibrationEffect.createOneShot(enterVibrateMs, VibrationEffect.DEFAULT_AMPLITUDE);
                                    vibrator.vibrate(vibrationEffect, audioAttributes);
                                }
                            }
                        }

                        // Here the bubble is centred under the finger, with no grab offset, so the
                        // raw finger position and the bubble centre are the same point in the
                        // mapping.
                        if (tracking) {
                            // move tracker
                            trackerX = touchX - trackerWidth / 2;
                            trackerLayoutParams.x = trackerX;
                            trackerY = touchY - trackerWidth / 2;
                            trackerLayoutParams.y = trackerY;
                            windowManager.updateViewLayout(trackerLayout, trackerLayoutParams);

                            switch (triggerSide) {
                                case RIGHT: {
                                    cursorX = cursorSpanX * (touchX - rightAreaX) / areaWidth - cursorSize / 2;
                                    break;
                                }
                                case LEFT: {
                                    cursorX = leftCursorOffset + cursorSpanX * (touchX - leftAreaX) / areaWidth - cursorSize / 2;
                                    break;
                                }
                            }

                            cursorY = cursorOffsetY + cursorSpanY * (touchY - areaY) / areaHeight - cursorSize / 2;

                            if (hideOnGesture && hideArmed &&
                                    ((triggerSide == TriggerSide.RIGHT && cursorX > screenWidth - cursorSize / 2)
                                            || (triggerSide == TriggerSide.LEFT && cursorX < -cursorSize / 2))) {
                                // Hiding within the just-triggered window skips the animation and
                                // marks the touch for the edge action at ACTION_UP. The edge
                                // vibration length is used only in that quick case.
                                quickHide = justTriggered;
                                hideCursor(quickHide);
                                hiddenByGesture = true;
                                tracking = false;
                                Log.d("MotionScroll", "tracking = " + tracking);
                                if (vibrateOnHide || (edgeActionEnabled && quickHide && vibrateOnEdge)) {
                                    int ms;
                                    if (quickHide && vibrateOnEdge)
                                        ms = edgeVibrateMs;
                                    else
                                        ms = hideVibrateMs;
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                        vibrator.vibrate(ms);
                                    else {
                                        vibrationEffect = VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE);
                                        vibrator.vibrate(vibrationEffect, audioAttributes);
                                    }
                                }
                            }

                            // Clamps the cursor to at most half off screen, then arms hiding once
                            // it lies fully within the horizontal limit and above the bottom
                            // limit.
                            if (triggerSide == TriggerSide.RIGHT) {
                                if (cursorX < -cursorSize / 2)
                                    cursorX = -cursorSize / 2;
                                if (cursorX > screenWidth - cursorSize / 2)
                                    cursorX = screenWidth - cursorSize / 2;
                                if (cursorX < screenWidth - cursorSize / 2 && cursorY < screenHeight - cursorSize / 2)
                                    hideArmed = true;
                            } else {
                                if (cursorX > screenWidth - cursorSize / 2)
                                    cursorX = screenWidth - cursorSize / 2;
                                if (cursorX < -cursorSize / 2)
                                    cursorX = -cursorSize / 2;
                                if (cursorX > -cursorSize / 2 && cursorY < screenHeight - cursorSize / 2)
                                    hideArmed = true;
                            }
                            cursorLayoutParams.x = cursorX;
                            // With a bottom trigger or in landscape, pushing the cursor below the
                            // screen also hides it, under the same quick-hide rules.
                            if (hideOnGesture && (bottomTrigger || landscape) && hideArmed && cursorY - cursorSize / 2 > screenHeight) {
                                quickHide = justTriggered;
                                hideCursor(quickHide);
                                hiddenByGesture = true;
                                tracking = false;
                                Log.d("MotionScroll", "tracking = " + tracking);
                                if (vibrateOnHide || (edgeActionEnabled && quickHide && vibrateOnEdge)) {
                                    int ms;
                                    if (quickHide && vibrateOnEdge)
                                        ms = edgeVibrateMs;
                                    else
                                        ms = hideVibrateMs;
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                        vibrator.vibrate(ms);
                                    else {
                                        vibrationEffect = VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE);
                                        vibrator.vibrate(vibrationEffect, audioAttributes);
                                    }
                                }
                            }
                            if (cursorY < -cursorSize / 2)
                                cursorY = -cursorSize / 2;
                            cursorLayoutParams.y = cursorY;
                            windowManager.updateViewLayout(cursorLayout, cursorLayoutParams);

                            // Snapping runs only while the cursor is still tracking after the hide
                            // tests, using the same distance or point mode as the tracker
                            // listener.
                            if (tracking) {
                                if (useDistance) {
                                    int cursorCenterX = cursorX + cursorSize / 2, cursorCenterY = cursorY + cursorSize / 2;
                                    boolean isTracing = false;
                                    // minimum distance from an earlier point before a directional snap is done
                                    int minDistPx = screenWidth / 15;
                                    for (int idx = touchPoints.size() - 1; idx >= 0; idx--) {
                                        prevX = touchPoints.get(idx).x;
                                        prevY = touchPoints.get(idx).y;
                                        double dist = Math.sqrt((cursorCenterY - prevY) * (cursorCenterY - prevY) + (cursorCenterX - prevX) * (cursorCenterX - prevX));
                                        if (dist >= minDistPx) {
                                            Log.d("MotionScroll", "dist = " + dist);
                                            isTracing = true;
                                            break;
                                        }
                                    }
                                    if (isTracing)
                                        cursorRect = findSnapRect(cursorX + cursorSize / 2, cursorY + cursorSize / 2, prevX, prevY);
                                    touchPoints.add(new Point(cursorX + cursorSize / 2, cursorY + cursorSize / 2));
                                    return true;
                                }
                                cursorRect = findSnapRect(cursorX + cursorSize / 2, cursorY + cursorSize / 2, -1, -1);
                            }
                        }

                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
                        // A swipe that showed the cursor leaves it up with the auto-hide and idle
                        // timers running, and the next touch goes to the bubble.
                        if (tracking) {
                            if (hideOnTimeout) {
                                cursorHideRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (trackerShowing) {
                                            hideCursor(false);
                                            Log.d("MotionScroll", "TIMEOUT: Hide tracker");
                                            handler.removeCallbacks(idleRunnable);
                                            Log.d("MotionScroll", "IDLE TIMER CANCELLED");
                                        }
                                    }
                                };
                                handler.postDelayed(cursorHideRunnable, idleDelayMs);
                                Log.d("MotionScroll", "CURSOR TIMER POSTED");
                            }
                            postIdleTimer(0L);
                        } else if (edgeActionEnabled && quickHide) {
                            switch (edgeActionType) {
                                case BACK: {
                                    performGlobalAction(GLOBAL_ACTION_BACK);
                                    break;
                                }
                                case HOME: {
                                    performGlobalAction(GLOBAL_ACTION_HOME);
                                    break;
                                }
                                case RECENTS: {
                                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                                    break;
                                }
                                case NOTIFICATIONS: {
                                    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                                    break;
                                }
                                case QUICK_SETTINGS: {
                                    performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                                    break;
                                }
                                case SIDEBAR: {
                                    gestureBuilder = new GestureDescription.Builder();
                                    gesturePath = new Path();
                                    gesturePath.moveTo(screenWidth / 20, screenHeight / 2);
                                    gesturePath.lineTo(screenWidth - screenWidth / 20, screenHeight / 2);
                                    gestureBuilder.addStroke(new GestureDescription.StrokeDescription(gesturePath, 0L, 300L));
                                    gesture = gestureBuilder.build();
                                    dispatchGesture(gesture, gestureCallback, null);
                                    currentlyTracing = true;
                                    Log.d("MotionScroll", "clicking = " + currentlyTracing);
                                    Log.d("MotionScroll", "dispatchGesture");
                                    break;
                                }
                            }
                        } else if (tapCandidate && !clickSuppressed) {
                            // pass the tap through to the app below once the overlays are out of the way
                            hideEdgeOverlays();
                            gestureBuilder = new GestureDescription.Builder();
                            gesturePath = new Path();
                            gesturePath.moveTo(touchX, touchY);
                            gestureBuilder.addStroke(new GestureDescription.StrokeDescription(gesturePath, 0L, 20L));
                            gesture = gestureBuilder.build();
                            Runnable passThroughRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    dispatchGesture(gesture, overlayRestoreCallback, null);
                                }
                            };
                            // The tap is dispatched 100 ms later rather than at once, so it runs
                            // after the visibility change has been handled. overlayRestoreCallback
                            // brings the strips back when it ends.
                            handler.postDelayed(passThroughRunnable, 100L);
                        }

                        return true;
                    }
                }
                return false;
            }
        };

        // Edge windows are created whether or not live mode is on, but outside live mode they are
        // hidden straight away.
        liveMode = prefs.getBoolean("pref_live", false);

        if (rightTriggerEnabled)
            createRightEdgeView();
        if (leftTriggerEnabled)
            createLeftEdgeView();

        if (!liveMode)
            hideEdgeOverlays();

        // Creating the bubble, target and cursor windows now, hidden, lets the show methods later
        // just change visibility.
        createTracker();
        if (trackerLayout != null)
            trackerLayout.setVisibility(View.GONE);
        createTargetView();
        if (targetLayout != null)
            targetLayout.setVisibility(View.GONE);
        createCursorView();
        if (cursorLayout != null)
            cursorLayout.setVisibility(View.GONE);
    }

    /**
     * Handles the "command" extra from the listener actions. Most commands return after acting.
     * Only refresh_live with live mode off and deactivate fall through to hiding the edge strips.
     */
    class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("command") == null)
                return;
            // Re-reads the live switch. Turning it on shows the strips; turning it off hides the
            // cursor and then the strips.
            if (intent.getStringExtra("command").equals("refresh_live")) {
                liveMode = prefs.getBoolean("pref_live", false);
                if (liveMode) {
                    showEdgeOverlays();
                    return;
                }
                if (trackerShowing)
                    hideCursor(false);
            } else if (intent.getStringExtra("command").equals("show_overlay")) {
                if (rightTriggerEnabled)
                    createRightEdgeView();
                if (leftTriggerEnabled)
                    createLeftEdgeView();
                if (!liveMode)
                    hideEdgeOverlays();
                createTracker();
                if (trackerLayout != null)
                    trackerLayout.setVisibility(View.GONE);
                createTargetView();
                if (targetLayout != null)
                    targetLayout.setVisibility(View.GONE);
                createCursorView();
                if (cursorLayout != null)
                    cursorLayout.setVisibility(View.GONE);
                return;
            } else if (intent.getStringExtra("command").equals("report")) {
                Intent reply = new Intent("com.pelrovik.smartcursor.ACT_LISTENER_SERVICE");
                reply.putExtra("message", "ready");
                sendBroadcast(reply);
                return;
            } else if (intent.getStringExtra("command").equals("refresh_values")) {
                loadPreferences();
                return;
            } else if (intent.getStringExtra("command").equals("refresh_graphics")) {
                loadPreferences();

                Intent reply = new Intent("com.pelrovik.smartcursor.SETTINGS_LISTENER_SERVICE");
                reply.putExtra("message", "values_ready");
                sendBroadcast(reply);

                buildBitmaps();
                if (trackerShowing && trackerView != null)
                    trackerView.setImageBitmap(trackerBitmap);
                return;
            } else if (intent.getStringExtra("command").equals("refresh_zones")) {
                loadPreferences();
                removeRightEdgeView();
                removeLeftEdgeView();
                showEdgeOverlays();
                return;
            } else if (intent.getStringExtra("command").equals("show_zones")) {
                removeRightEdgeView();
                removeLeftEdgeView();
                zonesVisible = true;
                showEdgeOverlays();
                return;
            } else if (intent.getStringExtra("command").equals("hide_zones")) {
                removeRightEdgeView();
                removeLeftEdgeView();
                zonesVisible = false;
                showEdgeOverlays();
                return;
            } else if (intent.getStringExtra("command").equals("show_trigger")) {
                removeRightEdgeView();
                removeLeftEdgeView();
                zonesVisible = true;
                triggerVisible = true;
                showEdgeOverlays();
                return;
            } else if (intent.getStringExtra("command").equals("hide_trigger")) {
                removeRightEdgeView();
                removeLeftEdgeView();
                zonesVisible = false;
                triggerVisible = false;
                showEdgeOverlays();
                return;
            } else if (intent.getStringExtra("command").equals("refresh_lists")) {
                loadLists();
                return;
            } else if (intent.getStringExtra("command").equals("refresh_app_setting")) {
                // Replaces one slot's settings when the index is inside the loaded list; other
                // indexes are ignored.
                int index = intent.getIntExtra("app_num", 0);
                if (appSettings != null && index >= 0 && index < appSettings.size())
                    appSettings.set(index, loadSlotSettings(index));
                return;
            } else if (intent.getStringExtra("command").equals("enable_landscape")) {
                WindowManager systemWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                systemWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
                screenWidth = displayMetrics.widthPixels;
                screenHeight = displayMetrics.heightPixels;

                loadPreferences();
                removeRightEdgeView();
                removeLeftEdgeView();
                showEdgeOverlays();
                return;
            } else if (intent.getStringExtra("command").equals("disable_landscape")) {
                WindowManager systemWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                systemWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
                screenHeight = displayMetrics.widthPixels;
                screenWidth = displayMetrics.heightPixels;

                loadPreferences();
                if (trackerShowing)
                    hideCursor(false);
                removeRightEdgeView();
                removeLeftEdgeView();
                return;
            } else if (intent.getStringExtra("command").equals("deactivate")) {
                if (trackerShowing)
                    hideCursor(false);
            } else {
                // recents opens the recents screen, disable turns the service off with
                // disableSelf, and any other command is ignored.
                if (intent.getStringExtra("command").equals("recents")) {
                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                    return;
                }
                if (intent.getStringExtra("command").equals("disable")) {
                    disableSelf();
                }
                return;
            }

            hideEdgeOverlays();
        }
    }

    /**
     * Hides the cursor at once, without animation, when the screen turns off.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (trackerShowing)
                hideCursor(true);
        }
    }

    /**
     * Holds one slot's persisted values, filled by loadSlotSettings. Fields ending in Left come
     * from the "_l_" keys, and each click position has an Exists flag.
     */
    private class SlotSettings {
        private boolean activated;
        private boolean activatedLeft;
        private boolean hidden;
        private boolean hiddenLeft;
        private boolean inRight;
        private boolean inRightLeft;
        private Point panelPos = new Point(0, 0);
        private Point panelPosLeft = new Point(0, 0);
        private int oldX;
        private int oldXLeft;
        private int offsetX;
        private int offsetY;
        private int offsetXLeft;
        private int offsetYLeft;

        // playback settings
        private int playbackLength;
        private int playbackDuration;
        private int playbackNormalDuration;
        private int playbackLongpressDuration;
        private int playbackRate;

        // click positions
        private Point clickPos = new Point(0, 0);
        private Point clickPosLeft = new Point(0, 0);
        private Point click2Pos = new Point(0, 0);
        private Point click2PosLeft = new Point(0, 0);
        private Point click3Pos = new Point(0, 0);
        private Point click3PosLeft = new Point(0, 0);
        private Point click4Pos = new Point(0, 0);
        private Point click4PosLeft = new Point(0, 0);
        private Point click5Pos = new Point(0, 0);
        private Point click5PosLeft = new Point(0, 0);
        private Point click6Pos = new Point(0, 0);
        private Point click6PosLeft = new Point(0, 0);
        private Point click7Pos = new Point(0, 0);
        private Point click7PosLeft = new Point(0, 0);
        private Point click8Pos = new Point(0, 0);
        private Point click8PosLeft = new Point(0, 0);
        private Point click9Pos = new Point(0, 0);
        private Point click9PosLeft = new Point(0, 0);
        private String packageName;
        private int slot;
        private int intervalMs;
        private int lengthMs;
        private int durationMs;
        private int randomRate;
        private boolean recordMode;
        private boolean hasRecorded;
        private boolean click2Exists;
        private boolean click3Exists;
        private boolean click2ExistsLeft;
        private boolean click3ExistsLeft;
        private boolean click4Exists;
        private boolean bright;

        private boolean click4ExistsLeft;
        private boolean click5Exists;
        private boolean click5ExistsLeft;
        private boolean click6Exists;
        private boolean click6ExistsLeft;
        private boolean click7Exists;
        private boolean click7ExistsLeft;
        private boolean click8Exists;
        private boolean click8ExistsLeft;
        private boolean click9Exists;
        private boolean click9ExistsLeft;
    }

    /**
     * Image view used for the touchable edge and tracker windows. Each layout copies its bounds
     * into the shared exclusion rect.
     */
    private class OverlayImageView extends android.support.v7.widget.AppCompatImageView {
        public OverlayImageView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // All instances share one rect, so each layout overwrites it with that view's bounds.
            // touchRect is pointed at it as well, which is why touchRect cannot be treated as a
            // private scratch rect.
            touchRect = exclusionRects.get(0);
            touchRect.left = left;
            touchRect.top = top;
            touchRect.right = right;
            touchRect.bottom = bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // keep system back gestures from stealing touches on this view
                setSystemGestureExclusionRects(exclusionRects);
            }
        }
    }

    /**
     * One snap region: its bounds and whether it came from a short scrollable node. Scrollable
     * regions get arrow cursors and horizontal swipes.
     */
    private class TouchRegion {
        private Rect bounds;
        private boolean scrollable;

        private TouchRegion(Rect bounds, boolean scrollable) {
            this.bounds = bounds;
            this.scrollable = scrollable;
        }
    }

    /**
     * Edge actions, chosen by pref_edge_action_type from 0 to 5, that run when the cursor is
     * pushed back off its edge within edgeTimeoutMs.
     */
    private enum EdgeAction {
        BACK,
        HOME,
        RECENTS,
        NOTIFICATIONS,
        QUICK_SETTINGS,
        SIDEBAR
    }

    /**
     * Cursor modes set by findSnapRect. LEFT and RIGHT mark scrollable regions by swipe direction,
     * DOWN marks the status bar strip, and NONE is a plain target.
     */
    private enum ArrowType {
        LEFT,
        RIGHT,
        DOWN,
        NONE
    }

    /**
     * The edge that started the session, taken from the half of the screen where the edge touch
     * went down.
     */
    private enum TriggerSide {
        LEFT,
        RIGHT
    }
}
