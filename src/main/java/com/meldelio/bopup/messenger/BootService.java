/*
 * A JobIntentService that starts ClientService as a foreground service, with autorun set to true,
 * for each enqueued work item.
 */
package com.meldelio.bopup.messenger;

import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BootService extends JobIntentService {
    /**
     * Job id 1000 identifies this service's work queue, so every enqueue for it must use the same
     * id.
     */
    public static void enqueue(Context context, Intent work) { JobIntentService.enqueueWork(context, new ComponentName(context, BootService.class), 1000, work); }
    // Starts the client service, which connects with the saved credentials
    @Override
    protected void onHandleWork(Intent intent) { ContextCompat.startForegroundService(this, new Intent(this, ClientService.class).putExtra("autorun", true)); }
    @Override
    public void onDestroy() { super.onDestroy(); }
}
