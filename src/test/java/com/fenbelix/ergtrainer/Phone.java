/*
 * Keeps one launched MainActivity and relays calls to its bridge, pumping the main looper and
 * granting permission requests until each call is done or 60 seconds pass. After every call it
 * turns services the activity started or stopped into one service controller. On request it drains
 * started activities, granting the install or battery setting they ask for.
 */
package com.fenbelix.ergtrainer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

// Plays Android and the person at the phone for the tests and AppRunner: launches MainActivity, hands
// the web app's calls to its bridge, runs the service the app starts and answers its prompts with yes.
class Phone {
    /**
     * setup() takes the activity through onCreate, so the bridge and its plugins exist before any
     * call.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);
    /**
     * getLastRequestedPermission keeps returning the same request, so this remembers the one
     * already answered and stops it being answered on every loop.
     */
    private ShadowActivity.PermissionsRequest answered;
    private ServiceController<BackgroundSessionService> service;

    PluginCall call(String plugin, String method, String json) throws Exception {
        PluginCall call = activity.getBridge().call(plugin, method, new JSObject(json == null ? "{}" : json));
        // Each pass answers any new permission request, runs tasks queued on the main looper and
        // sleeps 5 ms so other threads can progress; after 60 s the call is returned unfinished.
        for (long end = System.currentTimeMillis() + 60000; !call.isDone() && System.currentTimeMillis() < end; ) {
            answerPermissionRequest();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Runs after the wait, so a service the call started already exists when the test looks.
        runService();
        return call;
    }

    // Activities the app started since last asked; install and battery screens are answered with yes.
    List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; started.add(intent)) {
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            } else if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())) {
                shadowOf(activity.getSystemService(PowerManager.class))
                        .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
            }
        }
        return started;
    }

    BackgroundSessionService service() {
        return service == null ? null : service.get();
    }

    // Sets the active network Robolectric reports: wifi, cellular (metered), ethernet or none.
    void network(String type) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        if (type.equals("none")) {
            shadowOf(manager).setActiveNetworkInfo(null);
            return;
        }
        // Any type other than wifi, ethernet or none is treated as cellular, so 'lte' gives a
        // connected mobile network.
        boolean wifi = type.equals("wifi"), ethernet = type.equals("ethernet");
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ethernet ? ConnectivityManager.TYPE_ETHERNET
                        : ConnectivityManager.TYPE_MOBILE, 0, true, true));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI
                : ethernet ? NetworkCapabilities.TRANSPORT_ETHERNET : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    private void answerPermissionRequest() {
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        // Every requested permission is granted, and the all-zero result array matches, as 0 is
        // PERMISSION_GRANTED.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // Passing the result to the activity is how the bridge's stored permission callback gets
        // run.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void runService() {
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            // The first start intent creates and starts the service; later ones go to the same
            // instance, as Android sends repeat starts to a running service.
            service = service == null ? Robolectric.buildService(BackgroundSessionService.class, intent).create()
                    : service.withIntent(intent);
            service.startCommand(0, 1);
        }
        // One stop request destroys the service and drops it, so the next start builds a new
        // instance.
        if (shadow.getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }
}
