/*
 * Runs the app by hand as a JUnit test under Robolectric, started from main, and holds the screen
 * helpers the other tests share. run launches MainActivity, prints the settled screen, then reads
 * one command per line from standard input and prints the screen again after each. screen renders
 * the toolbar title, its menu titles and every shown TextView as text, while shown, click and menu
 * find and act on views the way a user would.
 */
package com.norlelio.beeper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.norlelio.beeper.controllers.MainActivity;
import com.norlelio.beeper.notification.NotificationService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as a device would (App, then the launcher activity), prints what
 * the screen shows once the work has settled, then takes a user's commands from standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Going through JUnitCore lets the Robolectric runner set up the Android environment that
        // run needs.
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 0 only when the run succeeded, so a calling script can tell a failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(settle(activity));
        System.out.println("Commands: tap TEXT | type TEXT | menu TITLE | back | push | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // Split into at most two parts, so "type Good morning all" keeps its spaces in the
            // argument; a bare command gets an empty argument.
            String[] command = line.trim().split(" ", 2);
            String argument = command.length > 1 ? command[1] : "";
            switch (command[0]) {
                case "tap": click(shown(activity, argument)); break;
                // Fills the first text field found on screen, whatever TEXT says about where it
                // is.
                case "type": ((EditText) shown(activity, null)).setText(argument); break;
                case "menu": menu(activity, argument); break;
                case "back": activity.onBackPressed(); break;
                case "push":
                    // Builds the notification service and hands it an empty message, as for a push
                    // with no payload.
                    Robolectric.buildService(NotificationService.class).create().get()
                            .onMessageReceived(new RemoteMessage(new Bundle()));
                    break;
                // continue skips the print, so an unknown command prints no screen.
                default: System.out.println("Unknown command: " + line); continue;
            }
            System.out.println(settle(activity));
        }
    }

    /** Runs the main looper until the screen has stayed the same for a second, at most ten; returns it. */
    public static String settle(AppCompatActivity activity) throws InterruptedException {
        String screen = screen(activity);
        // steady is when the screen last changed; the loop ends after 1000 ms without change or at
        // the 10000 ms deadline, whichever comes first.
        long deadline = System.currentTimeMillis() + 10000, steady = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - steady < 1000) {
            // Idling the looper runs posted work such as fragment commits and callbacks, while the
            // real sleep gives background threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            String now = screen(activity);
            // Any change restarts the one-second window, so a screen that keeps changing runs
            // until the deadline.
            if (!now.equals(screen)) {
                screen = now;
                steady = System.currentTimeMillis();
            }
        }
        return screen;
    }

    /** The action bar's title and menu, then each shown text of the content, a line each. */
    public static String screen(AppCompatActivity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getSupportActionBar().getTitle());
        Menu menu = toolbar(activity.getWindow().getDecorView()).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Titles are joined as "  [menu: A, B]"; with no items nothing is added.
            out.append(i == 0 ? "  [menu: " : ", ").append(menu.getItem(i).getTitle()).append(i == menu.size() - 1 ? "]" : "");
        }
        for (TextView view : texts(activity.findViewById(android.R.id.content))) {
            // EditText contents are bracketed to set them apart from labels.
            out.append("\n  ").append(view instanceof EditText ? "[" + view.getText() + "]" : view.getText());
        }
        return out.toString();
    }

    /** The shown TextViews under the given view, in layout order. */
    public static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        // isShown also checks the ancestors, so a hidden parent drops everything below it; a
        // TextView is not searched further, which covers EditText and Button too.
        if (view.isShown() && view instanceof TextView) {
            found.add((TextView) view);
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** The shown TextView with the given text, or the first EditText for null. */
    public static TextView shown(AppCompatActivity activity, String text) {
        for (TextView view : texts(activity.findViewById(android.R.id.content))) {
            // contentEquals compares the CharSequence as is, so styled text matches without a
            // String conversion.
            if (text == null ? view instanceof EditText : text.contentEquals(view.getText())) {
                return view;
            }
        }
        throw new IllegalArgumentException("Not on the screen: " + (text == null ? "a text field" : text));
    }

    /** Clicks the view, or the nearest clickable view around it, as a tap there would. */
    public static void click(View view) {
        // Climbs to the nearest clickable ancestor, since a row's click handling can sit on the
        // row rather than on its text.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Picks the action bar's menu item with the given title. */
    public static void menu(AppCompatActivity activity, String title) {
        Menu menu = toolbar(activity.getWindow().getDecorView()).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // Triggers the item by its id with no flags, as a tap on it would.
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new IllegalArgumentException("Not in the menu: " + title);
    }

    /**
     * Depth-first search from the decor view for the first Toolbar, or null when there is none.
     */
    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
