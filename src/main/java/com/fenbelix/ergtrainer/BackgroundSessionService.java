/*
 * Runs a foreground service that keeps a notification and a partial wake lock alive while training
 * continues in the background. Callers use the static start, update and stop helpers, which send
 * intents; onStartCommand merges each intent's title, text and progress into static last values,
 * so a field missing from an intent keeps its previous value. An update intent only refreshes the
 * notification when the service is already active; any other intent, including an update arriving
 * before activation, goes through startForeground and takes the wake lock. The static active flag
 * backs isActive: it is set after a successful startForeground and cleared in stop and onDestroy.
 */
package com.fenbelix.ergtrainer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class BackgroundSessionService extends Service {
    /**
     * onStartCommand only compares against ACTION_UPDATE; the start action simply takes the
     * default path.
     */
    private static final String ACTION_START = "com.fenbelix.ergtrainer.background.START";
    private static final String ACTION_UPDATE = "com.fenbelix.ergtrainer.background.UPDATE";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_PROGRESS = "progress";

    private static final String CHANNEL_ID = "volt_training_background";
    /**
     * A fixed id, so every update replaces the foreground notification instead of posting a new
     * one.
     */
    private static final int NOTIFICATION_ID = 2401;
    private static final String WAKE_LOCK_TAG = "VOLT:TrainingBackground";
    private static final String TAG = "VOLTBackgroundSession";

    /**
     * volatile because it is written on the service's main thread and in stop, and read from
     * plugin calls on other threads.
     */
    private static volatile boolean active;
    /**
     * Static, so these values outlive a service instance; a sticky restart with a null intent
     * rebuilds the notification from them.
     */
    private static volatile String lastTitle = "VOLT training active";
    private static volatile String lastText = "Trainer control continues in the background.";
    private static volatile int lastProgress = -1;

    private PowerManager.WakeLock wakeLock;

    public static void start(Context context, String title, String text) {
        Intent intent = new Intent(context, BackgroundSessionService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        // A start always resets progress to -1, removing any bar left by an earlier session.
        intent.putExtra(EXTRA_PROGRESS, -1);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void update(Context context, String title, String text, int progress) {
        Intent intent = new Intent(context, BackgroundSessionService.class);
        intent.setAction(ACTION_UPDATE);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_PROGRESS, progress);
        // Uses startForegroundService even for updates, so if the service is not running it gets
        // created and onStartCommand must reach startForeground, which it does because active is
        // false.
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, BackgroundSessionService.class);
        // Cleared before stopService so isActive reports false immediately, before onDestroy has
        // run.
        active = false;
        context.stopService(intent);
    }

    public static boolean isActive() {
        return active;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a START_STICKY service; all values then fall
        // back to the last ones.
        String action = intent != null ? intent.getAction() : null;
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
        int progress = intent != null ? intent.getIntExtra(EXTRA_PROGRESS, lastProgress) : lastProgress;

        lastTitle = title != null ? title : lastTitle;
        lastText = text != null ? text : lastText;
        lastProgress = normalizeProgress(progress);

        // Only a running foreground service is refreshed in place; an update reaching a freshly
        // created service falls through so that startForeground is still called.
        if (ACTION_UPDATE.equals(action) && active) {
            updateNotification(lastTitle, lastText, lastProgress);
            return START_STICKY;
        }

        // On failure the service stops itself and returns START_NOT_STICKY so the system does not
        // restart it; active is not set.
        if (!startForegroundNotification(lastTitle, lastText, lastProgress)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Taken on every successful start; acquireWakeLock returns early when the lock is already
        // held.
        acquireWakeLock();
        active = true;
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Also clears active here, which covers stops started by the system rather than through
        // stop.
        releaseWakeLock();
        active = false;
        super.onDestroy();
    }

    /**
     * On API 29+ tries the chosen typed start, then dataSync if a different type was refused;
     * returns false only when both fail. Older versions use the untyped call.
     */
    private boolean startForegroundNotification(String title, String text, int progress) {
        createNotificationChannel();
        Notification notification = buildNotification(title, text, progress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int foregroundServiceType = foregroundServiceType();
            try {
                // The platform signals a refused foreground service type with a RuntimeException
                // subclass, which the catch handles.
                startForeground(NOTIFICATION_ID, notification, foregroundServiceType);
                return true;
            } catch (RuntimeException e) {
                Log.w(TAG, "Unable to start typed foreground service. Trying dataSync fallback.", e);
                if (foregroundServiceType != ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) {
                    try {
                        startForeground(
                                NOTIFICATION_ID,
                                notification,
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        );
                        return true;
                    } catch (RuntimeException fallbackException) {
                        Log.w(TAG, "Unable to start fallback foreground service.", fallbackException);
                    }
                }
            }
            return false;
        } else {
            startForeground(NOTIFICATION_ID, notification);
            return true;
        }
    }

    private void updateNotification(String title, String text, int progress) {
        createNotificationChannel();
        try {
            // Posting with the same id replaces the foreground notification; a SecurityException,
            // thrown when posting is not allowed, is only logged.
            NotificationManagerCompat.from(this).notify(
                    NOTIFICATION_ID,
                    buildNotification(title, text, progress)
            );
        } catch (SecurityException e) {
            Log.w(TAG, "Unable to refresh training notification.", e);
        }
    }

    // Without Bluetooth connect permission the connected-device type is not allowed, so dataSync is used.
    private int foregroundServiceType() {
        // Below API 31 the Bluetooth connect permission does not exist, so connectedDevice is
        // always chosen there.
        if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED
        ) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        }
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
    }

    private Notification buildNotification(String title, String text, int progress) {
        // Tapping the notification brings MainActivity back; SINGLE_TOP with CLEAR_TOP reuses an
        // existing instance instead of stacking a new one.
        Intent launch = new Intent(this, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and UPDATE_CURRENT make each rebuild reuse one PendingIntent;
        // FLAG_IMMUTABLE is required from API 31 on.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Ongoing and alert-once so progress refreshes stay silent; FOREGROUND_SERVICE_IMMEDIATE
        // skips the delay Android can apply before showing foreground service notifications.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        // For example progress 40 shows a bar at 40 of 100; -1 sets max 0, which removes the bar.
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(0, 0, false);
        }

        return builder.build();
    }

    /**
     * Recreating an existing channel does not change its importance, so calling this before every
     * notification has no effect beyond the first.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Training background service",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Keeps VOLT trainer control active while the app is in the background.");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private void acquireWakeLock() {
        // Prevents a second lock object on repeated starts.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager == null) return;
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        // Not reference counted, so the single release in onDestroy frees it however many times
        // acquire ran; acquire has no timeout, so the lock is held until then.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Nulled so the next start creates a fresh lock.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    private int normalizeProgress(int progress) {
        // For example 250 becomes 100 and -7 becomes -1.
        if (progress < 0) return -1;
        return Math.max(0, Math.min(100, progress));
    }
}
