package io.visualised.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After a restart, for an app that was kept running: it tries to open itself
 * again, and posts a notice that opens it when tapped.
 */
public class Booted extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
		// Nothing happens after a restart unless the app was set to keep running.
		if (!context.getSharedPreferences("visualised", Context.MODE_PRIVATE).getBoolean("kept_running", false)) return;
		Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Opening straight away may be refused, so the notice below is still posted.
		try {context.startActivity(open);} catch(RuntimeException e) {/* starting may not be allowed here */}

		NotificationManager notices = context.getSystemService(NotificationManager.class);
		if (notices == null) return;
		// The channel is made once and reused after that.
		if (notices.getNotificationChannel("restarted") == null)
			notices.createNotificationChannel(new NotificationChannel("restarted", "After a restart",
				NotificationManager.IMPORTANCE_HIGH));
		String name = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		notices.notify(9003, new Notification.Builder(context, "restarted")
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(name + " stopped when the phone restarted")
			.setContentText("Tap to start it again.")
			.setContentIntent(PendingIntent.getActivity(context, 3, open, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT))
			.setAutoCancel(true).build());
		}
}
