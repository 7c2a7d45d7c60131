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

@RunWith(RobolectricTestRunner.class)
public class JoinCommunityTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(shown(activity, "Join a community"));
        waitFor(() -> screen(activity).startsWith("== Join a community"));
    }

    @Test
    public void knownCodeJoinsAndListsItsMessages() throws Exception {
        ((TextView) shown(activity, null)).setText("SING7");
        menu(activity, "Send");

        waitFor(() -> screen(activity).equals("== Elm Street Choir  [menu: About]"
                + "\n  Winter concert\n  Dec 10, 5:00 PM"
                + "\n  Extra rehearsal\n  Dec 16, 8:00 PM"));
        assertEquals("9a3b2e77-elmchoir", DataManager.getInstance().getCommunity().getUuid());
        assertTrue(logs("Tracker").contains("UA-00000000-1 {screen=Community, type=screenview}"));
        assertTrue(logs("Tracker").contains("UA-00000000-1 {action=join community, category=Community, label=SING7, screen=Community, type=event}"));
    }

    @Test
    public void unknownCodeTurnsInfoRedAndKeepsTheCode() throws Exception {
        ((TextView) shown(activity, null)).setText("NOPE1");
        menu(activity, "Send");

        TextView info = activity.findViewById(R.id.info);
        waitFor(() -> info.getText().toString().equals(activity.getString(R.string.error_community_code)));
        assertEquals(Color.RED, info.getCurrentTextColor());
        assertEquals("== Join a community  [menu: Send]\n  [NOPE1]\n  " + info.getText(), screen(activity));
        assertNull(DataManager.getInstance().getCommunity());
    }
}
