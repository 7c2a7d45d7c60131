/*
 * Walks the join screen reached from Home, typing a code into its text field and picking the Send
 * menu item, against the local backend. setUp opens the app with nothing joined and moves to the
 * join screen. The tests check that a known code joins and lists its messages, that an unknown
 * code turns the info line red, and that answers arriving after the user has left the screen, by
 * back, by the activity stopping or from the About path, cause no crash.
 */
package com.norlelio.beeper;

import static com.norlelio.beeper.Launcher.click;
import static com.norlelio.beeper.Launcher.menu;
import static com.norlelio.beeper.Launcher.screen;
import static com.norlelio.beeper.Launcher.shown;
import static com.norlelio.beeper.TestDevice.logs;
import static com.norlelio.beeper.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import com.norlelio.beeper.controllers.MainActivity;
import com.norlelio.beeper.models.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JoinCommunityTest {

    /**
     * Kept so the last test can pause, stop, start and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The fragment replace is committed later on the looper, so the test waits until the new
        // title shows.
        click(shown(activity, "Join a community"));
        waitFor(() -> screen(activity).startsWith("== Join a community"));
    }

    @Test
    public void knownCodeJoinsAndListsItsMessages() throws Exception {
        ((TextView) shown(activity, null)).setText("SING7");
        menu(activity, "Send");

        // The exact screen: the community's name as title with only About in the menu, then a
        // title line and a date line per message.
        waitFor(() -> screen(activity).equals("== Elm Street Choir  [menu: About]"
                + "\n  Winter concert\n  Dec 10, 5:00 PM"
                + "\n  Extra rehearsal\n  Dec 16, 8:00 PM"));
        assertEquals("9a3b2e77-elmchoir", DataManager.getInstance().getCommunity().getUuid());
        // Tracker log lines list the hit's fields with keys in alphabetical order; the join event
        // carries the typed code as its label.
        assertTrue(logs("Tracker").contains("UA-00000000-1 {screen=Community, type=screenview}"));
        assertTrue(logs("Tracker").contains("UA-00000000-1 {action=join community, category=Community, label=SING7, screen=Community, type=event}"));
    }

    @Test
    public void unknownCodeTurnsInfoRedAndKeepsTheCode() throws Exception {
        ((TextView) shown(activity, null)).setText("NOPE1");
        menu(activity, "Send");

        TextView info = activity.findViewById(R.id.info);
        // The info text changes only when the refusal comes back, so waiting on it ties the checks
        // below to the network answer.
        waitFor(() -> info.getText().toString().equals(activity.getString(R.string.error_community_code)));
        assertEquals(Color.RED, info.getCurrentTextColor());
        // The typed code stays in the field, shown in brackets because screen marks EditTexts that
        // way.
        assertEquals("== Join a community  [menu: Send]\n  [NOPE1]\n  " + info.getText(), screen(activity));
        assertNull(DataManager.getInstance().getCommunity());
    }

    @Test
    public void answersAfterTheScreenIsLeftDoNotCrash() throws Exception {
        // Back before a refusal arrives
        ((TextView) shown(activity, null)).setText("NOPE1");
        menu(activity, "Send");
        activity.onBackPressed();
        // The refusal arrives after back has left the screen and is only logged; the test goes on
        // once that line shows and nothing has thrown.
        waitFor(() -> logs("JoinCommunityFragment-----").contains("Failed to send CODE to server"));

        // Home button before an acceptance arrives: the app is back on Home when it returns
        click(shown(activity, "Join a community"));
        waitFor(() -> screen(activity).startsWith("== Join a community"));
        ((TextView) shown(activity, null)).setText("SING7");
        menu(activity, "Send");
        // Pausing and stopping plays the Home button; the community is saved while stopped, and
        // the screen catches up after resume.
        controller.pause().stop();
        waitFor(() -> DataManager.getInstance().getCommunity() != null);
        controller.start().resume();
        waitFor(() -> screen(activity).startsWith("== Elm Street Choir  [menu: About]\n  Winter concert"));

        // Back before an acceptance arrives: the community is joined all the same
        menu(activity, "About");
        waitFor(() -> screen(activity).startsWith("== About"));
        click(shown(activity, "Elm Street Choir"));
        waitFor(() -> screen(activity).startsWith("== Join a community"));
        ((TextView) shown(activity, null)).setText("RUN42");
        menu(activity, "Send");
        activity.onBackPressed();
        // Joining again replaces the saved community, while the About screen stays shown because
        // back had already left the join screen.
        waitFor(() -> "RUN42".equals(DataManager.getInstance().getCommunity().getCode()));
        assertTrue(screen(activity).startsWith("== About"));
    }
}
