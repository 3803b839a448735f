/*
 * Initializes Fresco once per process in onCreate, after the framework's own setup and before any
 * activity inflates a drawee view.
 */
package com.QuareTo.integrate;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The app's Application: it sets up Fresco, which every SimpleDraweeView on the screens needs.
 */
public class LiveApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
