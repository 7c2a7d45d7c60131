/*
 * Covers push registration and push handling against the local backend. Registrations are counted
 * by the success line in the NotificationIDService log, so a test can wait for the first or the
 * second one. The tests check that a token refresh stores the token and an endpoint and keeps that
 * endpoint on a second refresh, that with no token an endpoint still comes back while no token is
 * kept, and that a push makes Home show a message newly added to the data.
 */
package com.norlelio.beeper;

import static com.norlelio.beeper.Launcher.screen;
import static com.norlelio.beeper.TestDevice.editData;
import static com.norlelio.beeper.TestDevice.logs;
import static com.norlelio.beeper.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.norlelio.beeper.controllers.MainActivity;
import com.norlelio.beeper.models.DataManager;
import com.norlelio.beeper.notification.NotificationIDService;
import com.norlelio.beeper.notification.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static final String REGISTERED = "Successfully send TOKEN to server";

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
    }

    private static int registrations() {
        // frequency counts exact matches only, so other lines under the same tag are not counted.
        return java.util.Collections.frequency(logs("NotificationIDService-----"), REGISTERED);
    }

    @Test
    public void tokenRefreshRegistersAndSendsTheStoredArnAgain() throws Exception {
        NotificationIDService service = Robolectric.buildService(NotificationIDService.class).create().get();

        service.onTokenRefresh();
        waitFor(() -> registrations() == 1);
        String arn = DataManager.getInstance().getDeviceArn();
        // A value other than ARN_FAKE, the preference default read in LaunchTest, means an
        // endpoint was stored.
        assertNotEquals("ARN_FAKE", arn);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), DataManager.getInstance().getToken());

        // The backend keeps the endpoint of a device that sends it back, and makes a new one otherwise.
        service.onTokenRefresh();
        waitFor(() -> registrations() == 2);
        // The endpoint is unchanged after the second refresh because the stored one went back with
        // the token.
        assertEquals(arn, DataManager.getInstance().getDeviceArn());
    }

    @Test
    public void withoutTokenAMadeUpOneIsSentAndNoneKept() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token field is cleared by reflection so getToken returns null, and restored in
        // finally so later tests get the token again.
        TestDevice.setField(FirebaseInstanceId.class, FirebaseInstanceId.getInstance(), "token", null);
        try {
            NotificationIDService.registerTokenWithServer();
            waitFor(() -> registrations() == 1);
            assertNotEquals("ARN_FAKE", DataManager.getInstance().getDeviceArn());
            // Nothing is stored even though the registration went through.
            assertNull(DataManager.getInstance().getToken());
        } finally {
            TestDevice.setField(FirebaseInstanceId.class, FirebaseInstanceId.getInstance(), "token", token);
        }
    }

    @Test
    public void pushDownloadsAgainAndHomeFollows() throws Exception {
        TestDevice.saveRiverside();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen(activity).contains("New club shirts"));

        // Inserts a new message before m3 in the data file, so the next download has one message
        // more.
        editData("{\"id\": \"m3\"", "{\"id\": \"m4\", \"title\": \"Race entries open\", \"text\": \"Sign up by Friday.\","
                + " \"updated_at\": \"2026-12-17T10:00:00+0000\"}, {\"id\": \"m3\"");
        // A push with no data at all is enough to start a new download.
        Robolectric.buildService(NotificationService.class).create().get().onMessageReceived(new RemoteMessage(new Bundle()));

        // Home updates without a relaunch, and the expected text fixes where the new row lands
        // next to an existing one.
        waitFor(() -> screen(activity).contains("Track session moved\n  Dec 14, 6:05 PM\n  Race entries open\n  Dec 17, 10:00 AM"));
    }
}
