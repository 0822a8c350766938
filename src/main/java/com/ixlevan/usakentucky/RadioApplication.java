/*
 * Stores the Application object in a static field during onCreate, so code that has no context can
 * get it from getContext(), which returns null before then.
 */
package com.ixlevan.usakentucky;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for the helpers that are called without one
 * (NetworkState, AudioCacheMap).
 */
public class RadioApplication extends Application {

    private static RadioApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    static Context getContext() {
        return instance;
    }
}
