/*
 * Exposes a Capacitor plugin that starts, updates and stops the foreground training service,
 * reports whether it runs, and manages this app's battery optimization exemption. start first asks
 * for the notifications permission on Android 13 and later, then continues into the same start
 * routine through the permission callback whatever the user answered. start, update, stop and
 * isActive all resolve with an "active" flag, while the battery calls resolve with "ignoring" and
 * "requested".
 */
package com.fenbelix.ergtrainer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
        name = "BackgroundSession",
        permissions = {
                @Permission(
                        alias = "notifications",
                        strings = { Manifest.permission.POST_NOTIFICATIONS }
                )
        }
)
public class BackgroundSessionPlugin extends Plugin {
    @PluginMethod
    public void start(PluginCall call) {
        // The runtime notifications permission only exists from API 33 (Tiramisu) on; older
        // devices start the service directly.
        if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            // The callback is found by this method name, so it must match the @PermissionCallback
            // method below.
            requestPermissionForAlias("notifications", call, "startAfterNotificationPermission");
            return;
        }
        startForegroundService(call);
    }

    @PermissionCallback
    private void startAfterNotificationPermission(PluginCall call) {
        startForegroundService(call);
    }

    @PluginMethod
    public void update(PluginCall call) {
        String title = call.getString("title", "VOLT training active");
        String text = call.getString("text", "Trainer control continues in the background.");
        // Missing progress becomes -1, meaning no bar; 150 is clamped to 100 and any negative
        // value to -1.
        int progress = normalizeProgress(call.getInt("progress", -1));
        try {
            // If the service is not yet active, the service handles this update intent like a
            // start.
            BackgroundSessionService.update(getContext(), title, text, progress);
            // Resolves as soon as the intent is sent, before the service has processed it.
            resolve(call, true);
        } catch (Exception e) {
            call.reject("Unable to update the background training service.", e);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            BackgroundSessionService.stop(getContext());
            // Resolves false right away; the service clears its static flag synchronously before
            // asking to stop.
            resolve(call, false);
        } catch (Exception e) {
            call.reject("Unable to stop the background training service.", e);
        }
    }

    @PluginMethod
    public void isActive(PluginCall call) {
        // Reads the service's static flag, which is set only after startForeground succeeded.
        resolveActive(call);
    }

    @PluginMethod
    public void isIgnoringBatteryOptimizations(PluginCall call) {
        JSObject result = new JSObject();
        result.put("ignoring", isIgnoringBatteryOptimizations());
        call.resolve(result);
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        try {
            // Already exempt: nothing is opened and "requested" is false.
            if (isIgnoringBatteryOptimizations()) {
                JSObject result = new JSObject();
                result.put("requested", false);
                result.put("ignoring", true);
                call.resolve(result);
                return;
            }

            // Opens the per-app exemption dialog; if starting it throws, the catch below falls
            // back to the general settings list.
            Intent request = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName())
            );
            request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(request);

            JSObject result = new JSObject();
            result.put("requested", true);
            result.put("ignoring", false);
            call.resolve(result);
        } catch (Exception e) {
            try {
                // The general battery optimization list, where the user must find the app
                // manually.
                Intent settings = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(settings);
                JSObject result = new JSObject();
                result.put("requested", true);
                result.put("ignoring", false);
                call.resolve(result);
            } catch (Exception fallback) {
                call.reject("Unable to open battery optimization settings.", fallback);
            }
        }
    }

    private void resolveActive(PluginCall call) {
        resolve(call, BackgroundSessionService.isActive());
    }

    private void startForegroundService(PluginCall call) {
        String title = call.getString("title", "VOLT training active");
        String text = call.getString("text", "Trainer control continues in the background.");
        try {
            BackgroundSessionService.start(getContext(), title, text);
            resolve(call, true);
        } catch (Exception e) {
            call.reject("Unable to start the background training service.", e);
        }
    }

    private boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        return powerManager != null &&
                powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    // Same clamp as the service's: negative means no bar, otherwise 0..100.
    private int normalizeProgress(int progress) {
        if (progress < 0) return -1;
        return Math.max(0, Math.min(100, progress));
    }

    private void resolve(PluginCall call, boolean active) {
        JSObject result = new JSObject();
        result.put("active", active);
        call.resolve(result);
    }
}
