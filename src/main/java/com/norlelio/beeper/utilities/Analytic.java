/*
 * Sends Google Analytics hits through one static Tracker that all methods share. GANSetup must run
 * first: it creates the tracker from the app's tracker XML config and sends a launch event. The
 * track methods then reuse that tracker to send screen views and tap events, and calling them
 * earlier dereferences a null tracker.
 */
package com.norlelio.beeper.utilities;

import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norlelio.beeper.R;
import com.norlelio.beeper.models.DataManager;

/**
 * Simple wrapper for Google Analytics SDK methods.
 */
public class Analytic {
    private static final String TAG = Analytic.class.getSimpleName() + "-----";
    /**
     * Assigned only in GANSetup and read by every track method.
     */
    private static Tracker tracker;

    /**
     * Launch, Main and Community serve as event categories below.
     */
    public static final String ANALYTICS_LAUNCH = "Launch";
    public static final String ANALYTICS_MAIN = "Main";
    public static final String ANALYTICS_MESSAGE_DETAIL = "Message Detail";
    public static final String ANALYTICS_COMMUNITY = "Community";
    public static final String ANALYTICS_ABOUT = "About";

    /**
     * Each call builds a fresh tracker and sends another launch event. The action is the current
     * community's code, or "" when DataManager has none. The label is the OS release string.
     */
    synchronized public static void GANSetup() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(App.getAppContext());
        tracker = analytics.newTracker(R.xml.global_tracker);

        // Send the launch event in the Launch category.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(ANALYTICS_LAUNCH)
                .setAction(DataManager.getInstance().getCommunity() == null ? "" : DataManager.getInstance().getCommunity().getCode())
                .setLabel(Build.VERSION.RELEASE)
                .build());
    }

    /**
     * The screen name is stored on the shared tracker, so later hits also carry it until the next
     * call.
     */
    public static void trackScreen(String screen) {
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The message title becomes the event label under the Main category.
     */
    public static void trackTappedMessage(String messageTitle) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(ANALYTICS_MAIN)
                .setAction("message tapped")
                .setLabel(messageTitle)
                .build());
    }

    /**
     * The community code becomes the event label.
     */
    public static void trackTappedJoinCommunity(String code) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(ANALYTICS_COMMUNITY)
                .setAction("join community")
                .setLabel(code)
                .build());
    }
}
