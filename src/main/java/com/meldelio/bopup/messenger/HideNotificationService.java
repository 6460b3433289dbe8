/*
 * Started service whose one command goes to the foreground with a bare notification under id 1. It
 * then leaves the foreground, removing that notification, and stops itself.
 */
package com.meldelio.bopup.messenger;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Below SDK 26: takes over ClientService's foreground notification (same id) and leaves the
 * foreground with it, so that the notification goes away while ClientService keeps running.
 */
public class HideNotificationService extends Service {
	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		// getNotification is the build call available on old SDKs. The small icon is set because a
		// foreground notification needs one.
		startForeground(1, builder.getNotification());
		stopForeground(true);
		stopSelf();
		// Not sticky: the system need not restart it after it is killed, since no work is left.
		return START_NOT_STICKY;
	}
}
