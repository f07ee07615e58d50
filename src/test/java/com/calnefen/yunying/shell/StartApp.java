/*
 * Runs the app once by hand: starts a local site on an empty temporary folder, launches
 * MainActivity with the launcher intent, prints the URL the WebView last loaded and whether a
 * JavaScript interface named SZBApp was added, then waits for the site's first logged request and
 * prints the log before the site closes.
 */
package com.calnefen.yunying.shell;

import android.content.Intent;
import android.webkit.WebView;

import com.calnefen.yunying.shell.stubs.StubSite;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The README's start: the host (Robolectric) launches MainActivity and prints what it did. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (StubSite site = StubSite.start(Files.createTempDirectory("site"))) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            WebView webView = AppHost.webView(AppHost.launch(launch));
            System.out.println("MainActivity started; WebView loaded " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("SZBApp interface present: " + (shadowOf(webView).getJavascriptInterface("SZBApp") != null));
            AppHost.await(() -> !site.requests.isEmpty());
            System.out.println("Stand-in site answered: " + site.requests);
        }
    }
}
