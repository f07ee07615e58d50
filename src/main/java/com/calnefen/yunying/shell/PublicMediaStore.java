/*
 * Serves WebView GET requests for content-addressed public media and for avatar uploads from a
 * private on-disk cache, and fills that cache from the network while streaming the response to the
 * page. The constructor loads a JSON index that maps avatar aliases to content hashes. intercept
 * resolves each request to a hash, taken either from the URL path or from that index. A cached
 * file is checked once against its SHA-256 name and then served whole or as a byte range. On a
 * miss the request is fetched, following at most three redirects restricted to listed HTTPS hosts;
 * a temporary copy becomes a cache entry only when the page closes the body with the expected
 * length and digest, after which trim evicts older files above the size cap.
 */
package com.calnefen.yunying.shell;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Caches SHA-256 addressed public media and avatar images, keyed by their content hash. */
final class PublicMediaStore {
    /**
     * Budget of 512 MiB for the whole directory, enforced by trim after each new entry.
     */
    private static final long MAX_TOTAL = 512L * 1024 * 1024;
    /**
     * Per-file ceiling of 128 MiB, checked against the advertised length before caching and again
     * against the bytes actually written.
     */
    private static final long MAX_FILE = 128L * 1024 * 1024;

    private final File directory;
    /**
     * Hashes whose file was already rehashed and matched, so repeat hits skip the full SHA-256
     * pass; trim removes an entry when it deletes the file.
     */
    private final Set<String> verified = Collections.synchronizedSet(new HashSet<>());
    /**
     * Avatar alias to content hash, accessed only through the synchronized avatarHash and
     * saveAvatar and capped at 512 entries.
     */
    private final Map<String, String> avatars = new HashMap<>();

