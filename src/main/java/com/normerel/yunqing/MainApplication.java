/*
 * Application subclass that only runs the default startup behaviour.
 */
package com.normerel.yunqing;

import android.app.Application;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
