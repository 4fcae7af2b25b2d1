/*
 * Robolectric tests that drive the quick-settings tile and system broadcasts against an
 * accessibility service started through ServiceHarness. They then check the stored live-mode
 * preference, the tile state, which overlay layouts are showing and the commands sent. Each tile
 * click or broadcast is followed by idle() before anything is asserted.
 */
package com.pelrovik.replaybutton;

import static com.pelrovik.replaybutton.ServiceHarness.commands;
import static com.pelrovik.replaybutton.ServiceHarness.prefs;
import static com.pelrovik.replaybutton.ServiceHarness.idle;
import static com.pelrovik.replaybutton.ServiceHarness.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import com.pelrovik.smartcursor1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TileAndReceiverTest {

    @Test
    public void tileClickFlipsLiveModeAndTheServiceFollows() {
        AccService service = ServiceHarness.start();
        QSTileService tile = Robolectric.setupService(QSTileService.class);

        // The second click must undo the first. Each preference read uses a default opposite to
        // the expected value (false, then true), so a missing key fails both checks.
        tile.onClick();
        idle();
        assertTrue(prefs().getBoolean("pref_live", false));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertTrue(showing(service, "rightEdgeLayout"));

        tile.onClick();
        idle();
        assertFalse(prefs().getBoolean("pref_live", true));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertFalse(showing(service, "rightEdgeLayout"));
    }

    @Test
    public void tileShowsUnavailableWhileTheServiceIsNotRunning() {
        QSTileService tile = Robolectric.setupService(QSTileService.class);
        // Before the service starts, adding the tile must toast that the service is not running,
        // and listening must mark the tile unavailable.
        tile.onTileAdded();
        assertEquals(ServiceHarness.app().getString(R.string.toast_service_not_running), ShadowToast.getTextOfLatestToast());
        tile.onStartListening();
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());

        AccService service = ServiceHarness.start();
        // The toast record is cleared so the null check below proves that adding the tile now
        // shows no toast.
        ShadowToast.reset();
        tile.onTileAdded();
        assertNull(ShadowToast.getLatestToast());
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // The tile picks up live mode only on a fresh onStartListening call.
        ServiceHarness.goLive(service);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void screenStateBroadcastsReachTheService() {
        AccService service = ServiceHarness.start();
        ServiceHarness.goLive(service);
        ServiceHarness.swipeInAndHold(service);
        assertTrue(showing(service, "trackerLayout"));

        ServiceHarness.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The overlays are checked only after a further 300 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(showing(service, "trackerLayout"));
        assertFalse(showing(service, "rightEdgeLayout"));

        ServiceHarness.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ServiceHarness.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        List<String> sent = commands();
        // Only the last three commands are compared, because starting, going live and swiping may
        // send others. The test expects screen-off, user-present and configuration broadcasts to
        // yield deactivate, activate and configuration_changed, in that order.
        assertEquals(List.of("deactivate", "activate", "configuration_changed"), sent.subList(sent.size() - 3, sent.size()));
    }
}
