/*
 * Extends the app's Application for tests and changes only the order of start-up.
 */
package com.QuareTo.integrate;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric's Application for the tests: Fresco's SoLoader finds no native library directory
 * under Robolectric unless it is put in test mode first.
 */
public class TestLiveApp extends LiveApp {
    @Override
    public void onCreate() {
        // Must run before super.onCreate(), where Fresco is initialized.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
