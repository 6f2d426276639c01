package io.visualised.app;

import android.app.Application;

/** Brings Firebase up from the kept values when the app process starts, so the push service can run
 *  without the activity. */
public class PushApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in every process start, including one woken only for a push, where no activity
        // exists to call watch().
        Push.start(this);
    }
}
