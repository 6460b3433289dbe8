/*
 * Checks the start-at-boot preference, off by default, on each broadcast and only then passes the
 * intent to BootService.enqueue. With the setting off, nothing is scheduled.
 */
package com.meldelio.bopup.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * At boot, with "start at boot" on, enqueues BootService, which starts ClientService.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("general_startup_checkbox", false)) {
            BootService.enqueue(context, intent);
        }
    }
}
