package io.visualised.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/** The foreground service, showing an ongoing notification while an app is running */
public class Running extends Service {

	private static final String CHANNEL = "running";

	/** Keeps the cpu awake while the service runs, for six hours at most */
	private PowerManager.WakeLock awake;


	@Override public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onDestroy() {
		// The lock is not reference counted, so one release frees it however many times it was
		// acquired.
		if (awake != null && awake.isHeld()) awake.release();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int start) {
		// The intent is null when the system restarts the service, so the name falls back.
		String name = intent == null ? null : intent.getStringExtra("name");

		/* The channel, created once, quiet */
		NotificationManager notifications = getSystemService(NotificationManager.class);
		// Creating the channel only once keeps any settings the user changed on it.
		if (notifications != null && notifications.getNotificationChannel(CHANNEL) == null)
			notifications.createNotificationChannel(
					new NotificationChannel(CHANNEL, "Apps running in the background",
							NotificationManager.IMPORTANCE_LOW));

		/* The notification, naming the app, tapping it bringing MainActivity back */
		Intent back = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = new Notification.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle((name == null || name.isEmpty() ? "An app" : name) + " is running")
				.setContentText("Tap to go back to it.")
				.setContentIntent(PendingIntent.getActivity(this, 1, back,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true)
				.build();
		// From API 34 a foreground service must name its type when it starts.
		if (Build.VERSION.SDK_INT >= 34)
			startForeground(9001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		else startForeground(9001, notification);

		/* Keep the cpu on, for six hours at most */
		PowerManager power = getSystemService(PowerManager.class);
		// The lock is made once per service; later starts only acquire it again, which restarts
		// the six hour timeout.
		if (awake == null && power != null) {
			awake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "visualised:running");
			awake.setReferenceCounted(false);
		}
		if (awake != null) awake.acquire(6 * 60 * 60 * 1000L);

		// Not sticky, so the system does not restart the service once it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		/* Swiped away, the service stops with it */
		stopSelf();
	}
}
