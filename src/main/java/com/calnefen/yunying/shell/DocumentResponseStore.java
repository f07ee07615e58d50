/*
 * Keeps the rendered HTML of site documents (/ops/docs/<n>/html) in app-private storage and serves
 * it to the WebView. Entries are keyed by host, path and session cookie as in
 * PrivateAttachmentStore, each a body file and a meta.json with MIME type and ETag, both written
 * atomically. A stored copy is revalidated with If-None-Match and served on a 304, or when the
 * network fails; a 200 replaces it. Any other request, a request without a session cookie and any
 * other status return null, so the WebView loads normally.
 */
package com.calnefen.yunying.shell;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Every intercept call does its network and file work on the calling thread and blocks until both
 * finish. Entries live under getFilesDir, so a new instance finds the copies that an earlier one
 * wrote.
 */
final class DocumentResponseStore {
    /**
     * Holds one subfolder per entry id, each with a body file and a meta.json file.
     */
    private final File directory;
    /**
     * Read once here and sent on every fetch, so the site gets the WebView's own agent string on
     * these requests as well.
     */
    private final String userAgent;
    /**
     * One monitor per entry id, so one thread at a time revalidates or rewrites an entry.
     */
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    DocumentResponseStore(Context context) {
        directory = new File(context.getFilesDir(), "document-response-store");
        directory.mkdirs();
        userAgent = WebSettings.getDefaultUserAgent(context);
    }

    /**
     * The path must match the whole pattern: /ops/docs/12/html is handled, while /ops/docs/12,
     * /ops/docs/x/html and any POST or http request return null.
     */
    WebResourceResponse intercept(WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"GET".equals(request.getMethod()) || !"https".equals(url.getScheme())
                || !SiteDomains.isBusinessHost(url.getHost())
                || url.getPath() == null || !url.getPath().matches("/ops/docs/[0-9]+/html")) return null;
        String rawUrl = url.toString();
        String cookie = CookieManager.getInstance().getCookie(rawUrl);
        // A request without cookies gets no entry, because the cookie string is part of every key.
        if (cookie == null || cookie.isEmpty()) return null;
        try {
            // The key holds the full cookie string, so a new sign-in or any cookie change gives a
            // new entry. It leaves out the query, so /ops/docs/12/html?a=1 and ?a=2 share one
            // entry, although each fetch still goes to rawUrl with its query.
            String key = url.getHost() + url.getPath() + "\n" + cookie;
            String id = PublicResourceStore.digest(key.getBytes(StandardCharsets.UTF_8));
            // computeIfAbsent hands every caller with this id the same monitor, so two requests
            // for one document take turns instead of writing the same files together.
            synchronized (locks.computeIfAbsent(id, ignored -> new Object())) {
                File entry = new File(directory, id);
                entry.mkdirs();
                AtomicFile body = new AtomicFile(new File(entry, "body"));
                AtomicFile metaFile = new AtomicFile(new File(entry, "meta.json"));
                JSONObject cached = null;
                // An entry counts as stored only when its body file exists and its meta.json
                // parses. A missing or broken meta leaves cached null, and the request becomes a
                // full fetch.
                try {
                    if (body.getBaseFile().isFile()) {
                        cached = new JSONObject(new String(metaFile.readFully(), StandardCharsets.UTF_8));
                    }
                } catch (Exception ignored) {
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(20000);
                // A redirect status is neither 200 nor 304, so it returns null and the WebView
                // follows the redirect itself.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("User-Agent", userAgent);
                // Asks for an uncompressed body, so the stored bytes can be served as they are.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (cached != null && !cached.optString("etag").isEmpty()) {
                    connection.setRequestProperty("If-None-Match", cached.getString("etag"));
                }
                try {
                    int status;
                    try {
                        // getResponseCode throws IOException when no connection can be made; that
                        // case is caught alone so it can serve the stored copy.
                        status = connection.getResponseCode();
                    } catch (IOException offline) {
                        // Without the network the stored copy is still served.
                        return cached == null ? null : response(cached, body);
                    }
                    // A 304 with no stored copy, for example after a meta read failed, falls
                    // through to the next check and returns null.
                    if (status == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                        return response(cached, body);
                    }
                    if (status != HttpURLConnection.HTTP_OK) return null;
                    // A header such as "text/html; charset=utf-8" is stored as mime "text/html".
                    // The response always reports UTF-8 whatever charset the site named.
                    String type = connection.getContentType() == null ? "text/html" : connection.getContentType();
                    JSONObject metadata = new JSONObject()
                            .put("mime", type.split(";")[0].trim())
                            .put("etag", connection.getHeaderField("ETag") == null ? "" : connection.getHeaderField("ETag"));
                    // failWrite drops the half-written file and keeps the previous body. The
                    // rethrow reaches the outer catch, so the WebView loads the page itself.
                    FileOutputStream output = body.startWrite();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[65536];
                        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                        body.finishWrite(output);
                    } catch (Exception failure) {
                        body.failWrite(output);
                        throw failure;
                    }
                    output = metaFile.startWrite();
                    try {
                        output.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
                        metaFile.finishWrite(output);
                    } catch (Exception failure) {
                        metaFile.failWrite(output);
                        throw failure;
                    }
                    // Serves the file that was just committed, because the network stream has
                    // already been read to its end.
                    return response(metadata, body);
                } finally {
                    connection.disconnect();
                }
            }
        } catch (Exception ignored) {
            // Errors after the status check also end here, such as a failed write or bad JSON, and
            // return null.
            return null;
        }
    }

    private static WebResourceResponse response(JSONObject metadata, AtomicFile body) throws IOException {
        // Reports 200 even when the site answered 304. The no-store header keeps the WebView from
        // caching the page itself, so each load comes back here. The WebView gets the open
        // FileInputStream and reads it.
        return new WebResourceResponse(metadata.optString("mime", "text/html"), "UTF-8", 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"),
                new FileInputStream(body.getBaseFile()));
    }
}
