package com.calnefen.yunying.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.calnefen.yunying.shell.stubs.StubSite;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as its host would, with the WebView provider Robolectric lacks. */
final class AppHost {
    /** Runs the stand-in site from stubs/ around each test, serving a new folder. */
    static final class Site extends ExternalResource {
        private StubSite running;

        StubSite get() {
            return running;
        }

        @Override
        protected void before() throws Exception {
            running = StubSite.start(Files.createTempDirectory("site"));
        }

        @Override
        protected void after() {
            try {
                running.close();
            } catch (IOException ignored) {
            }
        }
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // FileProvider keeps each authority's paths in a static cache, which outlives a test's
        // application folders in this shared class loader; a started process has it empty.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Signs in at the stand-in site as the page would and gives the WebView its cookie. */
    static String signIn() throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL("https://ops.example/ops/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.getOutputStream().write("user=ops".getBytes());
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        login.disconnect();
        CookieManager.getInstance().setCookie("https://ops.example/", cookie);
        return cookie.substring("sid=".length());
    }

    /** Runs the main looper until the condition holds, for work that the app hands to threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 200 && !condition.getAsBoolean(); round++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Waits for the app to start an activity with the given action, passing over others. */
    static Intent started(ActivityController<MainActivity> app, String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(app.get()).getNextStartedActivity()) != null; ) {
                if (action.equals(next.getAction())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A WebView request as the WebView hands it to its clients. */
    static WebResourceRequest request(String method, String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static WebResourceRequest get(String url) {
        return request("GET", url, false, Collections.emptyMap());
    }

    static WebView webView(ActivityController<MainActivity> app) {
        return app.get().getBridge().getWebView();
    }

    static WebViewClient client(ActivityController<MainActivity> app) {
        return shadowOf(webView(app)).getWebViewClient();
    }

    /** Loads a page as the WebView would: load, then the client's start and finish callbacks. */
    static void open(ActivityController<MainActivity> app, String url) {
        WebView webView = webView(app);
        webView.loadUrl(url);
        client(app).onPageStarted(webView, url, null);
        client(app).onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
    }

    /** Calls a method of the page's window.SZBApp, then runs what it posted to the UI thread. */
    static Object call(ActivityController<MainActivity> app, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView(app)).getJavascriptInterface("SZBApp");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                Object result = method.invoke(bridge, args);
                ShadowLooper.idleMainLooper();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
