// Stand-in for Capacitor's Android runtime (not servable here): holds the plugins and runs the web app's calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int lastRequestCode;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to create plugin " + pluginClass.getName(), e);
            }
        }
    }

    public Context getContext() {
        return activity;
    }

    public PluginCall call(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered.");
        } else {
            // Plugin methods run at once on the calling thread in this stub, whereas Capacitor's
            // bridge queues them on its own plugin thread.
            invoke(plugin, methodName, PluginMethod.class, call);
        }
        return call;
    }

    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    synchronized void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = ++lastRequestCode;
        permissionCallbacks.put(requestCode, () -> invoke(plugin, callbackName, PermissionCallback.class, call));
        activity.requestPermissions(permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable callback;
        synchronized (this) {
            callback = permissionCallbacks.remove(requestCode);
        }
        if (callback != null) callback.run();
    }

    private void invoke(Plugin plugin, String methodName, Class<? extends Annotation> marker, PluginCall call) {
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(marker)) {
                try {
                    method.setAccessible(true);
                    method.invoke(plugin, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    call.reject(e.getMessage(), e);
                }
                return;
            }
        }
        call.reject("Method " + methodName + " is not implemented.");
    }
}
