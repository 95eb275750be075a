/*
 * Exposes a Capacitor plugin that lets the web layer check connectivity, download an APK over HTTP
 * into the app's external downloads folder, and hand it to the Android package installer. download
 * and downloadAndInstall share the updateInProgress flag: each sets it under the object lock
 * before any work and clears it through finishUpdate on each of its exit paths, while install only
 * reads it and refuses while it is set. Downloads run on the plugin's background executor and
 * write to a ".download" temporary file that is renamed onto the final name only after the whole
 * body has been read. Both install paths check the unknown-sources install permission first; when
 * it is missing they open its settings screen and reject with INSTALL_PERMISSION_REQUIRED, and the
 * user has to call again.
 */
package com.fenbelix.ergtrainer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * Used for both the connect and the read timeout; the read timeout applies to each blocking
     * read, so a slow but steady download is not cut off after 30 s in total.
     */
    private static final int DOWNLOAD_TIMEOUT_MS = 30000;
    /**
     * Sent as the Accept header and set as the intent type in launchInstaller so the system routes
     * the file to the package installer.
     */
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    /**
     * Passed as the code argument of reject so the JS caller can tell a busy plugin apart from
     * other failures.
     */
    private static final String ERROR_ACTIVE_DOWNLOAD = "DOWNLOAD_IN_PROGRESS";
    private static final String ERROR_INSTALL_PERMISSION = "INSTALL_PERMISSION_REQUIRED";

    /**
     * Read and written only inside synchronized(this) blocks or the synchronized finishUpdate, so
     * each check-and-set in the download paths happens atomically on one monitor.
     */
    private boolean updateInProgress;

    @PluginMethod
    public void getNetworkStatus(PluginCall call) {
        call.resolve(readNetworkStatus());
    }

    @PluginMethod
    public void download(PluginCall call) {
        // A second call arriving while a download runs is rejected here, before it can delete or
        // overwrite the file the first call is writing.
        synchronized (this) {
            if (updateInProgress) {
                call.reject("Another update download is already running.", ERROR_ACTIVE_DOWNLOAD);
                return;
            }
            updateInProgress = true;
        }

        String apkUrl = call.getString("url");
        if (apkUrl == null || apkUrl.isBlank()) {
            // The flag was already set above, so it has to be cleared before rejecting; otherwise
            // every later call would be refused.
            finishUpdate();
            call.reject("Missing APK URL.");
            return;
        }

        // Every character outside letters, digits, dot, underscore and hyphen is replaced, so for
        // example "../x.apk" becomes ".._x.apk" and stays a single name inside the updates folder.
        String fileName = sanitizeFileName(call.getString("fileName", "volt-dev-update.apk"));
        // Network and file I/O run on the plugin's background executor, not on the thread that
        // delivered the call.
        execute(() -> {
            try {
                // Deleting the earlier package first means a failed download leaves no file, so
                // install reports "not downloaded" rather than opening the old package.
                File apkFile = prepareApkFile(fileName);
                downloadApk(apkUrl, apkFile);

                JSObject result = new JSObject();
                result.put("status", "downloaded");
                result.put("fileName", fileName);
                // Byte length of the renamed file on disk.
                result.put("size", apkFile.length());
                call.resolve(result);
                finishUpdate();
            } catch (Exception e) {
                // The exception text reaches JS; a 404 response, for example, gives "Update
                // download failed: HTTP 404".
                finishUpdate();
                call.reject("Update download failed: " + e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        // install never sets the flag; it only refuses to run while either download path holds it.
        synchronized (this) {
            if (updateInProgress) {
                call.reject("An update download is still running.", ERROR_ACTIVE_DOWNLOAD);
                return;
            }
        }

        // Must produce the same sanitized name the download used, or the lookup below misses the
        // file; the default matches the download default.
        String fileName = sanitizeFileName(call.getString("fileName", "volt-dev-update.apk"));
        try {
            // This lookup creates the updates folder if it is missing, and throws IOException when
            // external storage is unavailable, which the catch reports as an installer failure.
            File apkFile = getDownloadedApkFile(fileName);
            if (!apkFile.isFile()) {
                call.reject("The update package has not been downloaded yet.");
                return;
            }

            if (!canInstallPackages()) {
                openInstallPermissionSettings();
                call.reject(
                        "Allow installs from this app in Android settings, then try the update again.",
                        ERROR_INSTALL_PERMISSION
                );
                return;
            }

            launchInstaller(apkFile);

            JSObject result = new JSObject();
            result.put("status", "installer_opened");
            // Only means the installer activity was started; whether the user finishes the install
            // is not reported.
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Unable to open the Android installer: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        // Same guard as download, but here the flag stays set through both the download and the
        // installer launch on the main thread.
        synchronized (this) {
            if (updateInProgress) {
                call.reject("Another update download is already running.", ERROR_ACTIVE_DOWNLOAD);
                return;
            }
            updateInProgress = true;
        }

        String apkUrl = call.getString("url");
        if (apkUrl == null || apkUrl.isBlank()) {
            finishUpdate();
            call.reject("Missing APK URL.");
            return;
        }

        String fileName = sanitizeFileName(call.getString("fileName", "volt-dev-update.apk"));
        execute(() -> {
            try {
                File apkFile = prepareApkFile(fileName);
                downloadApk(apkUrl, apkFile);

                // The permission check and the activity starts are posted to the main thread; the
                // flag is released only in this runnable's finally.
                getBridge().executeOnMainThread(() -> {
                    try {
                        if (!canInstallPackages()) {
                            openInstallPermissionSettings();
                            call.reject(
                                    "Allow installs from this app in Android settings, then try the update again.",
                                    ERROR_INSTALL_PERMISSION
                            );
                            return;
                        }

                        launchInstaller(apkFile);
                        JSObject result = new JSObject();
                        result.put("status", "installer_opened");
                        call.resolve(result);
                    } catch (Exception e) {
                        call.reject("Unable to open the Android installer: " + e.getMessage(), e);
                    } finally {
                        // Runs on every outcome of the install step, including the early return
                        // after the permission rejection.
                        finishUpdate();
                    }
                });
            } catch (Exception e) {
                // Reached when preparing or downloading fails, so the main-thread runnable that
                // would clear the flag was never posted.
                finishUpdate();
                call.reject("Update download failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Starts from pessimistic defaults (not connected, unknown type, metered) and returns early as
     * soon as a piece of information is unavailable.
     */
    private JSObject readNetworkStatus() {
        JSObject result = new JSObject();
        result.put("connected", false);
        result.put("connectionType", "unknown");
        result.put("metered", true);

        ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return result;

        // Set before the active-network check, so even a "none" result carries the manager's
        // metered answer.
        result.put("metered", connectivityManager.isActiveNetworkMetered());

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            result.put("connectionType", "none");
            return result;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        // A network without internet capability is reported as "none" with connected left false.
        if (
                capabilities == null ||
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        ) {
            result.put("connectionType", "none");
            return result;
        }

        result.put("connected", true);
        // The first match wins in the order wifi, cellular, ethernet, so a network with both wifi
        // and cellular transports reports "wifi"; any other transport stays "unknown" but
        // connected.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            result.put("connectionType", "wifi");
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            result.put("connectionType", "cellular");
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            result.put("connectionType", "ethernet");
        } else {
            result.put("connectionType", "unknown");
        }

        return result;
    }

    private File prepareApkFile(String fileName) throws IOException {
        File apkFile = getDownloadedApkFile(fileName);
        if (apkFile.exists() && !apkFile.delete()) {
            throw new IOException("Unable to replace the previous update package.");
        }
        return apkFile;
    }

    /**
     * Resolves to <app external files>/Download/updates/<fileName>; getExternalFilesDir returns
     * null when shared storage is not mounted.
     */
    private File getDownloadedApkFile(String fileName) throws IOException {
        File downloadsDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir == null) {
            throw new IOException("External downloads directory is unavailable.");
        }

        File updatesDir = new File(downloadsDir, "updates");
        if (!updatesDir.exists() && !updatesDir.mkdirs()) {
            throw new IOException("Unable to create the update download directory.");
        }

        // launchInstaller's FileProvider.getUriForFile throws IllegalArgumentException if this
        // location is not covered by the provider's configured paths.
        return new File(updatesDir, fileName);
    }

    private void downloadApk(String apkUrl, File destination) throws IOException {
        // Kept in the same folder as the destination so the final renameTo stays within one
        // directory.
        File temporaryFile = new File(destination.getAbsolutePath() + ".download");
        if (temporaryFile.exists() && !temporaryFile.delete()) {
            throw new IOException("Unable to replace the previous partial update package.");
        }

        // The URL is used as given; HttpURLConnection follows redirects only within the same
        // protocol by default.
        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
        connection.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
        connection.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
        connection.setRequestProperty("Accept", APK_MIME_TYPE);
        connection.setRequestProperty("User-Agent", "VOLT Android updater");

        try {
            // getResponseCode sends the request; any status outside 200..299, for example 302
            // across protocols or 404, becomes an IOException.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }

            try (
                    InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(temporaryFile)
            ) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }

            // Runs only after try-with-resources has closed both streams, so the destination name
            // appears only for a fully written body.
            if (!temporaryFile.renameTo(destination)) {
                throw new IOException("Unable to finalize the update package.");
            }
        } finally {
            // Runs on success and failure: after a successful rename the temporary file no longer
            // exists, and after a failure the partial file is removed.
            connection.disconnect();
            if (temporaryFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                temporaryFile.delete();
            }
        }
    }

    private void launchInstaller(File apkFile) {
        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // registered for this app, or getUriForFile throws.
        Uri apkUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                apkFile
        );

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, APK_MIME_TYPE);
        // NEW_TASK lets the start succeed whatever kind of context getContext returns; READ_URI
        // lets the installer open the content URI.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_GRANT_READ_URI_PERMISSION
        );
        getContext().startActivity(intent);
    }

    private boolean canInstallPackages() {
        // Below API 26 there is no per-app install permission, so installing is treated as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls();
    }

    private void openInstallPermissionSettings() {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName())
        );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Synchronized on the same monitor as the check blocks so the reset is seen by the next check.
     */
    private synchronized void finishUpdate() {
        updateInProgress = false;
    }

    private String sanitizeFileName(String fileName) {
        // For example "my update.apk" becomes "my_update.apk".
        return fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
