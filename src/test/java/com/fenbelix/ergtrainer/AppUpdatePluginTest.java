/*
 * Tests the AppUpdate plugin's download, install, downloadAndInstall and getNetworkStatus calls
 * against a local HTTP server and an app driven through Phone. The server sends a fixed byte
 * payload for /app.apk and holds /slow.apk open until the release latch opens, letting a test keep
 * a download running; any other path gets the JDK server's 404. The tests cover file naming, the
 * in-progress guard, the install-permission round trip and the content URI handed to the
 * installer.
 */
package com.fenbelix.ergtrainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    private static final byte[] APK = "not really an apk".getBytes();
    /**
     * Opened in tearDown too, so a handler still blocked on /slow.apk is released before the
     * server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.createContext("/slow.apk", exchange -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            // A length of -1 sends headers with no body, so the released slow download ends as an
            // empty file.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        phone = new Phone();
        // Both outlive a test, while each test has its own files folder.
        shadowOf(phone.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without clearing this static cache, content URIs would be built against the previous
        // test's files folder.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The JSON is built by concatenation, so a fileName containing a quote or backslash would
     * break it.
     */
    private PluginCall download(String path, String fileName) throws Exception {
        return phone.call("AppUpdate", "download", "{\"url\":\"" + url(path) + "\",\"fileName\":\"" + fileName + "\"}");
    }

    @Test
    public void downloadSavesFileUnderSanitisedName() throws Exception {
        // The space and the question mark each become an underscore, so 'my update?.apk' is saved
        // as updates/my_update_.apk in the app's external Downloads folder.
        JSObject result = download("/app.apk", "my update?.apk").getResult();

        assertEquals("downloaded", result.getString("status"));
        assertEquals("my_update_.apk", result.getString("fileName"));
        assertEquals(APK.length, result.getLong("size"));
        File file = new File(phone.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/my_update_.apk");
        assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadRejectsMissingUrlAndHttpError() throws Exception {
        assertEquals("Missing APK URL.", phone.call("AppUpdate", "download", "{}").getErrorMessage());
        assertEquals("Update download failed: HTTP 404", download("/missing.apk", "a.apk").getErrorMessage());
        // A good download right after the 404 checks that a failed download does not leave later
        // ones refused.
        assertEquals("downloaded", download("/app.apk", "a.apk").getResult().getString("status"));
    }

    @Test
    public void downloadRunningRejectsSecondDownloadAndInstall() throws Exception {
        // Called on the bridge directly because phone.call would wait up to 60 seconds for this
        // download to finish.
        PluginCall first = phone.activity.getBridge().call("AppUpdate", "download",
                new JSObject("{\"url\":\"" + url("/slow.apk") + "\"}"));

        assertEquals("DOWNLOAD_IN_PROGRESS", download("/app.apk", "b.apk").getErrorCode());
        assertEquals("DOWNLOAD_IN_PROGRESS", phone.call("AppUpdate", "install", null).getErrorCode());
        release.countDown();
        while (!first.isDone()) Thread.sleep(5);
        assertEquals("downloaded", first.getResult().getString("status"));
    }

    @Test
    public void installNeedsDownloadAndPermissionThenOpensInstaller() throws Exception {
        // Order matters: install fails before any download, the first install after it is refused
        // and opens the unknown-sources screen, and startedActivities answers that screen with
        // yes, so the third install succeeds.
        assertEquals("The update package has not been downloaded yet.",
                phone.call("AppUpdate", "install", "{\"fileName\":\"c.apk\"}").getErrorMessage());
        download("/app.apk", "c.apk");

        assertEquals("INSTALL_PERMISSION_REQUIRED",
                phone.call("AppUpdate", "install", "{\"fileName\":\"c.apk\"}").getErrorCode());
        List<Intent> settings = phone.startedActivities();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.get(0).getAction());
        assertEquals("package:com.fenbelix.ergtrainer", settings.get(0).getDataString());

        assertEquals("installer_opened",
                phone.call("AppUpdate", "install", "{\"fileName\":\"c.apk\"}").getResult().getString("status"));
        Intent installer = phone.startedActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.fenbelix.ergtrainer.fileprovider/updates/c.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Reading the URI back through the content resolver proves it maps to the downloaded
        // bytes.
        assertArrayEquals(APK, phone.activity.getContentResolver().openInputStream(installer.getData()).readAllBytes());
    }

    @Test
    public void downloadAndInstallOpensInstallerOnMainThread() throws Exception {
        shadowOf(phone.activity.getPackageManager()).setCanRequestPackageInstalls(true);

        PluginCall call = phone.call("AppUpdate", "downloadAndInstall", "{\"url\":\"" + url("/app.apk") + "\"}");

        assertEquals("installer_opened", call.getResult().getString("status"));
        // With no fileName the package is saved as volt-dev-update.apk; the download after it
        // checks that the combined call leaves no download counted as running.
        assertEquals("content://com.fenbelix.ergtrainer.fileprovider/updates/volt-dev-update.apk",
                phone.startedActivities().get(0).getDataString());
        assertEquals("downloaded", download("/app.apk", "d.apk").getResult().getString("status"));
    }

    @Test
    public void networkStatusReportsActiveNetwork() throws Exception {
        // Phone.network swaps the active network Robolectric reports; wifi is unmetered, cellular
        // metered, and none reads as disconnected.
        phone.network("wifi");
        JSObject wifi = phone.call("AppUpdate", "getNetworkStatus", null).getResult();
        assertTrue(wifi.getBoolean("connected"));
        assertEquals("wifi", wifi.getString("connectionType"));
        assertFalse(wifi.getBoolean("metered"));

        phone.network("cellular");
        JSObject cellular = phone.call("AppUpdate", "getNetworkStatus", null).getResult();
        assertEquals("cellular", cellular.getString("connectionType"));
        assertTrue(cellular.getBoolean("metered"));

        phone.network("none");
        JSObject none = phone.call("AppUpdate", "getNetworkStatus", null).getResult();
        assertFalse(none.getBoolean("connected"));
        assertEquals("none", none.getString("connectionType"));
    }
}