    PublicMediaStore(Context c) {
        directory = new File(c.getFilesDir(), "public-media-store");
        directory.mkdirs();
        try (InputStream in = new FileInputStream(new File(directory, "avatars.json"));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1;) {
                // An index over 128 KiB throws into the catch below, so it is treated like a
                // missing index and the map stays empty.
                if (out.size() + n > 128 * 1024) {
                    throw new IOException("Alias index too large");
                }
                out.write(b, 0, n);
            }
            JSONObject o = new JSONObject(out.toString("UTF-8"));
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String alias = it.next(), hash = o.getString(alias);
                // Only entries whose key and value are both 64 lowercase hex characters are
                // loaded; anything else is skipped.
                if (alias.matches("[a-f0-9]{64}") && hash.matches("[a-f0-9]{64}")) {
                    avatars.put(alias, hash);
                }
            }
        } catch (Exception ignored) {
            // A missing or unreadable alias index starts empty
        }
    }

    private synchronized String avatarHash(String alias) {
        return avatars.get(alias);
    }

    /**
     * A null alias, which every non-avatar download passes, makes this a no-op.
     */
    private synchronized void saveAvatar(String alias, String hash) {
        if (alias == null) {
            return;
        }
        avatars.put(alias, hash);
        // Past 512 entries it removes whichever key the HashMap iterator yields first, which
        // follows hash order rather than insertion order.
        if (avatars.size() > 512) {
            avatars.remove(avatars.keySet().iterator().next());
        }
        // AtomicFile replaces avatars.json only on finishWrite, so an interrupted write leaves the
        // previous index readable.
        AtomicFile file = new AtomicFile(new File(directory, "avatars.json"));
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(new JSONObject(avatars).toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (Exception ignored) {
            // failWrite discards the partial write; index write errors are swallowed, and the
            // in-memory map still holds the new entry.
            if (stream != null) {
                file.failWrite(stream);
            }
        }
    }

    /**
     * Returns the hash only for an HTTPS URL on the single asset host with a path
     * /media/public/<64 hex>/<name>; anything else gives null.
     */
    private String hash(Uri uri) {
        String p = uri.getPath();
        if (!"https".equals(uri.getScheme()) || !"assets.media-platform.example".equals(uri.getHost())
                || p == null || !p.matches("/media/public/[a-f0-9]{64}/[A-Za-z0-9._-]+")) {
            return null;
        }
        // Splitting "/media/public/<hash>/x.jpg" on "/" gives "", "media", "public", hash, name,
        // so index 3 is the hash.
        return p.split("/")[3];
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns lowercase hex, the same form
     * used for file names and URL hashes.
     */
    private static String fileHash(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) != -1;) {
                d.update(b, 0, n);
            }
        }
        StringBuilder s = new StringBuilder();
        for (byte x : d.digest()) {
            s.append(String.format(Locale.ROOT, "%02x", x & 255));
        }
        return s.toString();
    }

    /**
     * Guesses the type from the path extension and falls back to application/octet-stream when it
     * is unknown or absent.
     */
    private static String mime(Uri uri) {
        String e = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(e);
        return m == null ? "application/octet-stream" : m;
    }

    /**
     * Returns null to let the WebView load the request normally, otherwise a response built from
     * the cache or from a fetch that copies into the cache.
     */
    WebResourceResponse intercept(WebResourceRequest wr) {
        if (!"GET".equals(wr.getMethod())) {
            return null;
        }
        Uri uri = wr.getUrl();
        String h = hash(uri), alias = null;
        try {
            // A URL counts as an avatar only if it carries no media hash, uses HTTPS, is on one of
            // three listed hosts and has a path like /uploads/avatars/42_12345678901234567.png.
            boolean avatar = h == null && "https".equals(uri.getScheme())
                    && Arrays.asList("main-site.example", "www.main-site.example",
                    "app.media-platform.example").contains(uri.getHost())
                    && uri.getPath() != null && uri.getPath().matches(
                    "/uploads/avatars/[0-9]+_[0-9]{17}\\.(?:jpg|jpeg|png|webp|gif)");
            if (avatar) {
                // The alias covers host plus path, so the same path on two hosts gets separate
                // entries; h stays null when the alias was never cached.
                alias = PublicResourceStore.digest((uri.getHost() + uri.getPath())
                        .getBytes(StandardCharsets.UTF_8));
                h = avatarHash(alias);
            }
        } catch (Exception ignored) {
            return null;
        }
        if (h == null && alias == null) {
            return null;
        }
        // An avatar with no known hash has no file yet, so it goes to the network branch and its
        // hash is learned from the downloaded bytes.
        File f = h == null ? null : new File(directory, h);
        String range = null;
        // Header names are matched case-insensitively; if several match, the last one seen wins.
        for (Map.Entry<String, String> e : wr.getRequestHeaders().entrySet()) {
            if (e.getKey().equalsIgnoreCase("Range")) {
                range = e.getValue();
            }
        }
        try {
            if (f != null && f.isFile()) {
                // Each cached hash is rehashed before its first use; on mismatch the file is
                // deleted and the WebView loads the request itself.
                if (!verified.contains(h)) {
                    if (!fileHash(f).equals(h)) {
                        f.delete();
                        return null;
                    }
                    verified.add(h);
                }
                // Touching the modification time on each hit makes trim's oldest-first order
                // approximate least recently used.
                f.setLastModified(System.currentTimeMillis());
                long pos = 0, end = f.length() - 1;
                if (range != null) {
                    // Only one "bytes=start-end" range is accepted; "bytes=-" fails parseLong and
                    // the outer catch returns null.
                    Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
                    if (!m.matches()) {
                        return null;
                    }
                    // Suffix form: "bytes=-300" on a 1000-byte file gives pos 700 and end 999; a
                    // suffix longer than the file clamps pos to 0.
                    if (m.group(1).isEmpty()) {
                        pos = Math.max(0, f.length() - Long.parseLong(m.group(2)));
                    } else {
                        // "bytes=200-" keeps end 999, "bytes=200-5000" clamps end to 999, and
                        // "bytes=200-299" gives end 299.
                        pos = Long.parseLong(m.group(1));
                        if (!m.group(2).isEmpty()) {
                            end = Math.min(end, Long.parseLong(m.group(2)));
                        }
                    }
                    // A start at or past the file size, such as "bytes=1000-" on 1000 bytes,
                    // returns null rather than a 416 response.
                    if (pos > end || pos < 0) {
                        return null;
                    }
                }
                final long length = end - pos + 1;
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Ranges", "bytes");
                headers.put("Content-Length", String.valueOf(length));
                headers.put("Access-Control-Allow-Origin", "*");
                headers.put("Cache-Control", "public, max-age=31536000, immutable");
                // Uses the clamped bounds and the real size, for example "bytes 200-299/1000", a
                // length of 100.
                if (range != null) {
                    headers.put("Content-Range", "bytes " + pos + "-" + end + "/" + f.length());
                }
                FileInputStream in = new FileInputStream(f);
                // Moving the channel position moves the stream's read position, so reading starts
                // at pos without skipping through the data.
                in.getChannel().position(pos);
                // Stops reading after length bytes, so a range response ends at end even though
                // the file continues.
                FilterInputStream body = new FilterInputStream(in) {
                    long remaining = length;

                    @Override
                    public int read() throws IOException {
                        if (remaining == 0) {
                            return -1;
                        }
                        int b = super.read();
                        if (b >= 0) {
                            remaining--;
                        }
                        return b;
                    }

                    @Override
                    public int read(byte[] array, int offset, int requested) throws IOException {
                        if (remaining == 0) {
                            return -1;
                        }
                        int count = super.read(array, offset, (int) Math.min(requested, remaining));
                        if (count > 0) {
                            remaining -= count;
                        }
                        return count;
                    }
                };
                // A Range header always yields 206, even when it covers the whole file.
                return new WebResourceResponse(mime(uri), null, range == null ? 200 : 206, range == null ? "OK" : "Partial Content", headers, body);
            }

            URL current = new URL(uri.toString());
            HttpURLConnection conn = null;
            int code = 0;
            // Up to four connections, so at most three redirects; if the fourth response is still
            // 3xx, the status check below returns null.
            for (int redirects = 0; redirects < 4; redirects++) {
                conn = (HttpURLConnection) current.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                // Redirects are followed by hand so each Location is checked against the host list
                // before connecting.
                conn.setInstanceFollowRedirects(false);
                // Identity encoding keeps the received bytes equal to the resource, which the
                // length and digest checks at close depend on.
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (range != null) {
                    conn.setRequestProperty("Range", range);
                }
                code = conn.getResponseCode();
                if (code < 300 || code > 399) {
                    break;
                }
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null) {
                    return null;
                }
                // Location is resolved against the current URL, so a relative redirect stays on
                // the same host.
                current = new URL(current, location);
                if (!"https".equals(current.getProtocol())
                        || !Arrays.asList("assets.media-platform.example", "main-site.example",
                        "www.main-site.example", "app.media-platform.example").contains(current.getHost())) {
                    return null;
                }
            }
            if (code != 200 && code != 206) {
                conn.disconnect();
                return null;
            }
            final HttpURLConnection connection = conn;
            final String avatarAlias = alias;
            try {
                // A redirect ending on a direct media URL supplies the expected digest; otherwise
                // the earlier hash is used, which is null for an uncached avatar, whose download
                // is then accepted under any digest.
                String finalHash = hash(Uri.parse(current.toString()));
                if (finalHash == null) {
                    finalHash = h;
                }
                final String expectedSha = finalHash;
                long len = connection.getContentLengthLong();
                String cr = connection.getHeaderField("Content-Range");
                // A 206 counts as complete only if Content-Range spans the whole resource: "bytes
                // 0-999/1000" qualifies, while "bytes 0-499/1000" or a missing header does not.
                boolean full = code == 200;
                if (code == 206 && cr != null) {
                    Matcher rm = Pattern.compile("bytes 0-(\\d+)/(\\d+)").matcher(cr);
                    full = rm.matches() && Long.parseLong(rm.group(1)) + 1 == Long.parseLong(rm.group(2));
                }
                // Caching needs a complete body, a known length from 1 byte to 128 MiB, and 32 MiB
                // of usable space beyond it; otherwise the bytes are only passed through.
                boolean store = full && len > 0 && len <= MAX_FILE && directory.getUsableSpace() > len + 32 * 1024 * 1024;
                // The temporary file sits in the cache directory so the later rename stays on one
                // filesystem.
                File tmp = store ? File.createTempFile("media-", ".part", directory) : null;
                FileOutputStream out = store ? new FileOutputStream(tmp) : null;
                InputStream in = connection.getInputStream();

                // Streams the response to the page while writing a verified copy into the cache
                FilterInputStream body = new FilterInputStream(in) {
                    long written;
                    // open stays true while the copy is being written, complete marks end of
                    // stream, and closed makes close run only once.
                    boolean complete, closed, open = out != null;

                    // A write failure or an overrun past 128 MiB stops caching and deletes the
                    // temporary file, while the page still gets every byte.
                    private void consume(byte[] buffer, int offset, int n) throws IOException {
                        if (n > 0 && open) {
                            try {
                                written += n;
                                if (written > MAX_FILE) {
                                    throw new IOException("Media cache limit exceeded");
                                }
                                out.write(buffer, offset, n);
                            } catch (IOException ignored) {
                                open = false;
                                try {
                                    out.close();
                                } catch (IOException closeIgnored) {
                                    // Preserve the page response; the temporary file is discarded
                                }
                                if (tmp != null) {
                                    tmp.delete();
                                }
                            }
                        }
                        if (n == -1) {
                            complete = true;
                        }
                    }

                    @Override
                    public int read(byte[] array, int offset, int requested) throws IOException {
                        int count = in.read(array, offset, requested);
                        consume(array, offset, count);
                        return count;
                    }

                    @Override
                    public int read() throws IOException {
                        int b = in.read();
                        if (b < 0) {
                            complete = true;
                        } else {
                            consume(new byte[]{(byte) b}, 0, 1);
                        }
                        return b;
                    }

                    @Override
                    public void close() throws IOException {
                        if (closed) {
                            return;
                        }
                        closed = true;
                        try {
                            super.close();
                            if (open) {
                                out.close();
                                // The copy is promoted only when exactly len bytes were written,
                                // so an early close or a length mismatch leaves no entry.
                                if (complete || written == len) {
                                    if (written != len) {
                                        return;
                                    }
                                    // The entry is named by the digest of the bytes received, not
                                    // by the hash in the URL.
                                    String actual = fileHash(tmp);
                                    if (expectedSha != null && !actual.equals(expectedSha)) {
                                        return;
                                    }
                                    File target = new File(directory, actual);
                                    // After a successful rename the delete in finally finds
                                    // nothing; if the rename fails, the copy is discarded.
                                    if (tmp.renameTo(target)) {
                                        verified.add(actual);
                                        // Records the alias so the next request for this avatar
                                        // URL is served from disk.
                                        saveAvatar(avatarAlias, actual);
                                        trim(target);
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                            // Caching failures must not break the page's own request
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (tmp != null) {
                                tmp.delete();
                            }
                            // The connection is released only when the page closes the body.
                            connection.disconnect();
                        }
                    }
                };
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Ranges", "bytes");
                headers.put("Access-Control-Allow-Origin", "*");
                // Content-Length is forwarded only when the server sent one, and Content-Range is
                // passed through unchanged.
                if (len >= 0) {
                    headers.put("Content-Length", String.valueOf(len));
                }
                if (cr != null) {
                    headers.put("Content-Range", cr);
                }
                return new WebResourceResponse(mime(uri), null, code, code == 200 ? "OK" : "Partial Content", headers, body);
            } catch (Exception e) {
                // A failure here, such as createTempFile throwing, releases the connection and
                // lets the WebView load the request itself.
                connection.disconnect();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes hash-named files, oldest modification time first, until the directory fits in 512
     * MiB, never touching keep, the index or .part files.
     */
    private void trim(File keep) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        // The total includes avatars.json and any .part files, even though only hash-named files
        // can be removed.
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File f : files) {
            if (total <= MAX_TOTAL) {
                return;
            }
            if (!f.equals(keep) && f.getName().matches("[a-f0-9]{64}")) {
                long n = f.length();
                // A size is subtracted only after a successful delete, and the verified mark is
                // cleared so a later file with that name is rehashed.
                if (f.delete()) {
                    verified.remove(f.getName());
                    total -= n;
                }
            }
        }
    }
}
