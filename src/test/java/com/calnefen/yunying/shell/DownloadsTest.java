/*
 * Covers downloads that go to DownloadManager and the APK update. Shadow DownloadManager requests
 * are inspected for their title and headers, and the bridge calls are checked for their returned
 * strings. For the update, the test plays the download service: it fetches the APK from the site
 * with the request's cookie, marks the request successful and then waits for the installer intent
 * and the page event the app sends.
 */
package com.calnefen.yunying.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Site downloads through DownloadManager, and the APK update through it and the installer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Starts the site over a new temporary folder before each test and closes it after.
     */
    @Rule
    public final AppHost.Site site = new AppHost.Site();

    /**
     * The shadow records enqueued requests and downloads nothing, so the tests read the requests
     * back by index.
     */
    private static ShadowDownloadManager downloads(ActivityController<MainActivity> app) {
        return shadowOf((DownloadManager) app.get().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Returns the value of the first header with this name, or null when there is none.
     */
    private static String header(DownloadManager.Request request, String name) {
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
            if (header.first.equals(name)) return header.second;
        }
        return null;
    }

    @Test
    public void siteFilesAndQrImagesAreQueuedWithTheSession() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // signIn returns the session value, so the Cookie header queued with the download must be
        // exactly "sid=" plus it.
        String session = AppHost.signIn();
        shadowOf(AppHost.webView(app)).getDownloadListener().onDownloadStart("https://ops.example/files/report.pdf",
                "ua", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        assertEquals(1, downloads(app).getRequestCount());
        DownloadManager.Request request = downloads(app).getRequest(0);
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        assertEquals("sid=" + session, header(request, "Cookie"));
        assertTrue(header(request, "User-Agent").contains("SZBOpsApp/1.0.0"));

        // A file on another host is refused with a toast; the count of 2 after the next download
        // shows it queued nothing.
        shadowOf(AppHost.webView(app)).getDownloadListener().onDownloadStart("https://other.example/report.pdf",
                "ua", null, "application/pdf", 10);
        assertEquals("仅支持下载本站文件", ShadowToast.getTextOfLatestToast());
        AppHost.call(app, "download", "https://ops.example/uploads/share_qr/org.png", "组织:二维码.png");
        assertEquals(2, downloads(app).getRequestCount());
        // The colon in "组织:二维码.png" becomes an underscore in the download title.
        assertEquals("组织_二维码.png", shadowOf(downloads(app).getRequest(1)).getTitle().toString());
        // The download bridge refuses this /files/ link, although the download listener accepted a
        // /files/ link above; the count stays at 2.
        AppHost.call(app, "download", "https://ops.example/files/report.pdf", "report.pdf");
        assertEquals("下载地址不受支持", ShadowToast.getTextOfLatestToast());
        assertEquals(2, downloads(app).getRequestCount());
    }

    @Test
    public void apkUpdateDownloadsChecksAndLaunchesTheInstaller() throws Exception {
        // The built package is served from the site folder at the path the update URL points to.
        Path apk = site.get().files.resolve("downloads/apps/ops-android/ops-1.0.1.apk");
        Files.createDirectories(apk.getParent());
        Files.copy(Paths.get("target/app.ap_"), apk, StandardCopyOption.REPLACE_EXISTING);
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        AppHost.signIn();
        String url = "https://ops.example/downloads/apps/ops-android/ops-1.0.1.apk";
        assertEquals("{\"code\":3,\"name\":\"1.0.0\"}", AppHost.call(app, "getAppVersion"));
        // An APK outside /downloads/apps/ops-android/ is "invalid".
        assertEquals("invalid", AppHost.call(app, "downloadAndInstallApk", "https://ops.example/downloads/x.apk"));
        // Without permission to install packages, the call returns "needPermission" and starts no
        // download.
        assertEquals("needPermission", AppHost.call(app, "downloadAndInstallApk", url));
        assertFalse((Boolean) AppHost.call(app, "canInstallPackages"));
        AppHost.call(app, "openInstallPermissionSettings");
        Intent settings = AppHost.started(app, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertEquals(Uri.parse("package:com.calnefen.yunying.shell"), settings.getData());

        // Grants install permission and registers an activity for the APK MIME type, so the app's
        // view intent has somewhere to resolve.
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.get().getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.get().getPackageManager()).addIntentFilterForActivity(installer, filter);
        assertEquals("started", AppHost.call(app, "downloadAndInstallApk", url));
        // A second call while the first update is running gets "busy".
        assertEquals("busy", AppHost.call(app, "downloadAndInstallApk", url));
        // The request is enqueued off the main thread, so the test waits for it.
        AppHost.await(() -> downloads(app).getRequestCount() == 1);

        // The system's download service: fetch with the request's headers into its destination.
        DownloadManager.Request request = downloads(app).getRequest(0);
        // Replays the request as the download service would, sending its Cookie header; without it
        // the site would not hand over the APK.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        connection.setRequestProperty("Cookie", header(request, "Cookie"));
        File destination = new File(shadowOf(request).getDestination().getPath());
        try (InputStream body = connection.getInputStream()) {
            Files.copy(body, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Sizes and a successful status are set on the shadow request; they are the state the app
        // reads before it launches the installer.
        shadowOf(request).setTotalSize(connection.getContentLengthLong());
        shadowOf(request).setBytesSoFar(destination.length());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        Intent install = AppHost.started(app, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the APK through the app's FileProvider authority.
        assertEquals("com.calnefen.yunying.shell.fileprovider", install.getData().getAuthority());
        AppHost.await(() -> shadowOf(AppHost.webView(app)).getLastEvaluatedJavascript().contains("installLaunched"));
        String event = shadowOf(AppHost.webView(app)).getLastEvaluatedJavascript();
        // Cuts the JSON between "detail:" and the closing "}))" of the evaluated script; its total
        // must equal the APK's size.
        JSONObject detail = new JSONObject(event.substring(event.indexOf("detail:") + 7, event.lastIndexOf("}))")));
        assertEquals(Files.size(apk), detail.getLong("total"));
    }
}
