package io.visualised.app;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs a test on this package as an app of its own: the same, with assets/app/index.html (target/own.apk). */
public class OwnApp extends RobolectricTestRunner {
    public OwnApp(Class<?> test) throws InitializationError {
        super(test);
    }

    @Override protected Properties getBuildSystemApiProperties() {
        Properties own = new Properties();
        own.putAll(super.getBuildSystemApiProperties());
        own.setProperty("android_resource_apk", "target/own.apk");
        return own;
    }
}
