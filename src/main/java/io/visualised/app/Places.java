/*
 * Keeps a capped JSON log of connects and disconnects for the Bluetooth devices the user chose to
 * watch. The watched addresses live in shared preferences, and onReceive checks each broadcast
 * against them. A connect is logged at once. A disconnect keeps the broadcast alive with goAsync
 * while it gathers a location fix and barometer reading, then logs the entry and posts a notice.
 * log and paired return JSON strings for the rest of the app, and note and log share the class
 * lock, so a read and a rewrite in this process never overlap.
 */
package io.visualised.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Logs connects and disconnects of watched Bluetooth devices; on a disconnect it also
// notes where the phone was and tells the user.
public class Places extends BroadcastReceiver {
	/**
	 * Notification channel id, created the first time tell posts a notice.
	 */
	private static final String CHANNEL = "places";
	/**
	 * Largest number of entries the log file holds.
	 */
	private static final int KEEP = 50;

	public static boolean allowed(Context context, String permission) {
		return context.checkSelfPermission(permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	public static boolean bluetoothAllowed(Context context) {
		// Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so reading device names
		// needs no check there.
		return Build.VERSION.SDK_INT < 31
				|| allowed(context, Manifest.permission.BLUETOOTH_CONNECT);
	}

	// Adds the device address to the watched set, or removes it.
	public static void choose(Context context, String address, boolean watch) {
		// chosen returns a copy, so the set can be changed and written back; adding an address
		// already present changes nothing.
		Set<String> chosen = chosen(context);
		if (watch) {
			chosen.add(address);
		} else {
			chosen.remove(address);
		}
		prefs(context).edit().putStringSet("devices", chosen).apply();
	}

	public static Set<String> chosen(Context context) {
		// Copies the stored set, because the instance getStringSet returns must not be modified.
		return new HashSet<>(prefs(context).getStringSet("devices", new HashSet<>()));
	}

	private static File file(Context context) {
		return new File(context.getFilesDir(), "bluetooth-log.json");
	}

	// The stored log as a JSON array, newest first; "[]" when it can't be read.
	public static synchronized String log(Context context) {
		try (FileInputStream in = new FileInputStream(file(context))) {
			// A missing file throws here, so the first read, before anything is noted, gives "[]".
			return new String(Apps.readAll(in, 1 << 20), java.nio.charset.StandardCharsets.UTF_8);
		} catch (IOException missing) {
			return "[]";
		}
	}

	// Puts the entry in front of the log, keeping at most KEEP entries.
	private static synchronized void note(Context context, JSONObject entry) {
		try {
			JSONArray past;
			// A log that can't be parsed, say one cut short by an interrupted write, counts as empty.
			try { past = new JSONArray(log(context)); }
			catch (JSONException unreadable) { past = new JSONArray(); }
			JSONArray kept = new JSONArray();
			kept.put(entry);
			// The new entry takes the first slot, so with 50 past entries only the 49 newest are
			// copied and the oldest is dropped.
			for (int i = 0; i < past.length() && kept.length() < KEEP; i++) {
				kept.put(past.get(i));
			}
			// Replaces the whole file.
			try (FileOutputStream out = new FileOutputStream(file(context))) {
				// Holding the class lock here keeps log from reading a half-written file within
				// this process.
				out.write(kept.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			}
		} catch (JSONException | IOException e) {
		}
	}

	// Bonded devices as a JSON array, each marked with whether it is watched.
	public static String paired(Context context) {
		JSONArray out = new JSONArray();
		BluetoothManager manager = context.getSystemService(BluetoothManager.class);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter != null && bluetoothAllowed(context)) {
			Set<String> chosen = chosen(context);
			try {
				// Losing the Bluetooth permission can make this throw, and the catch then returns
				// the devices gathered so far.
				for (BluetoothDevice device : adapter.getBondedDevices()) {
					JSONObject entry = new JSONObject();
					// Devices without a readable name are listed under their address.
					entry.put("name", device.getName() == null ? device.getAddress()
							: device.getName());
					entry.put("address", device.getAddress());
					entry.put("watched", chosen.contains(device.getAddress()));
					out.put(entry);
				}
			} catch (JSONException | RuntimeException e) {
			}
		}
		return out.toString();
	}

	public static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
	}

	private static void tell(Context context, String device, boolean placed) {
		// From API 33 posting needs POST_NOTIFICATIONS, and without it the notice is skipped
		// silently.
		if (Build.VERSION.SDK_INT >= 33
				&& !allowed(context, Manifest.permission.POST_NOTIFICATIONS)) {
			return;
		}
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager == null) {
			return;
		}
		if (manager.getNotificationChannel(CHANNEL) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					"Places noted", NotificationManager.IMPORTANCE_LOW));
		}
		Intent open = new Intent(context, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The fixed id means each new notice replaces the previous one instead of piling up.
		manager.notify(9100, new Notification.Builder(context, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_menu_mylocation)
				.setContentTitle((placed ? "Noted where you left " : "You left ") + device)
				.setContentText(placed ? "Open your app to be taken back to it."
						: "The phone couldn't tell where: location needs to be allowed all the time.")
				.setContentIntent(PendingIntent.getActivity(context, 2, open,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.build());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the two link broadcasts are handled; any other action returns at once.
		boolean disconnect = BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction());
		if (!disconnect && !BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
			return;
		}
		// API 33 added the typed getParcelableExtra; older versions use the untyped form.
		BluetoothDevice device = Build.VERSION.SDK_INT >= 33
				? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
				: intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (device == null || !chosen(context).contains(device.getAddress())) {
			return;
		}
		// The address stands in for the name, since getName can be null or throw without
		// permission.
		String name = device.getAddress();
		try {
			if (bluetoothAllowed(context) && device.getName() != null) {
				name = device.getName();
			}
		} catch (RuntimeException e) {
		}
		final String shown = name;
		JSONObject entry = new JSONObject();
		try {
			entry.put("device", device.getAddress());
			entry.put("name", name);
			entry.put("what", disconnect ? "disconnected" : "connected");
			// Stored in seconds since the epoch, like the fixed time of the location.
			entry.put("time", System.currentTimeMillis() / 1000);
		} catch (JSONException e) {
			return;
		}
		// A connect is noted straight away, with no location or pressure.
		if (!disconnect) {
			note(context, entry);
			return;
		}
		// Gather a location and air pressure asynchronously, finishing on a fix or after the timeout.
		final PendingResult result = goAsync();
		final Handler handler = new Handler(Looper.getMainLooper());
		// One-element arrays let the lambdas below change shared state while the variables stay
		// effectively final.
		final boolean[] done = {false};
		final Location[] best = {null};
		// 0 means no reading yet, so finish leaves pressure out.
		final float[] air = {0f};
		final CancellationSignal signal = new CancellationSignal();
		SensorManager sensors = context.getSystemService(SensorManager.class);
		Sensor barometer = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_PRESSURE);
		final SensorEventListener listener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// A pressure sensor reports hPa in values[0]; each event overwrites the last, so
				// finish stores the latest.
				air[0] = event.values[0];
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		// Runs only once, whichever of the fix or the timeout comes first.
		final Runnable finish = () -> {
			if (done[0]) {
				return;
			}
			done[0] = true;
			// Cancels a pending location request, current or single update, so it does not call
			// back later.
			signal.cancel();
			// sensors cannot be null here, because barometer is null whenever sensors is.
			if (barometer != null) {
				sensors.unregisterListener(listener);
			}
			try {
				if (best[0] != null) {
					entry.put("latitude", best[0].getLatitude());
					entry.put("longitude", best[0].getLongitude());
					// Accuracy is in metres, rounded to a whole number.
					entry.put("accuracy", Math.round(best[0].getAccuracy()));
					entry.put("fixed", best[0].getTime() / 1000);
				}
				if (air[0] > 0) {
					// Rounds to two decimals, for example 1013.256 becomes 101325.6, then 101326,
					// then 1013.26.
					entry.put("pressure", Math.round(air[0] * 100.0f) / 100.0);
				}
			} catch (JSONException e) {
			}
			note(context, entry);
			tell(context, shown, best[0] != null);
			// Ends the goAsync broadcast; each path reaches this through finish, at the latest
			// when the timeout fires.
			result.finish();
		};
		if (barometer != null) {
			sensors.registerListener(listener, barometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
		boolean fine = allowed(context, Manifest.permission.ACCESS_FINE_LOCATION);
		// Coarse permission alone still allows last-known and network fixes, but not GPS.
		boolean located = fine || allowed(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = context.getSystemService(LocationManager.class);
		if (located && locations != null) {
			try {
				// Start from the most accurate last known fix younger than ten minutes.
				for (String provider : locations.getProviders(true)) {
					Location last = locations.getLastKnownLocation(provider);
					// A smaller getAccuracy value is a tighter fix, so the lowest one wins.
					if (last != null && System.currentTimeMillis() - last.getTime() < 600_000
							&& (best[0] == null
							|| last.getAccuracy() < best[0].getAccuracy())) {
						best[0] = last;
					}
				}
				// GPS needs both fine permission and the provider enabled; otherwise network is
				// tried, and null leaves only the last-known fix and the timeout.
				String provider = fine && locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
						? LocationManager.GPS_PROVIDER
						: locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
						? LocationManager.NETWORK_PROVIDER : null;
				// getCurrentLocation exists from API 30; older versions fall back to
				// requestSingleUpdate.
				if (provider != null && Build.VERSION.SDK_INT >= 30) {
					locations.getCurrentLocation(provider, signal,
							context.getMainExecutor(), location -> {
						// A null result keeps any last-known fix already in best.
						if (location != null) {
							best[0] = location;
						}
						finish.run();
					});
				} else if (provider != null) {
					LocationListener once = location -> {
						// A fresh fix replaces the last-known one even if its accuracy is worse.
						best[0] = location;
						finish.run();
					};
					// The single update has no cancel signal of its own, so the signal removes it.
					signal.setOnCancelListener(() -> locations.removeUpdates(once));
					locations.requestSingleUpdate(provider, once, Looper.getMainLooper());
				}
			} catch (RuntimeException e) {
			}
		}
		// The timeout is always posted; if a fix already finished the work, the done flag turns
		// this run into a no-op.
		handler.postDelayed(finish, 8000);
	}
}
