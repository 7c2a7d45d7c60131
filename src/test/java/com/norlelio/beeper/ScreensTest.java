/*
 * Checks the Home, message detail and About screens as text, starting from a joined community
 * whose messages have been downloaded. setUp also sets the data file's modification time, which
 * About shows as the last update, so every expected text can be exact. launchJoined waits until
 * Home equals HOME, so each test starts after the download has landed.
 */
package com.norlelio.beeper;

import static com.norlelio.beeper.Launcher.click;
import static com.norlelio.beeper.Launcher.menu;
import static com.norlelio.beeper.Launcher.screen;
import static com.norlelio.beeper.Launcher.shown;
import static com.norlelio.beeper.TestDevice.logs;
import static com.norlelio.beeper.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norlelio.beeper.controllers.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A title line then a date line per row, in the order Home lists them.
     */
    private static final String HOME = "== Riverside Runners  [menu: About]"
            + "\n  Saturday long run\n  Dec 12, 7:30 AM"
            + "\n  Track session moved\n  Dec 14, 6:05 PM"
            + "\n  New club shirts\n  Dec 15, 9:10 AM";

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        // The file time reaches the app as the Last-Modified time of the download, and with the
        // UTC zone set by reset it shows unchanged in About.
        Files.setLastModifiedTime(TestDevice.data, FileTime.from(Instant.parse("2026-12-16T21:04:05Z")));
    }

    private MainActivity launchJoined() throws Exception {
        TestDevice.saveRiverside();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen(activity).equals(HOME));
        return activity;
    }

    @Test
    public void homeRowsHaveDividersOnlyBetweenThem() throws Exception {
        MainActivity activity = launchJoined();

        RecyclerView list = activity.findViewById(R.id.message_recycler_view);
        // Only the first row hides its divider, so dividers fall between rows and never above the
        // first.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.divider).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.divider).getVisibility());
        // The black slate layout stays hidden once messages are listed.
        assertEquals(View.GONE, activity.findViewById(R.id.black_slate_layout).getVisibility());
    }

    @Test
    public void tappedRowOpensItsMessageAndBackReturnsHome() throws Exception {
        MainActivity activity = launchJoined();

        click(shown(activity, "Track session moved"));
        // The detail screen keeps the community as title but has no menu items, so no menu part is
        // shown.
        waitFor(() -> screen(activity).equals("== Riverside Runners\n  Track session moved\n  Dec 14, 6:05 PM"
                + "\n  Tuesday's intervals move to Wednesday, same time."));
        assertTrue(logs("Tracker").contains("UA-00000000-1 {action=message tapped, category=Main, label=Track session moved, screen=Main, type=event}"));
        assertTrue(logs("Tracker").contains("UA-00000000-1 {screen=Message Detail, type=screenview}"));

        activity.onBackPressed();
        waitFor(() -> screen(activity).equals(HOME));
    }

    @Test
    public void aboutShowsCommunityVersionUpdateAndTokenAndItsRowOpensJoin() throws Exception {
        MainActivity activity = launchJoined();

        menu(activity, "About");
        // About shows the community, version and build, last update and the push token; the token
        // line is read from FirebaseInstanceId at run time.
        waitFor(() -> screen(activity).equals("== About\n  Riverside Runners\n  1.0.2 Build #4\n  16 Dec 2026 9:04:05 PM\n  "
                + FirebaseInstanceId.getInstance().getToken()));
        assertTrue(logs("Tracker").contains("UA-00000000-1 {screen=About, type=screenview}"));

        click(shown(activity, "Riverside Runners"));
        waitFor(() -> screen(activity).startsWith("== Join a community  [menu: Send]"));
    }

    @Test
    public void aboutWithoutCommunityHidesItsName() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        menu(activity, "About");
        // Without a community the name row is hidden and the update shows as "-"; startsWith
        // leaves the token line unchecked.
        waitFor(() -> screen(activity).startsWith("== About\n  1.0.2 Build #4\n  -\n  "));
    }
}
