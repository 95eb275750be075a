/*
 * Tests the BackgroundSession plugin's start, update, stop and isActive calls and its
 * battery-optimisation checks. Phone creates and destroys the foreground service the plugin starts
 * or stops, and answers permission and settings prompts with yes, so each test reads the outcome
 * straight from Robolectric's shadows of the service, notification manager and power manager.
 */
package com.fenbelix.ergtrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSessionPluginTest {
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        phone.call("BackgroundSession", "stop", null); // the session's state outlives a test
    }

    private boolean active() throws Exception {
        return phone.call("BackgroundSession", "isActive", null).getResult().getBoolean("active");
    }

    private Bundle notification() {
        // 2401 is the id under which the service posts its foreground notification, as the first
        // test confirms.
        return shadowOf(phone.activity.getSystemService(NotificationManager.class)).getNotification(2401).extras;
    }

    @Test
    public void startAsksForNotificationsThenRunsForegroundService() throws Exception {
        // Notifications start ungranted, so start must ask; Phone grants the request and start
        // still resolves with active true.
        assertFalse(active());

        assertTrue(phone.call("BackgroundSession", "start", "{\"title\":\"Warm-up\",\"text\":\"Erg connected\"}")
                .getResult().getBoolean("active"));

        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
        BackgroundSessionService service = phone.service();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
        assertEquals(2401, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Warm-up", notification().getString(Notification.EXTRA_TITLE));
        assertEquals("Erg connected", notification().getString(Notification.EXTRA_TEXT));
        // The tap intent is unwrapped from the notification's PendingIntent to check that it
        // reopens MainActivity.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(active());
    }

    @Test
    public void startWithNotificationsGrantedAsksNothing() throws Exception {
        // With the permission already granted start must not ask, and with no title the default
        // one is shown.
        shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        assertTrue(phone.call("BackgroundSession", "start", null).getResult().getBoolean("active"));

        assertNull(shadowOf(phone.activity).getLastRequestedPermission());
        assertEquals("VOLT training active", notification().getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void updateRefreshesNotificationWithClampedProgress() throws Exception {
        phone.call("BackgroundSession", "start", null);

        // Progress is clamped: 150 gives 100 out of 100, while -5 leaves a maximum of 0, which
        // Android shows as no bar.
        phone.call("BackgroundSession", "update", "{\"title\":\"Interval 2\",\"text\":\"120 W\",\"progress\":150}");
        assertEquals("Interval 2", notification().getString(Notification.EXTRA_TITLE));
        assertEquals("120 W", notification().getString(Notification.EXTRA_TEXT));
        assertEquals(100, notification().getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, notification().getInt(Notification.EXTRA_PROGRESS_MAX));

        phone.call("BackgroundSession", "update", "{\"progress\":-5}");
        assertEquals(0, notification().getInt(Notification.EXTRA_PROGRESS_MAX));

        phone.call("BackgroundSession", "update", "{\"progress\":40}");
        // Progress 40 is set before the restart so the restart can show it is not carried over.
        phone.call("BackgroundSession", "stop", null);
        phone.call("BackgroundSession", "start", null); // a new session starts with no progress bar
        assertEquals(0, notification().getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void stopEndsServiceAndReleasesWakeLock() throws Exception {
        phone.call("BackgroundSession", "start", null);

        // Phone destroys the service it saw stopped and forgets it, so service() gives null
        // afterwards.
        assertFalse(phone.call("BackgroundSession", "stop", null).getResult().getBoolean("active"));

        assertNull(phone.service());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(active());
    }

    @Test
    public void batteryExemptionIsRequestedUnlessGranted() throws Exception {
        assertFalse(phone.call("BackgroundSession", "isIgnoringBatteryOptimizations", null)
                .getResult().getBoolean("ignoring"));
        assertTrue(phone.call("BackgroundSession", "requestIgnoreBatteryOptimizations", null)
                .getResult().getBoolean("requested"));
        // Draining this screen makes Phone grant the exemption, which is why the next check reads
        // ignoring true and the next request opens nothing.
        Intent request = phone.startedActivities().get(0);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.fenbelix.ergtrainer", request.getDataString());

        assertTrue(phone.call("BackgroundSession", "isIgnoringBatteryOptimizations", null)
                .getResult().getBoolean("ignoring"));
        assertFalse(phone.call("BackgroundSession", "requestIgnoreBatteryOptimizations", null)
                .getResult().getBoolean("requested"));
        assertTrue(phone.startedActivities().isEmpty());
    }
}
