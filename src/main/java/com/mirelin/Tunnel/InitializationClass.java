package com.mirelin.Tunnel;

import android.app.Application;

/**
 * The application; keeps itself for code that has no context of its own.
 */
public class InitializationClass extends Application {
    private static InitializationClass instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, so getInstance returns null before the application is created.
        instance = this;
    }

    public static InitializationClass getInstance() {
        return instance;
    }
}
