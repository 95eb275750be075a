// Stand-in for Capacitor's Android runtime (not servable here): one call from the web app and its outcome.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private volatile boolean done;
    private JSObject result;
    private String errorMessage;
    private String errorCode;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        // A number or boolean is turned into text here, whereas Capacitor's PluginCall returns the
        // default for any non-string value.
        return data.isNull(key) ? defaultValue : data.optString(key);
    }

    public int getInt(String key, int defaultValue) {
        return data.optInt(key, defaultValue);
    }

    public synchronized void resolve(JSObject result) {
        this.result = result;
        done = true;
    }

    public void reject(String message) {
        reject(message, (String) null);
    }

    public void reject(String message, Exception exception) {
        reject(message, (String) null);
    }

    public synchronized void reject(String message, String code) {
        errorMessage = message;
        errorCode = code;
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    public synchronized JSObject getResult() {
        return result;
    }

    public synchronized String getErrorMessage() {
        return errorMessage;
    }

    public synchronized String getErrorCode() {
        return errorCode;
    }
}
