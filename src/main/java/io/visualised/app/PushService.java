/*
 * Receives Firebase pushes and new tokens and routes each one using state kept elsewhere: the
 * static Push.watching flag and MainActivity.onScreen. When both say the app is listening, the
 * payload goes to the screen through tell. Otherwise a message becomes a notice only if pushes are
 * turned on in Push's kept preferences, and a token is dropped.
 */
package io.visualised.app;

/**
 * Receives a Firebase push: hands it to the running app when it is listening, or shows it as a
 * notice when pushes are turned on.
 */
public class PushService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String CHANNEL = "pushes";

    private void notice(String title, String body) {
        android.app.NotificationManager manager =
            getSystemService(android.app.NotificationManager.class);
        if (manager == null) {
            return;
        }
        // The channel is created on the first notice only; later notices reuse it.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                new android.app.NotificationChannel(CHANNEL, "Messages for this app", android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        String name = String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
        // SINGLE_TOP reuses MainActivity when it is already on top, instead of stacking a second
        // one.
        android.content.Intent into =
            new android.content.Intent(this, MainActivity.class).addFlags(
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        android.app.PendingIntent tap =
            android.app.PendingIntent.getActivity(this, 2, into,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        android.app.Notification note =
            new android.app.Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title.isEmpty() ? name : title)
                .setContentText(body.isEmpty() ? "Something is waiting: tap to open " + name + "." : body)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        // The fixed id means each new notice replaces the previous one rather than piling up.
        manager.notify(9002, note);
    }

    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage message) {
        org.json.JSONObject data = new org.json.JSONObject();
        try {
            // The data map's string pairs become one JSON object, so the screen receives the
            // payload as a single string.
            for (java.util.Map.Entry<String, String> entry : message.getData().entrySet()) {
                data.put(entry.getKey(), entry.getValue());
            }
        } catch (org.json.JSONException ignored) {
        }
        MainActivity screen = MainActivity.onScreen;
        // Both checks are needed: watching stays true until stop() is called, even after the
        // screen is gone.
        if (Push.watching && screen != null) {
            screen.tell("push", "message", data.toString());
        } else if (Push.wanted(this)) {
            // The app isn't listening: show the push as a notice instead.
            notice(data.optString("title"), data.optString("body"));
        }
    }

    @Override
    public void onNewToken(String token) {
        MainActivity screen = MainActivity.onScreen;
        // A token that arrives while nothing listens is not kept here; watch fetches the current
        // token again with getToken.
        if (Push.watching && screen != null) {
            screen.tell("push", "token", token);
        }
    }
}
