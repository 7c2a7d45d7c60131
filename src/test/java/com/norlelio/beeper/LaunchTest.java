/*
 * Checks what a fresh launch does. With a saved community, the cached file's messages show first,
 * then the download adds the server's messages, the device endpoint is stored and the Launch event
 * and Main screen are tracked. With none, Home offers only the join row.
 */
package com.norlelio.beeper;

import static com.norlelio.beeper.Launcher.click;
import static com.norlelio.beeper.Launcher.screen;
import static com.norlelio.beeper.Launcher.shown;
import static com.norlelio.beeper.TestDevice.logs;
import static com.norlelio.beeper.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.norlelio.beeper.controllers.MainActivity;
import com.norlelio.beeper.utilities.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
    }

    @Test
    public void launchRegistersShowsCachedMessagesThenDownloads() throws Exception {
        TestDevice.saveRiverside();
        Files.write(new File(App.getAppContext().getCacheDir(), "5d0f6c1e-riverside").toPath(),
                "{\"contents\":[{\"id\":\"m0\",\"title\":\"Cached notice\",\"text\":\"t\",\"updated_at\":\"2026-12-01T08:00:00+0000\"}]}".getBytes("UTF-8"));

        // The download waits until the cached messages have been seen.
        List<Runnable> downloads = new ArrayList<>();
        // Holding the task's runnable instead of running it shows that the cached list appears
        // before any download, and that launch queues exactly one.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitFor(() -> screen(activity).startsWith("== Riverside Runners  [menu: About]\n  Cached notice"));
        assertEquals(1, downloads.size());
        downloads.get(0).run();
        // Registration runs on its own, so the test waits for both the new message and a stored
        // endpoint other than the getString default.
        waitFor(() -> screen(activity).contains("New club shirts")
                && !PreferenceManager.getDefaultSharedPreferences(activity).getString("beeper.devicearn", "ARN_FAKE").equals("ARN_FAKE"));
        // The first tracker line must be the launch event, ahead of any screen view.
        assertTrue(logs("Tracker").get(0).contains("category=Launch"));
        assertTrue(logs("Tracker").contains("UA-00000000-1 {screen=Main, type=screenview}"));
    }

    @Test
    public void homeWithoutCommunityOffersJoin() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("== Beeper  [menu: About]\n  Join a community", screen(activity));
        // With no community the message list is hidden, leaving only the join text on screen.
        assertEquals(View.GONE, activity.findViewById(R.id.message_recycler_view).getVisibility());

        click(shown(activity, "Join a community"));
        waitFor(() -> screen(activity).startsWith("== Join a community  [menu: Send]"));
    }
}
