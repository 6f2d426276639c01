package io.visualised.app;

/**
 * Mobile app push notifications, the receiving side, over Firebase Cloud Messaging.
 *
 * The Firebase values (project, app, key and sender) are handed in by the app at run time and kept
 * in preferences, so Firebase can be brought up again when the app is next started.
 *
 * Every quiet branch tells the author WHY nothing came.
 */
final class Push {

    private Push() {}

    private static final String KEPT = "push";
    /** Whether the running app is listening for tokens and messages. */
    static volatile boolean watching = false;

    /** Whether this build carries push support. */
    public static boolean carried() {
        return true;
    }

    private static android.content.SharedPreferences kept(android.content.Context context) {
        return context.getApplicationContext().getSharedPreferences(KEPT, android.content.Context.MODE_PRIVATE);
    }

    /** Bring Firebase up from the kept values, unless it is up already. */
    public static boolean start(android.content.Context context) {
        // Firebase can be brought up only once per process, so an existing app is taken as success
        // even when the kept values have changed since.
        if (!com.google.firebase.FirebaseApp.getApps(context).isEmpty()) {
            return true;
        }
        android.content.SharedPreferences prefs = kept(context);
        String appId = prefs.getString("app", "");
        // An empty app id means watch() has never stored values, so there is nothing to bring up.
        if (appId.isEmpty()) {
            return false;
        }
        try {
            com.google.firebase.FirebaseApp.initializeApp(context.getApplicationContext(),
                new com.google.firebase.FirebaseOptions.Builder()
                    .setProjectId(prefs.getString("project", ""))
                    .setApplicationId(appId)
                    .setApiKey(prefs.getString("key", ""))
                    .setGcmSenderId(prefs.getString("sender", ""))
                    .build());
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /** Stop handing tokens and messages to the running app. */
    public static void stop() {
        watching = false;
    }

    /** Whether pushes are turned on in the kept preferences. */
    public static boolean wanted(android.content.Context context) {
        return kept(context).getBoolean("on", false);
    }

    /** The verb: turn the receiving side on from the Firebase values, or turn it off ("" to stop). */
    public static void watch(MainActivity activity, String values) {
        // Null or "" turns pushes off in preferences too, so the service stops showing notices,
        // not just handing messages over.
        if (values == null || values.isEmpty()) {
            stop();
            kept(activity).edit().putBoolean("on", false).apply();
            return;
        }
        org.json.JSONObject cfg;
        try {
            cfg = new org.json.JSONObject(values);
        } catch (org.json.JSONException error) {
            activity.tell("push", "", "OnPush needs the Firebase values as JSON: project, app, key and sender.");
            return;
        }
        String appId = cfg.optString("app");
        String project = cfg.optString("project");
        String key = cfg.optString("key");
        String sender = cfg.optString("sender");
        if (appId.isEmpty() || project.isEmpty() || key.isEmpty() || sender.isEmpty()) {
            activity.tell("push", "", "OnPush needs all four Firebase values: project, app, key and sender.");
            return;
        }
        android.content.SharedPreferences prefs = kept(activity);
        // Only a switch between two non-empty app ids counts as a change; a first setup, with
        // nothing kept, never warns.
        boolean changed = !appId.equals(prefs.getString("app", "")) && !prefs.getString("app", "").isEmpty();
        // Values are kept before starting, so the next process start can bring Firebase up even if
        // this start fails.
        prefs.edit()
            .putString("project", project)
            .putString("app", appId)
            .putString("key", key)
            .putString("sender", sender)
            .putBoolean("on", true)
            .apply();
        // Firebase already up means the running instance still holds the old values, since start()
        // returns early and never re-initialises.
        if (changed && !com.google.firebase.FirebaseApp.getApps(activity).isEmpty()) {
            activity.tell("push", "", "The Firebase values changed: they take effect when the app is next started.");
        }
        if (!start(activity)) {
            activity.tell("push", "", "Firebase couldn't be started with those values.");
            return;
        }
        // Set only after Firebase is up, so the service never hands over messages while start
        // failed.
        watching = true;
        // Android 13 and up need the notification permission before any notice may appear.
        String[] need = android.os.Build.VERSION.SDK_INT >= 33
            ? new String[] {"android.permission.POST_NOTIFICATIONS"}
            : new String[0];
        // The result is ignored: without the permission only the notices are withheld, and the
        // token is still fetched.
        activity.withPermission(need, granted -> {
        });
        com.google.firebase.messaging.FirebaseMessaging.getInstance()
            .getToken()
            .addOnCompleteListener(job -> {
                // A successful job may still carry a null result, which is reported as a failure.
                if (job.isSuccessful() && job.getResult() != null) {
                    activity.tell("push", "token", job.getResult());
                } else {
                    Throwable why = job.getException();
                    activity.tell("push", "", "This phone couldn't get a push token"
                        + (why == null || why.getMessage() == null ? "." : ": " + why.getMessage())
                        + " (Is Google Play services on this phone, and up to date?)");
                }
            });
    }
}
