/*
 * Caches login-protected attachments from the business HTTPS hosts in app-private storage, and
 * serves them either to a WebView as intercepted responses or to other apps through a FileProvider
 * view intent. Both intercept and open go through fetch. fetch revalidates a cached body with
 * If-None-Match and checks its SHA-256 on a 304, or downloads it again on a 200. Each entry
 * directory holds a body file and a meta.json with hash, ETag, MIME type and disposition.
 * Per-entry locks serialize access to an entry, and trim evicts the least recently touched entries
 * once the store reaches 512 MiB.
 */
package com.calnefen.yunying.shell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AtomicFile;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class PrivateAttachmentStore {
    private final Context context;
    private final File directory;
    private final String userAgent;
    /**
     * A single thread runs the downloads started by open one at a time, while intercept fetches on
     * its caller's thread.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    /**
     * One monitor object per entry id; ids are never removed, so the same id always maps to the
     * same lock.
     */
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    PrivateAttachmentStore(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
        directory = new File(context.getFilesDir(), "private-file-store");
        directory.mkdirs();
    }

    /**
     * Only https URLs whose host is a business host pass, and the path must be
     * /ops/assistant/media followed only by digits. For example, /ops/assistant/media/42 passes,
     * while /ops/assistant/media/42/ fails; the query string is not part of getPath.
     */
    boolean supports(String rawUrl) {
        Uri url = Uri.parse(rawUrl);
        return "https".equals(url.getScheme())
                && SiteDomains.isBusinessHost(url.getHost())
                && url.getPath() != null && url.getPath().matches("/ops/assistant/media/[0-9]+");
    }

    private static String digest(File file) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) != -1) hash.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        // Masking with 255 maps the signed byte to 0–255, so each byte gives exactly two lowercase
        // hex digits and the result has 64 characters.
        for (byte item : hash.digest()) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }

    // Concurrent requests for the same entry wait for the single writer.
    private File fetch(String rawUrl) throws Exception {
        return fetch(rawUrl, null);
    }

    private File fetch(String rawUrl, IntConsumer onProgress) throws Exception {
        if (!supports(rawUrl)) throw new IOException("Unsupported private file");
        String cookie = CookieManager.getInstance().getCookie(rawUrl);
        if (cookie == null || cookie.isEmpty()) throw new IOException("Login required");
        // The key is host, path and cookie, so each session gets its own entry, and URLs differing
        // only in their query share one.
        String key = Uri.parse(rawUrl).getHost() + Uri.parse(rawUrl).getPath() + "\n" + cookie;
        String id = PublicResourceStore.digest(key.getBytes(StandardCharsets.UTF_8));
        // computeIfAbsent hands concurrent callers with the same id the same monitor, so one
        // thread at a time reads, revalidates or rewrites an entry, while different entries
        // proceed in parallel.
        synchronized (locks.computeIfAbsent(id, ignored -> new Object())) {
            File entry = new File(directory, id);
            entry.mkdirs();
            File body = new File(entry, "body");
            File metaFile = new File(entry, "meta.json");
            JSONObject cached = null;
            // A missing, unparsable or over-32768-byte meta.json leaves cached null, which forces
            // an unconditional download.
            try (InputStream input = new FileInputStream(metaFile);
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > 32768) throw new IOException("Invalid metadata");
                    output.write(buffer, 0, read);
                }
                cached = new JSONObject(output.toString("UTF-8"));
            } catch (Exception ignored) { }
            HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(20000);
            // A 3xx is returned as its own status and then rejected by the checks below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cookie", cookie);
            // Identity encoding keeps the transferred byte count equal to Content-Length, which
            // the size checks rely on.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // The request is conditional only when both metadata and body exist, so a 304 can be
            // answered from disk.
            if (cached != null && body.isFile()) connection.setRequestProperty("If-None-Match", cached.getString("etag"));
            connection.setRequestProperty("User-Agent", userAgent);
            try {
                int status = connection.getResponseCode();
                // Set-Cookie values are copied into the WebView's CookieManager so its session
                // follows cookies this request rotates.
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) {
                        for (String value : header.getValue()) CookieManager.getInstance().setCookie(rawUrl, value);
                    }
                }
                // Every response, 304 included, must carry this header with value 1; otherwise the
                // call fails and the cached copy is not served.
                if (!"1".equals(connection.getHeaderField("X-SZB-Private-File-Cache"))) throw new IOException("File unavailable or permission revoked");
                // A 304 is trusted only if the stored body still hashes to the recorded sha256. On
                // a mismatch, both files are deleted so the next call downloads afresh.
                if (status == 304 && cached != null && body.isFile()) {
                    if (!digest(body).equals(cached.getString("sha256"))) {
                        body.delete(); metaFile.delete(); throw new IOException("Local file damaged, retry download");
                    }
                    // The directory timestamp marks use; trim evicts by it, oldest first.
                    entry.setLastModified(System.currentTimeMillis());
                    return entry;
                }
                // A 304 without a usable cache, any other non-200 status, or a missing ETag needed
                // for later revalidation all fail here.
                if (status != 200 || connection.getHeaderField("ETag") == null) throw new IOException("File unavailable");
                long advertised = connection.getContentLengthLong(); long downloaded = 0; int lastPercent = -1;
                // The length must be known and at most 200 MiB, with that plus 32 MiB free. For
                // example, a 100 MiB file needs 132 MiB usable, and a response without a length
                // (-1) is refused.
                if (advertised <= 0 || advertised > 200*1024*1024 || directory.getUsableSpace() < advertised + 32*1024*1024) throw new IOException("Insufficient file storage");
                // The part file sits in the entry directory, so the rename stays on one filesystem
                // and the old body stays intact until the new one is complete.
                File temporary = File.createTempFile("download-", ".part", entry);
                try {
                    try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[65536]; int read;
                        while ((read = input.read(buffer)) != -1) {
                            downloaded += read;
                            // Excess bytes abort before they are written.
                            if (downloaded > advertised) throw new IOException("File size mismatch");
                            output.write(buffer, 0, read);
                            // Percent is truncated and reported only on change. For example, 333
                            // of 1000 bytes gives 33, so there are at most 101 callbacks per
                            // download.
                            int percent = (int) (downloaded * 100 / advertised);
                            if (onProgress != null && percent != lastPercent) { onProgress.accept(percent); lastPercent = percent; }
                        }
                    }
                    if (downloaded != advertised) throw new IOException("Incomplete download");
                    String digest = digest(temporary);
                    // The hash comes from the finished part file, and the metadata recording it is
                    // written only after the body is in place.
                    if (!temporary.renameTo(body)) throw new IOException("File commit failed");
                    JSONObject metadata = new JSONObject().put("sha256", digest).put("etag", connection.getHeaderField("ETag"))
                            .put("mime", connection.getContentType() == null ? "application/octet-stream" : connection.getContentType())
                            .put("disposition", connection.getHeaderField("Content-Disposition"));
                    // AtomicFile writes aside and swaps in on finishWrite, so readers never see a
                    // half-written meta.json; failWrite discards the partial write.
                    AtomicFile atomicMetadata = new AtomicFile(metaFile);
                    FileOutputStream metadataOutput = atomicMetadata.startWrite();
                    try {
                        metadataOutput.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
                        atomicMetadata.finishWrite(metadataOutput);
                    } catch (Exception failure) {
                        atomicMetadata.failWrite(metadataOutput); throw failure;
                    }
                } catch (Throwable failure) {
                    // Any failure, including an exception thrown by the progress callback, removes
                    // the part file and propagates.
                    temporary.delete(); throw failure;
                }
                // The entry is touched before trim, and trim skips it, so the entry just returned
                // is never evicted. Trim runs on the download thread, which holds no entry lock
                // when it starts, so taking each entry's lock there cannot deadlock with a fetch.
                temporary.delete(); entry.setLastModified(System.currentTimeMillis()); downloads.execute(() -> trim(entry));
                return entry;
            } finally {
                connection.disconnect();
            }
        }
    }

    private JSONObject metadata(File entry) throws Exception {
        try (InputStream input = new FileInputStream(new File(entry, "meta.json"));
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    WebResourceResponse intercept(WebResourceRequest request) {
        // Only subresource GETs to supported URLs are handled; null lets the WebView load the
        // request itself.
        if (request.isForMainFrame() || !"GET".equals(request.getMethod()) || !supports(request.getUrl().toString())) return null;
        try {
            File entry = fetch(request.getUrl().toString());
            JSONObject metadata = metadata(entry);
            Map<String, String> headers = new HashMap<>();
            // no-store stops the WebView from keeping its own copy, and nosniff holds it to the
            // stored MIME type.
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Content-Length", String.valueOf(new File(entry, "body").length()));
            String disposition = metadata.optString("disposition", "");
            if (!disposition.isEmpty()) {
                headers.put("Content-Disposition", disposition);
            }
            // The reply is always 200 with the cached MIME type, even when the server answered
            // 304.
            return new WebResourceResponse(metadata.getString("mime"), null, 200, "OK", headers, new FileInputStream(new File(entry, "body")));
        } catch (Exception ignored) {
            return null;
        }
    }

    void open(Activity activity, String rawUrl, String suggestedName, String suggestedMime) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("正在准备文件");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(true);
        // Set when the dialog is cancelled. The progress callback checks it to abort the transfer,
        // and later steps check it to skip opening and toasts.
        AtomicBoolean cancelled = new AtomicBoolean();
        dialog.setOnCancelListener(ignored -> cancelled.set(true));
        dialog.show();
        downloads.execute(() -> {
            try {
                File entry = fetch(rawUrl, progress -> {
                    // Throwing unwinds fetch's read loop, which deletes the part file. A cancel
                    // after the last callback lets the download finish and only skips opening.
                    if (cancelled.get()) throw new IllegalStateException("Cancelled");
                    activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) dialog.setProgress(progress); });
                });
                if (cancelled.get()) return;
                JSONObject metadata = metadata(entry);
                String mime = metadata.optString("mime", "application/octet-stream");
                // A filename*=UTF-8'' parameter overrides the suggested name after
                // percent-decoding. For example, a%20b.pdf becomes "a b.pdf", and a plus stays a
                // plus; a plain filename= parameter is not read.
                Matcher matcher = Pattern.compile("filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE).matcher(metadata.optString("disposition", ""));
                String filename = suggestedName;
                if (matcher.find()) filename = URLDecoder.decode(matcher.group(1).replace("+", "%2B"), "UTF-8");
                // Slashes, backslashes, CR and LF become underscores, so the display name is a
                // single segment.
                filename = filename.replaceAll("[\\\\/\\r\\n]", "_");
                // A generic type is replaced by one guessed from the extension. For example,
                // report.PDF gives application/pdf, while a name with no dot or an unknown
                // extension keeps the generic type.
                if (mime.equals("application/octet-stream")) {
                    int dot = filename.lastIndexOf('.');
                    String extension = dot >= 0 ? filename.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
                    String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (guessed != null) mime = guessed;
                }
                String openMime = mime; String openName = filename;
                activity.runOnUiThread(() -> {
                    // Rechecked on the UI thread because the activity may have ended, or the
                    // dialog been cancelled, during the download.
                    if (activity.isFinishing() || activity.isDestroyed() || cancelled.get()) return;
                    try {
                        // The four-argument getUriForFile shows openName as the content URI's
                        // display name, while the stored file stays named body.
                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(entry, "body"), openName);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, openMime); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    } catch (Exception ignored) { Toast.makeText(activity, "文件已保存在应用内，未找到可打开该格式的应用", Toast.LENGTH_LONG).show(); }
                });
            } catch (Exception ignored) {
                // Failures after a cancel stay silent; all others show a toast.
                if (!cancelled.get()) activity.runOnUiThread(() -> Toast.makeText(activity, "文件未能打开，请检查登录或网络后重试", Toast.LENGTH_LONG).show());
            } finally {
                // Runs on every exit, including cancel and the early return, so the dialog is
                // always dismissed.
                activity.runOnUiThread(() -> { if (dialog.isShowing()) dialog.dismiss(); });
            }
        });
    }

    /**
     * Sums the size of all files in all entries, then deletes whole entries oldest first until the
     * total drops below 512 MiB. Only directories with 64-hex-digit names are deleted, and the
     * current entry is spared, so the store can stay above the limit if that entry alone exceeds
     * it. Each entry is deleted under its own lock, so a fetch of it is not cut short.
     */
    private void trim(File currentEntry) {
        File[] entries = directory.listFiles(); if (entries == null) return;
        long total = 0;
        for (File entry : entries) {
            File[] items = entry.listFiles();
            if (items != null) for (File item : items) total += item.length();
        }
        Arrays.sort(entries, Comparator.comparingLong(File::lastModified));
        for (File entry : entries) {
            // Checked before each entry, so nothing is removed when the store starts under the
            // limit. The total falls only by the sizes of files actually deleted.
            if (total < 512*1024*1024) return;
            if (!entry.equals(currentEntry) && entry.getName().matches("[a-f0-9]{64}")) {
                synchronized (locks.computeIfAbsent(entry.getName(), ignored -> new Object())) {
                    File[] children = entry.listFiles();
                    if (children != null) for (File child : children) { long size = child.length(); if (child.delete()) total -= size; }
                    entry.delete();
                }
            }
        }
    }
}
