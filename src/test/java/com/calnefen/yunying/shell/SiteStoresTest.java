/*
 * Drives MainActivity under Robolectric against a local HTTPS site and calls the WebView client's
 * interception hook directly, checking which store answers each request: the resource manifest and
 * its blobs, bundled APK assets, public media, private attachments and documents. put writes a
 * file into the site's folder before launch, load asks the app for a response, where null means
 * the WebView goes to the network itself, and count reads the site's log of "METHOD host path"
 * lines to show whether a later load reached the site again.
 */
package com.calnefen.yunying.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.calnefen.yunying.shell.stubs.ShadowServiceWorkerController;
import com.calnefen.yunying.shell.stubs.StubSite;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app's stores as the WebView's requests reach them through SiteClient. */
@RunWith(RobolectricTestRunner.class)
public class SiteStoresTest {
    @Rule
    public final AppHost.Site site = new AppHost.Site();

    /**
     * The path is the URL path without its leading slash, so assets/ops/app.js is served at
     * /assets/ops/app.js; Files.write needs the parent folders to exist first.
     */
    private Path put(String path, byte[] body) throws Exception {
        Path file = site.get().files.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, body);
    }

    private static WebResourceResponse load(ActivityController<MainActivity> app, WebResourceRequest request) {
        return AppHost.client(app).shouldInterceptRequest(AppHost.webView(app), request);
    }

    private static byte[] read(WebResourceResponse response) throws Exception {
        try (InputStream body = response.getData()) {
            return body.readAllBytes();
        }
    }

    /**
     * The site's connection threads add to the log while the test reads it, and streaming a
     * synchronized list needs the list's own lock held; the match is on the whole line, whose path
     * has the query cut off.
     */
    private long count(String request) {
        synchronized (site.get().requests) {
            return site.get().requests.stream().filter(request::equals).count();
        }
    }

    @Test
    public void publicResourcesComeFromTheSiteManifestAndItsBlobs() throws Exception {
        byte[] script = "console.log('ops');".getBytes(StandardCharsets.UTF_8);
        put("assets/ops/app.js", script);
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        WebResourceRequest request = AppHost.get("https://ops.example/assets/ops/app.js");
        // The store is filled in the background after launch, so the request is repeated until the
        // app answers it instead of returning null.
        AppHost.await(() -> load(app, request) != null);
        WebResourceResponse response = load(app, request);
        assertEquals("application/javascript", response.getMimeType());
        assertArrayEquals(script, read(response));
        // The body reached the app through the blob URL keyed by the file's SHA-256, not through
        // the asset URL itself.
        assertTrue(site.get().requests.contains("GET ops.example /assets/ops-native/blobs/" + StubSite.sha256(script)));
        // Service workers reach the same store; unlisted files go to the network.
        assertArrayEquals(script, read(ShadowServiceWorkerController.client().shouldInterceptRequest(request)));
        assertNull(load(app, AppHost.get("https://ops.example/assets/ops/other.js")));
        // Bundled ops tiles come from the APK's assets.
        WebResourceResponse tile = load(app, AppHost.get("https://ops.example/assets/ops-tiles/default.png"));
        assertEquals("image/png", tile.getMimeType());
        assertArrayEquals(app.get().getAssets().open("ops-tiles/default.png").readAllBytes(), read(tile));
    }

    @Test
    public void publicMediaIsCachedWholeThenServedInRanges() throws Exception {
        byte[] clip = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        put("media/clip.mp4", clip);
        String sha = StubSite.sha256(clip);
        put("uploads/avatars/12_20260101000000000.png", clip);
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        String url = "https://assets.media-platform.example/media/public/" + sha + "/clip.mp4";
        // A range of a file not yet stored comes from the site and is not kept.
        WebResourceResponse range = load(app, AppHost.request("GET", url, false, Map.of("Range", "bytes=2-5")));
        assertEquals(206, range.getStatusCode());
        assertEquals("bytes 2-5/16", range.getResponseHeaders().get("Content-Range"));
        assertArrayEquals("2345".getBytes(StandardCharsets.UTF_8), read(range));
        assertArrayEquals(clip, read(load(app, AppHost.get(url))));
        // The open range bytes=12- runs to the last byte, 15, and is cut from the copy the full
        // GET stored: the count of 2 is the first range plus that GET.
        range = load(app, AppHost.request("GET", url, false, Map.of("Range", "bytes=12-")));
        assertEquals("bytes 12-15/16", range.getResponseHeaders().get("Content-Range"));
        assertArrayEquals("cdef".getBytes(StandardCharsets.UTF_8), read(range));
        assertEquals(2, count("GET assets.media-platform.example /media/public/" + sha + "/clip.mp4"));

        String avatar = "https://main-site.example/uploads/avatars/12_20260101000000000.png";
        // The same bytes under an avatar path: the second load comes from the store, so the site
        // sees one GET.
        assertArrayEquals(clip, read(load(app, AppHost.get(avatar))));
        assertArrayEquals(clip, read(load(app, AppHost.get(avatar))));
        assertEquals(1, count("GET main-site.example /uploads/avatars/12_20260101000000000.png"));
        // A hash that does not match the body is never stored.
        String wrong = "https://assets.media-platform.example/media/public/" + sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a') + "/clip.mp4";
        // replace swaps every occurrence of the first hex digit, to b if it is a and to a
        // otherwise, so this hash always differs from the clip's.
        assertNull(load(app, AppHost.get(wrong)));
    }

    @Test
    public void privateAttachmentsNeedTheSessionAndAreRevalidated() throws Exception {
        byte[] file = "%PDF-1.4 attachment".getBytes(StandardCharsets.UTF_8);
        put("ops/assistant/media/7", file);
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        String url = "https://ops.example/ops/assistant/media/7";
        // Without a session the site refuses the attachment, and the app leaves the request to the
        // network.
        assertNull(load(app, AppHost.get(url)));
        AppHost.signIn();
        assertArrayEquals(file, read(load(app, AppHost.get(url))));
        assertArrayEquals(file, read(load(app, AppHost.get(url))));
        // Both signed-in loads reach the site, so a stored attachment is checked with the site on
        // every load.
        assertEquals(2, count("GET ops.example /ops/assistant/media/7"));
        assertNull(load(app, AppHost.request("GET", url, true, Collections.emptyMap())));

        // A download of an attachment opens the stored file in another app.
        shadowOf(AppHost.webView(app)).getDownloadListener().onDownloadStart(url, "ua",
                "attachment; filename*=UTF-8''report.pdf", "application/pdf", file.length);
        Intent view = AppHost.started(app, Intent.ACTION_VIEW);
        AppHost.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The file goes to the other app as a content: URI under the app's provider authority,
        // with the MIME type the download reported.
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.calnefen.yunying.shell.fileprovider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void documentsAreStoredRevalidatedAndServedOffline() throws Exception {
        byte[] html = "<h1>文档 12</h1>".getBytes(StandardCharsets.UTF_8);
        // The site maps /ops/docs/12/html to this file: it drops the leading slash and the
        // trailing /html and adds .html, giving ops/docs/12.html.
        put("ops/docs/12.html", html);
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        AppHost.signIn();
        String url = "https://ops.example/ops/docs/12/html";
        WebResourceResponse first = load(app, AppHost.request("GET", url, true, Collections.emptyMap()));
        assertEquals("text/html", first.getMimeType());
        assertEquals(200, first.getStatusCode());
        assertArrayEquals(html, read(first));
        assertArrayEquals(html, read(load(app, AppHost.get(url))));
        assertEquals(2, count("GET ops.example /ops/docs/12/html"));
        assertNull(load(app, AppHost.request("POST", url, true, Collections.emptyMap())));
        site.get().close();
        // With the site closed the stored document still answers, but after the cookies are
        // removed it does not, so offline serving still needs the session cookie.
        assertArrayEquals(html, read(load(app, AppHost.get(url))));
        CookieManager.getInstance().removeAllCookies(null);
        assertNull(load(app, AppHost.get(url)));
    }
}
