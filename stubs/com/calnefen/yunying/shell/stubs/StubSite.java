/*
 * Stand-in for the business site (ops.example, www.ops.example, tags.example) and the media hosts
 * that PublicMediaStore names, for runs and tests on this machine. It is an HTTPS proxy bound to
 * localhost: the JVM reaches it through the standard https.proxyHost / https.proxyPort settings,
 * it accepts CONNECT for those hosts only and answers over TLS with a certificate made for them
 * (a keystore written with keytool at javax.net.ssl.trustStore, which HTTPS connections then trust:
 * the JVM may have read that setting before the keystore existed). It keeps
 * login sessions and remembered-login tokens, issues switch tickets, serves a folder of files (a
 * resource manifest and blobs computed from it, media with byte ranges, attachments and documents
 * with ETags, APKs) and a queue of call invites per session that a run or test fills.
 */
package com.calnefen.yunying.shell.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubSite implements Closeable {
    public static final List<String> HOSTS = List.of("ops.example", "www.ops.example", "tags.example",
            "assets.media-platform.example", "app.media-platform.example", "main-site.example",
            "www.main-site.example");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Served files: a file's path below this folder is its URL path. */
    public final Path files;
    /** "METHOD host path" of every request answered, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Deque<String>> invites = new ConcurrentHashMap<>();
    private final ServerSocket server;
    private final SSLContext tls;

    private StubSite(Path files) throws Exception {
        this.files = files;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        File keystore = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-site.p12"));
        if (!keystore.isFile()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            String names = HOSTS.stream().map(host -> "dns:" + host).collect(Collectors.joining(","));
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                    "-storepass", new String(password), "-alias", "site", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=ops.example",
                    "-ext", "SAN=" + names).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keystore.toPath())) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        server = new ServerSocket(Integer.getInteger("https.proxyPort", 18443), 50,
                InetAddress.getByName(System.getProperty("https.proxyHost", "localhost")));
        Thread acceptor = new Thread(this::accept, "stub-site");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the site on the proxy port the JVM settings name, serving the given folder. */
    public static StubSite start(Path files) throws Exception {
        return new StubSite(files);
    }

    /** Queues an invite for the session whose sid cookie value is given. */
    public void queueInvite(String session, String invite) {
        invites.computeIfAbsent(session, ignored -> new ArrayDeque<>()).add(invite);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> tunnel(client), "stub-site-client").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket socket = client) {
            InputStream input = socket.getInputStream();
            String[] connect = readHead(input).get(0).split(" ");
            String host = connect.length > 1 ? connect[1].replaceFirst(":443$", "") : "";
            OutputStream output = socket.getOutputStream();
            if (!"CONNECT".equals(connect[0]) || !HOSTS.contains(host)) {
                output.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            output.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            output.flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, 443, true)) {
                secure.setUseClientMode(false);
                serve(host, secure.getInputStream(), secure.getOutputStream());
            }
        } catch (Exception ignored) {
        }
    }

    private static List<String> readHead(InputStream input) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int read; (read = input.read()) != -1; ) {
            if (read == '\n') {
                String text = line.toString(StandardCharsets.UTF_8.name()).replaceFirst("\r$", "");
                if (text.isEmpty()) return lines;
                lines.add(text);
                line.reset();
            } else {
                line.write(read);
            }
        }
        if (lines.isEmpty()) throw new IOException("No request");
        return lines;
    }

    /** One request a connection: reads it, answers with Connection: close. */
    private void serve(String host, InputStream input, OutputStream output) throws Exception {
        List<String> head = readHead(input);
        String[] start = head.get(0).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line : head.subList(1, head.size())) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        // The body is read only by Content-Length, and with no Content-Length it is empty; a
        // chunked request body is not decoded, although HTTP/1.1 requires every recipient to parse
        // chunked transfer coding.
        byte[] body = input.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String target = start[1];
        String path = target.split("\\?", 2)[0];
        requests.add(start[0] + " " + host + " " + path);
        Response response = route(start[0], host, path, headers, form(new String(body, StandardCharsets.UTF_8)));
        StringBuilder reply = new StringBuilder("HTTP/1.1 " + response.status + " Stub\r\n");
        response.headers.put("Content-Length", String.valueOf(response.body.length));
        response.headers.put("Connection", "close");
        response.headers.forEach((name, value) -> reply.append(name).append(": ").append(value).append("\r\n"));
        for (String cookie : response.cookies) reply.append("Set-Cookie: ").append(cookie).append("; Path=/\r\n");
        output.write(reply.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        output.write(response.body);
        output.flush();
    }

    private Response route(String method, String host, String path, Map<String, String> headers,
                           Map<String, String> form) throws Exception {
        String session = cookie(headers.get("cookie"), "sid");
        boolean signedIn = session != null && sessions.contains(session);
        boolean business = HOSTS.indexOf(host) < 3;
        if (business && "POST".equals(method) && "/ops/login".equals(path)) {
            String id = hex(16);
            sessions.add(id);
            return Response.json(new JSONObject().put("code", 0)).cookie("sid=" + id);
        }
        if (business && "POST".equals(method) && "/app-auth/restore".equals(path)) {
            String user = tokens.get(form.getOrDefault("token", ""));
            if (user == null) return Response.redirect("/ops/login?app_restore=failed");
            String id = hex(16);
            sessions.add(id);
            String redirect = form.getOrDefault("redirect", "/ops");
            return Response.redirect(redirect.startsWith("/") && !redirect.startsWith("//") ? redirect : "/ops")
                    .cookie("sid=" + id);
        }
        if (business && path.matches("/app-auth/issue|/app-switch/issue|/ops/assistant/media/[0-9]+"
                + "|/ops/docs/[0-9]+/html|/app-call/pending") && !signedIn) {
            return Response.json(new JSONObject().put("code", 401).put("msg", "请先登录")).status(401);
        }
        if (business && "POST".equals(method) && "/app-auth/issue".equals(path)) {
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32));
            tokens.put(token, session);
            return Response.json(new JSONObject().put("code", 0)).cookie("SZBAPP_TOKEN=" + token);
        }
        if (business && "POST".equals(method) && "/app-switch/issue".equals(path)) {
            String app = form.getOrDefault("target", ""), destination = form.getOrDefault("destination", "");
            if (!app.matches("ops|platform") || !destination.startsWith("/")) {
                return Response.json(new JSONObject().put("code", 400).put("msg", "跳转目标无效")).status(400);
            }
            String entry = "https://ops.example" + ("ops".equals(app) ? "/ops/app-entry" : "/app-entry") + "?ticket=" + hex(32);
            return Response.json(new JSONObject().put("code", 0).put("data", new JSONObject().put("url", entry)));
        }
        if (business && "/app-call/pending".equals(path)) {
            Deque<String> queue = invites.getOrDefault(session, new ArrayDeque<>());
            String invite = queue.isEmpty() ? "" : queue.poll();
            return Response.json(new JSONObject().put("code", 0).put("data", new JSONObject().put("invite", invite)));
        }
        // HEAD gets the 404 JSON here, where HTTP has a server answer HEAD with the headers of GET
        // and no body.
        if (!"GET".equals(method)) return Response.notFound();
        if (business && "/assets/ops-native/manifest.json".equals(path)) return Response.json(manifest());
        if (business && path.startsWith("/assets/ops-native/blobs/")) {
            Path blob = byHash(path.substring("/assets/ops-native/blobs/".length()));
            return blob == null ? Response.notFound() : Response.file(blob, "application/octet-stream");
        }
        if (!business && path.matches("/media/public/[a-f0-9]{64}/[A-Za-z0-9._-]+")) {
            Path media = byHash(path.split("/")[3]);
            return media == null ? Response.notFound() : Response.file(media, mime(path)).range(headers.get("range"));
        }
        if (business && path.matches("/ops/docs/[0-9]+/html")) {
            return validated(files.resolve(path.substring(1, path.length() - 5) + ".html"), "text/html; charset=utf-8", headers);
        }
        Path file = files.resolve(path.substring(1)).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) return Response.notFound();
        if (path.startsWith("/ops/assistant/media/")) {
            return validated(file, "application/octet-stream", headers).header("X-SZB-Private-File-Cache", "1");
        }
        return Response.file(file, path.endsWith(".apk") ? "application/vnd.android.package-archive" : mime(path));
    }

    /** A file with an ETag of its hash, answered 304 when If-None-Match names it. */
    private Response validated(Path file, String mime, Map<String, String> headers) throws Exception {
        if (!Files.isRegularFile(file)) return Response.notFound();
        String etag = "\"" + sha256(Files.readAllBytes(file)) + "\"";
        // If-None-Match is compared as one exact string, so a list of tags, a weak W/ tag or *
        // gets the full file with 200, where HTTP answers a GET with 304 when any listed tag
        // matches weakly or for *.
        Response response = etag.equals(headers.get("if-none-match"))
                ? new Response(304, new byte[0]) : Response.file(file, mime);
        return response.header("ETag", etag);
    }

    /** Schema 1 manifest of every file under assets/, keyed by its URL path. */
    private JSONObject manifest() throws Exception {
        JSONArray entries = new JSONArray();
        StringBuilder version = new StringBuilder();
        for (Path file : listFiles()) {
            String url = "/" + files.relativize(file).toString().replace(File.separatorChar, '/');
            if (!url.startsWith("/assets/")) continue;
            String sha = sha256(Files.readAllBytes(file));
            version.append(url).append(sha);
            entries.put(new JSONObject().put("url", url).put("sha256", sha).put("bytes", Files.size(file))
                    .put("mime", mime(url)).put("download_url", "/assets/ops-native/blobs/" + sha));
        }
        return new JSONObject().put("schema", 1).put("files", entries)
                .put("version", sha256(version.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private Path byHash(String sha) throws Exception {
        for (Path file : listFiles()) if (sha256(Files.readAllBytes(file)).equals(sha)) return file;
        return null;
    }

    private List<Path> listFiles() throws IOException {
        try (Stream<Path> walk = Files.walk(files)) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static String mime(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "svg": return "image/svg+xml";
            case "webp": return "image/webp";
            case "woff2": return "font/woff2";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String item : header.split(";")) {
            if (item.trim().startsWith(name + "=")) return item.trim().substring(name.length() + 1);
        }
        return null;
    }

    private static byte[] bytes(int count) {
        byte[] value = new byte[count];
        RANDOM.nextBytes(value);
        return value;
    }

    private static String hex(int count) {
        StringBuilder text = new StringBuilder();
        for (byte item : bytes(count)) text.append(String.format(Locale.ROOT, "%02x", item & 255));
        return text.toString();
    }

    public static String sha256(byte[] body) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(body)) text.append(String.format(Locale.ROOT, "%02x", item & 255));
        return text.toString();
    }

    private static final class Response {
        int status;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        final List<String> cookies = new ArrayList<>();

        Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        static Response json(JSONObject value) {
            return new Response(200, value.toString().getBytes(StandardCharsets.UTF_8))
                    .header("Content-Type", "application/json; charset=utf-8");
        }

        static Response file(Path file, String mime) throws IOException {
            return new Response(200, Files.readAllBytes(file)).header("Content-Type", mime);
        }

        static Response redirect(String location) {
            return new Response(302, new byte[0]).header("Location", location);
        }

        static Response notFound() throws Exception {
            return json(new JSONObject().put("code", 404).put("msg", "not found")).status(404);
        }

        Response status(int value) {
            status = value;
            return this;
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        Response cookie(String value) {
            cookies.add(value);
            return this;
        }

        /** Answers "bytes=a-b" or "bytes=a-" with 206 and Content-Range; other ranges get the whole file. */
        Response range(String range) {
            header("Accept-Ranges", "bytes");
            // A suffix range such as bytes=-4 on a 16-byte file, which HTTP defines as its last 4
            // bytes, thus gets all 16 bytes here with 200.
            if (range == null || !range.matches("bytes=[0-9]+-[0-9]*")) return this;
            String[] bounds = range.substring(6).split("-", -1);
            int total = body.length, from = Integer.parseInt(bounds[0]);
            int to = bounds[1].isEmpty() ? total - 1 : Math.min(total - 1, Integer.parseInt(bounds[1]));
            if (from > to) return new Response(416, new byte[0]).header("Content-Range", "bytes */" + total);
            body = java.util.Arrays.copyOfRange(body, from, to + 1);
            return status(206).header("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
    }
}
