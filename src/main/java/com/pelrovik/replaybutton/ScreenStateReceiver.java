/*
 * Turns three system broadcasts into commands for another component. Screen off becomes
 * "deactivate", user present (the device was unlocked) becomes "activate", and a configuration
 * change becomes "configuration_changed". Each command goes out as a "command" extra on a new
 * broadcast with one custom action, which reaches whatever receiver is registered for that action
 * string. Any other action is ignored.
 */
package com.pelrovik.replaybutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // All three branches reuse this variable, and only the command extra differs between them.
        Intent i;
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            i = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            i.putExtra("command", "deactivate");
            context.sendBroadcast(i);
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            i = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            i.putExtra("command", "activate");
            context.sendBroadcast(i);
        } else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            i = new Intent("com.pelrovik.smartcursor.ACC_LISTENER_SERVICE");
            i.putExtra("command", "configuration_changed");
            // The broadcast names no target class, so it is delivered only if some receiver is
            // registered for this action string.
            context.sendBroadcast(i);

        }


    }

}
