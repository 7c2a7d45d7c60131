package com.norlelio.beeper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norlelio.beeper.models.Community;
import com.norlelio.beeper.models.DataManager;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

/**
 * What the tests share: the backend stand-in on a copy of its data file, a fresh app state for each
 * test, and waiting on the main looper while the network answers.
 */
public final class TestDevice {

    public static Path data;
    public static HttpServer backend;

    /**
     * Starts the backend once, then puts its data back as shipped, forgets the last test's
     * singletons and sets the clock's zone to UTC, so that dates show as in the data file.
     */
    public static void reset() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        if (data == null) {
            Path copy = Files.createTempFile("communities", ".json");
            backend = BackendServer.start(copy);
            data = copy;
        }
        Files.copy(Paths.get("stubs/communities.json"), data, StandardCopyOption.REPLACE_EXISTING);
        setField(DataManager.class, null, "instance", null);
    }

    /** Saves the stand-in's community with the code RUN42 as the joined one. */
    public static void saveRiverside() {
        DataManager.getInstance().setCommunity(new Community("c1", "Riverside Runners", "RUN42", "5d0f6c1e-riverside"));
    }

    /** Rewrites the backend's data file with one replacement made. */
    public static void editData(String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(data), "UTF-8");
        Files.write(data, text.replace(from, to).getBytes("UTF-8"));
    }

    public static void setField(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** Every message logged under the tag, in order. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
