package io.visualised.app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void homeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String all = Helper.texts(activity.getWindow().getDecorView());
        assertTrue(all, all.contains("Version 1.0"));
        assertTrue(all, all.contains("Nothing kept yet"));
    }
}
