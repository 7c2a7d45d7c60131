/*
 * Drives DataManager's download against the local backend and reads each run's outcome from the
 * local broadcast it ends with: updated, unchanged or error. setUp resets the app state, listens
 * for those three actions and saves the Riverside community, so each test starts joined with no
 * download made yet. The tests cover a good download (cache file written, Last-Modified kept,
 * messages staged), broken data and an unknown community that leave the staged messages alone, and
 * a body cut short that leaves the cached file and the kept date untouched.
 */
package com.norlelio.beeper;

import static com.norlelio.beeper.TestDevice.editData;
import static com.norlelio.beeper.TestDevice.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.norlelio.beeper.models.Community;
import com.norlelio.beeper.models.DataManager;
import com.norlelio.beeper.models.Message;
import com.norlelio.beeper.utilities.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

    /**
     * Actions in arrival order; sync reads only the first one added after its own start.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        IntentFilter filter = new IntentFilter(DataManager.DATA_UPDATED);
        filter.addAction(DataManager.DATA_UNCHANGED);
        filter.addAction(DataManager.DATA_ERROR);
        // Records just the action name, which is all the tests compare.
        LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        TestDevice.saveRiverside();
    }

    /** Runs one download and returns the broadcast that it ends with. */
    private String sync() throws Exception {
        // The size before the call marks where this run's broadcast will land, so earlier ones are
        // skipped and the first new one is returned even if more arrive later.
        int before = broadcasts.size();
        DataManager.getInstance().startAyncDownloadFromServerIfOutdated();
        waitFor(() -> broadcasts.size() > before);
        return broadcasts.get(before);
    }

    /**
     * Titles in list order, each followed by ';', so three messages give "a;b;c;" and an empty
     * list gives an empty string.
     */
    private String titles() {
        StringBuilder titles = new StringBuilder();
        for (Message message : DataManager.getInstance().getMessages()) {
            titles.append(message.getTitle()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void downloadCachesKeepsLastModifiedAndStages() throws Exception {
        assertEquals(DataManager.DATA_UPDATED, sync());

        File cache = new File(App.getAppContext().getCacheDir(), "5d0f6c1e-riverside");
        assertTrue(new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains("Tuesday's intervals"));
        // Compared in whole seconds, because the HTTP Last-Modified header carries no milliseconds
        // while the file time can.
        assertEquals(Files.getLastModifiedTime(TestDevice.data).toMillis() / 1000,
                DataManager.getInstance().getLastModified().getTime() / 1000);
        assertEquals("Saturday long run;Track session moved;New club shirts;", titles());
    }

    @Test
    public void brokenDataAndFailedDownloadsKeepTheOldMessages() throws Exception {
        assertEquals(DataManager.DATA_UPDATED, sync());
        String old = titles();

        // Swapping a timestamp for a word makes that date unparseable; the staged list must stay
        // as it was.
        editData("\"2026-12-15T09:10:00+0000\"", "\"Tuesday\"");
        assertEquals(DataManager.DATA_ERROR, sync());
        assertEquals(old, titles());

        // Makes contents a string and moves the array under another key, so the data no longer has
        // the expected shape.
        editData("\"contents\": [", "\"contents\": \"none\", \"was\": [");
        assertEquals(DataManager.DATA_ERROR, sync());
        assertEquals(old, titles());

        // A uuid the backend does not serve ends as unchanged rather than error, and still keeps
        // the list.
        DataManager.getInstance().setCommunity(new Community("c9", "Gone", "GONE1", "no-such-uuid"));
        assertEquals(DataManager.DATA_UNCHANGED, sync());
        assertEquals(old, titles());
    }

    @Test
    public void downloadCutShortKeepsTheCachedFile() throws Exception {
        assertEquals(DataManager.DATA_UPDATED, sync());
        File cache = new File(App.getAppContext().getCacheDir(), "5d0f6c1e-riverside");
        byte[] cached = Files.readAllBytes(cache.toPath());
        Date modified = DataManager.getInstance().getLastModified();

        // The connection drops after the first chunk of the body.
        TestDevice.backend.createContext("/data/5d0f6c1e-riverside", exchange -> {
            exchange.getResponseHeaders().set("Last-Modified", "Fri, 18 Dec 2026 09:00:00 GMT");
            // A length of 0 sends a chunked body, so no header tells the client how long the body
            // should be; throwing after one flush ends the exchange mid-body.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"contents\": [".getBytes("UTF-8"));
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        try {
            assertEquals(DataManager.DATA_UNCHANGED, sync());
        } finally {
            // Removed in finally so the override does not outlive this test on the shared server.
            TestDevice.backend.removeContext("/data/5d0f6c1e-riverside");
        }
        // Both the cached bytes and the kept date must be exactly those left by the earlier good
        // download.
        assertArrayEquals(cached, Files.readAllBytes(cache.toPath()));
        assertEquals(modified, DataManager.getInstance().getLastModified());
    }
}
