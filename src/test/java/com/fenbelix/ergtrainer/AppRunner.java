/*
 * Replays a file of web-app calls against a Robolectric-launched app, printing each call's outcome
 * followed by the activities, notifications and wake lock state it left behind. One Phone serves
 * every line, so downloads, running services and answered prompts carry over from line to line.
 */
package com.fenbelix.ergtrainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.file.Files;
import java.nio.file.Path;

// Starts the app: mvn -q test -Dtest=AppRunner -Dcalls=<file>. Each line of the file is a call the web
// app makes, "Plugin.method {json}", or "network wifi|cellular|ethernet|none" for the phone's state.
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        // The file comes from the calls system property and falls back to calls.txt in the working
        // directory.
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls", "calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splitting at the first space only keeps any spaces inside the JSON; a line with no
            // JSON gives one part and a null argument, which Phone treats as an empty object.
            String[] parts = line.trim().split(" ", 2);
            if (parts[0].equals("network")) {
                phone.network(parts[1].trim());
                continue;
            }
            String[] target = parts[0].split("\\.");
            PluginCall call = phone.call(target[0], target[1], parts.length > 1 ? parts[1] : null);
            // A null result is read as a rejection, so a call still pending after Phone's
            // 60-second wait prints as reject null (null).
            System.out.println(call.getResult() != null ? "resolve " + call.getResult()
                    : "reject " + call.getErrorMessage() + " (" + call.getErrorCode() + ")");
            for (Intent intent : phone.startedActivities()) {
                System.out.println("  activity " + intent.getAction() + " " + intent.getData());
            }
            // Every notification still posted is listed on each line, not just new ones, unlike
            // activities, which startedActivities drains.
            for (Notification notification : shadowOf(phone.activity.getSystemService(NotificationManager.class))
                    .getAllNotifications()) {
                System.out.println("  notification " + notification.extras.get(Notification.EXTRA_TITLE) + " / "
                        + notification.extras.get(Notification.EXTRA_TEXT) + " / progress "
                        + notification.extras.get(Notification.EXTRA_PROGRESS));
            }
            PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
            System.out.println("  wake lock " + (wakeLock != null && wakeLock.isHeld() ? "held" : "not held"));
        }
    }
}
