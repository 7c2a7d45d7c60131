package com.norlelio.beeper.utilities;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The Application: keeps the application context for the classes that have none of their own, and
 * sets up analytics once per process, before any screen tracks itself.
 */
public class App extends Application {

    private static Context context;
    private static RequestQueue requestQueue;

    public static Context getAppContext() {
        return context;
    }

    /**
     * The one request queue of the app, built on first use on the application context, so that it
     * holds no activity and its threads start once.
     */
    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Analytic.GANSetup();
    }
}
