/*
 * Serves a WebView's requests for a fixed set of static asset paths from content-addressed files
 * named by their SHA-256, either downloaded into app storage or bundled under public-ui/ in the
 * APK assets. A manifest maps each request path plus query to a hash, size, MIME type and download
 * path. The bundled manifest is the seed, and the last accepted downloaded one is kept in
 * active.json, with previous.json as a fallback. Construction loads both manifests and starts one
 * background update that fetches a new manifest, downloads and verifies missing blobs, swaps the
 * manifests and deletes unreferenced blobs. intercept reads the current map, falling back to the
 * seed.
 */
package com.calnefen.yunying.shell;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicResourceStore {
  /**
   * HEX_SHA256 matches a lowercase 64-character hex digest, the form used for manifest versions,
   * blob hashes and blob file names in the store directory.
   */
  private static final String ORIGIN = "https://ops.example", HEX_SHA256 =
          "[a-f0-9]{64}", DOWNLOAD_PREFIX = "/assets/ops-native/blobs/";
  /**
   * MANIFEST_LIMIT bounds manifest reads, FILE_LIMIT each blob, and TOTAL_LIMIT the summed
   * declared sizes in one manifest.
   */
  private static final long MANIFEST_LIMIT = 1024 * 1024, FILE_LIMIT = 8 * 1024 * 1024,
          TOTAL_LIMIT = 80 * 1024 * 1024;
  private final Context context;
  private final File directory;
  private final AtomicFile active;
  /**
   * seed never changes after construction; current is replaced whole by update on the background
   * thread and is volatile so intercept sees the new map without locking.
   */
  private final Map<String, JSONObject> seed;
  private volatile Map<String, JSONObject> current = Collections.emptyMap();
  /**
   * Holds hashes whose cached file has already been hashed and matched, so intercept skips
   * rehashing; it is synchronized because update and WebView threads both add to it.
   */
  private final Set<String> checked = Collections.synchronizedSet(new HashSet<>());

  PublicResourceStore(Context base) {
    context = base.getApplicationContext();
    directory = new File(base.getFilesDir(), "public-resource-store");
    directory.mkdirs();
    active = new AtomicFile(new File(directory, "active.json"));
    Map<String, JSONObject> seeded = new HashMap<>();
    try {
      // A missing or invalid bundled manifest leaves seed empty rather than failing construction.
      seeded = parse(read(base.getAssets().open("public-ui/manifest.json"), (int) MANIFEST_LIMIT));
    } catch (Exception ignored) {
    }
    seed = Collections.unmodifiableMap(seeded);
    try {
      // If active.json is unreadable or fails parse, previous.json is tried; if both fail, current
      // stays empty and only seed entries are served.
      current = Collections.unmodifiableMap(parse(read(active.openRead(), (int) MANIFEST_LIMIT)));
    } catch (Exception error) {
      try {
        FileInputStream fallback = new FileInputStream(new File(directory, "previous.json"));
        current = Collections.unmodifiableMap(parse(read(fallback, (int) MANIFEST_LIMIT)));
      } catch (Exception ignoredFallback) {
      }
    }
    // The update runs once per instance on its own executor, so construction does not wait for the
    // network.
    Executors.newSingleThreadExecutor().execute(this::update);
  }

  /**
   * For example /assets/app.js?v=2 passes, while /assets/../x.js, /assets/a.js?x?y and
   * /assets/a.html are rejected.
   */
  private static boolean allowed(String key) {
    if (key == null || key.contains("..") || key.contains("\\") || key.contains("#")) return false;
    // At most one query string, limited to a safe character set.
    String[] parts = key.split("\\?", -1);
    if (parts.length > 2 || parts.length == 2 && !parts[1].matches("[A-Za-z0-9=._%&-]+")) return false;
    String path = parts[0];
    return path.matches("/assets/[A-Za-z0-9._/-]+\\.(?:js|css|png|jpg|webp|svg|woff2)") ||
            path.matches("/ops-ui-assets/(?:avatars|office|tiles)/[A-Za-z0-9._-]+/content") ||
            path.matches("/ops/doc-assets/font/(?:song|kai)");
  }

  /**
   * Validates a whole manifest and returns it keyed by url; any bad schema, version or entry
   * throws, so a manifest is accepted all or nothing.
   */
  private static Map<String, JSONObject> parse(byte[] body) throws Exception {
    JSONObject root = new JSONObject(new String(body, StandardCharsets.UTF_8));
    if (root.getInt("schema") != 1) throw new IOException("Unsupported resource schema");
    JSONArray files = root.getJSONArray("files");
    if (files.length() < 1 || files.length() > 1000 ||
            !root.getString("version").matches(HEX_SHA256)) throw new IOException("Invalid resource package");
    Map<String, JSONObject> result = new HashMap<>();
    long total = 0;
    for (int i = 0; i < files.length(); i++) {
      JSONObject item = files.getJSONObject(i);
      String key = item.getString("url"), sha = item.getString("sha256");
      long size = item.getLong("bytes");
      // download_url must equal the blob prefix plus the entry's own sha256, so each blob is
      // fetched only from its hash-named path under ORIGIN.
      if (!allowed(key) || !sha.matches(HEX_SHA256) ||
              !item.getString("download_url").equals(DOWNLOAD_PREFIX + sha) ||
              size < 0 || size > FILE_LIMIT ||
              !item.getString("mime").matches(
                      "(?:application/javascript|text/css|image/(?:png|jpeg|svg\\+xml|webp)|font/woff2)"))
        throw new IOException("Invalid resource entry");
      // Sizes are the declared bytes; eleven 8 MiB files sum to 88 MiB and exceed the 80 MiB cap
      // on the eleventh entry.
      total += size;
      if (total > TOTAL_LIMIT) throw new IOException("Resource package too large");
      // A repeated url overwrites the earlier entry, though both sizes count toward the total.
      result.put(key, item);
    }
    return result;
  }

  /**
   * Reads the whole stream into memory and closes it, throwing as soon as the next chunk would
   * push the total past limit, so an oversized body is never fully buffered.
   */
  private static byte[] read(InputStream input, int limit) throws IOException {
    try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[32 * 1024];
      for (int read; (read = stream.read(chunk)) != -1; ) {
        if (output.size() + read > limit) throw new IOException("Resource exceeds limit");
        output.write(chunk, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Produces lowercase hex in the HEX_SHA256 form, so it compares directly with manifest hashes.
   */
  static String digest(byte[] body) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(body);
    StringBuilder result = new StringBuilder();
    for (byte item : hash) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return result.toString();
  }

  /**
   * Only an exact 200 is accepted; redirects are not followed, so a 3xx also throws, and identity
   * encoding keeps the body length equal to the declared byte count.
   */
  private byte[] fetch(String path, int limit) throws Exception {
    HttpURLConnection connection =
            (HttpURLConnection) new URL(ORIGIN + path).openConnection();
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(15000);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept-Encoding", "identity");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("Resource unavailable");
      return read(connection.getInputStream(), limit);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * True when public-ui/<sha> exists in the APK assets; such blobs are served from there and never
   * downloaded.
   */
  private boolean bundled(String name) {
    try (InputStream ignored = context.getAssets().open("public-ui/" + name)) {
      return true;
    } catch (IOException error) {
      return false;
    }
  }

  /**
   * Any exception aborts the update silently and leaves active.json and current unchanged, though
   * blobs already written stay on disk.
   */
  private void update() {
    try {
      // The timestamp makes each manifest URL distinct, which together with disabled caching asks
      // for a fresh copy.
      String url = "/assets/ops-native/manifest.json?check=" + System.currentTimeMillis();
      byte[] body = fetch(url, (int) MANIFEST_LIMIT);
      Map<String, JSONObject> next = parse(body);
      for (JSONObject item : next.values()) {
        String sha = item.getString("sha256");
        if (bundled(sha)) continue;
        File cached = new File(directory, sha);
        // An existing file is rehashed before it counts as present; a corrupt one is fetched again
        // and overwritten.
        if (cached.isFile() &&
                digest(read(new FileInputStream(cached), (int) FILE_LIMIT)).equals(sha)) {
          checked.add(sha);
          continue;
        }
        byte[] blob = fetch(item.getString("download_url"), (int) FILE_LIMIT);
        // One bad blob abandons the whole manifest, so current never switches to a manifest whose
        // hashes lack a stored file or bundled asset.
        if (blob.length != item.getLong("bytes") || !digest(blob).equals(sha))
          throw new IOException("Resource checksum mismatch");
        // AtomicFile writes to a temporary file and renames it on finishWrite, so intercept never
        // opens a partly written blob.
        AtomicFile file = new AtomicFile(cached);
        FileOutputStream output = null;
        try {
          output = file.startWrite();
          output.write(blob);
          file.finishWrite(output);
          checked.add(sha);
        } catch (Exception error) {
          if (output != null) file.failWrite(output);
          throw error;
        }
      }
      try {
        // The current active.json is copied to previous.json before being overwritten; on first
        // run there is no active.json and the FileNotFoundException skips the copy.
        byte[] activeManifest = read(active.openRead(), (int) MANIFEST_LIMIT);
        AtomicFile previous = new AtomicFile(new File(directory, "previous.json"));
        FileOutputStream output = previous.startWrite();
        try {
          output.write(activeManifest);
          previous.finishWrite(output);
        } catch (Exception error) {
          previous.failWrite(output);
          throw error;
        }
      } catch (FileNotFoundException ignored) {
      }
      FileOutputStream output = null;
      try {
        output = active.startWrite();
        output.write(body);
        active.finishWrite(output);
      } catch (Exception error) {
        if (output != null) active.failWrite(output);
        throw error;
      }
      // Blobs of both the new and the replaced manifest are kept, so requests still resolving
      // through the old map find their files; older blobs are deleted.
      Map<String, JSONObject> retired = current;
      current = Collections.unmodifiableMap(next);
      Set<String> keep = new HashSet<>();
      for (JSONObject item : next.values()) keep.add(item.getString("sha256"));
      for (JSONObject item : retired.values()) keep.add(item.getString("sha256"));
      File[] stored = directory.listFiles();
      // Only hash-named files are removed, which spares active.json and previous.json.
      if (stored != null)
        for (File entry : stored)
          if (entry.getName().matches(HEX_SHA256) && !keep.contains(entry.getName()))
            entry.delete();
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns null, letting the WebView load normally, for a non-https request, an unknown host, a
   * disallowed key, an unlisted entry, a hash mismatch or any error.
   */
  WebResourceResponse intercept(Uri uri) {
    String host = uri.getHost();
    if (!"https".equals(uri.getScheme()) ||
            !Arrays.asList("ops.example", "www.ops.example",
                    "tags.example").contains(host)) return null;
    // The key joins the decoded path with the still-encoded query, so it must match the manifest
    // url in that form.
    String key = uri.getPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
    if (!allowed(key)) return null;
    JSONObject item = current.get(key);
    // The downloaded manifest wins over the seed for the same key.
    if (item == null) item = seed.get(key);
    if (item == null) return null;
    try {
      String sha = item.getString("sha256");
      File cached = new File(directory, sha);
      InputStream body;
      if (cached.isFile()) {
        if (!checked.contains(sha)) {
          // A cached file that fails its hash is not served, and the bundled asset is not tried
          // instead.
          if (!digest(read(new FileInputStream(cached), (int) FILE_LIMIT)).equals(sha))
            return null;
          checked.add(sha);
        }
        body = new FileInputStream(cached);
      } else
        body = context.getAssets().open("public-ui/" + sha);
      Map<String, String> headers = new HashMap<>();
      // Content is addressed by its hash, so it is marked immutable for a year.
      headers.put("Cache-Control", "public, max-age=31536000, immutable");
      headers.put("X-SZB-Resource-SHA256", sha);
      headers.put("X-Content-Type-Options", "nosniff");
      return new WebResourceResponse(item.getString("mime"), null, 200, "OK", headers, body);
    } catch (Exception error) {
      return null;
    }
  }

}
