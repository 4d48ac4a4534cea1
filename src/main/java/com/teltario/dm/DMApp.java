/*
 * Initialises DMConfig once per process as the application starts.
 */
package com.teltario.dm;

import android.app.Application;

public class DMApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DMConfig.init(this); // init all configuration
    }
}
