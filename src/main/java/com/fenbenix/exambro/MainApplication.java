/*
 * Application class whose onCreate only runs the framework default.
 */
package com.fenbenix.exambro;

import android.app.Application;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

    }
}
