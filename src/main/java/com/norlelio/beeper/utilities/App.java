package com.norlelio.beeper.utilities;

import android.app.Application;
import android.content.Context;

/**
 * The Application: keeps the application context for the classes that have none of their own, and
 * sets up analytics once per process, before any screen tracks itself.
 */
public class App extends Application {

    private static Context context;

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Analytic.GANSetup();
    }
}
