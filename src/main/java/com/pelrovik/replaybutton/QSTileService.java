/*
 * Backs a quick settings tile that flips the "pref_live" setting shared with MainActivity and
 * tells the accessibility service to refresh with a "refresh_live" broadcast. It reads
 * "service_running" to show the tile as unavailable while the service is off, and shows a toast if
 * the tile is added in that state.
 */
package com.pelrovik.replaybutton;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.widget.Toast;

import com.pelrovik.smartcursor1.R;

public class QSTileService extends TileService {


    @Override
    public void onClick() {
        // Toggle live mode and update the tile to match.


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The new value is the opposite of the stored one; a missing key counts as off, so the
        // first click turns live on.
        boolean liveState = prefs.getBoolean("pref_live", false);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("pref_live", !liveState);
        prefsEditor.apply();

        // getQsTile can return null; the preference write and the broadcast still happen then.
        Tile tile = getQsTile();
        if( tile != null)
        {
            tile.setState(!liveState ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }

        Intent intent = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
        intent.setPackage(getPackageName());
        intent.putExtra("command", "refresh_live");
        sendBroadcast(intent);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean liveState = prefs.getBoolean("pref_live", false);
        // AccService sets "service_running" when it connects and clears it in onDestroy.
        boolean serviceRunning = prefs.getBoolean("service_running", false);

        Tile tile = getQsTile();
        String debug = "tile == null";

        if( tile != null)
        {
            // Without a running service the tile shows as unavailable whatever the live value is,
            // so the tile does not offer a toggle that could not take effect.
            if(serviceRunning)
                tile.setState( liveState ? Tile.STATE_ACTIVE: Tile.STATE_INACTIVE);

            else
                tile.setState(Tile.STATE_UNAVAILABLE);

            tile.updateTile();

            debug = "tile updated";
        }
        Log.d("MotionScroll",debug);

    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean serviceRunning = prefs.getBoolean("service_running", false);

        if( !serviceRunning)
            Toast.makeText(getApplicationContext(), R.string.toast_service_not_running, Toast.LENGTH_LONG).show();
    }
}
