package com.calnefen.yunying.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calnefen.yunying.shell.stubs.StubSite;

import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
    private static StubSite site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = StubSite.start(Files.createTempDirectory("site"));
    }

    @AfterClass
    public static void stopSite() throws Exception {
        site.close();
    }

    @Test
    public void otherAppPageFetchesTicketThenOffersInstall() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        AppHost.signIn();
        WebView webView = AppHost.webView(app);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView,
                AppHost.request("GET", "https://ops.example/ops/demands?tab=2", true, Collections.emptyMap())));
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(site.requests.contains("POST ops.example /app-switch/issue"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("尚未安装示例平台", shadowOf(dialog).getTitle().toString());
        // Own pages load here.
        assertFalse(client.shouldOverrideUrlLoading(webView,
                AppHost.request("GET", "https://ops.example/ops/members", true, Collections.emptyMap())));
    }
}
