/*
 * Checks how links and bridge calls route between this app, the sibling platform app and the
 * outside world. In the first test, a link to another app's page makes the app request a switch
 * ticket from the site and, with the sibling not installed, show an install prompt; its own pages
 * still load in place. The second test installs the sibling package at two version codes to reach
 * the update prompt and then a real launch. It checks that a destination outside the named app
 * starts nothing, and that plain-http and non-web links open outside through ACTION_VIEW.
 */
package com.calnefen.yunying.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
    @Rule
    public final AppHost.Site site = new AppHost.Site();

    @Test
    public void otherAppPageFetchesTicketThenOffersInstall() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        AppHost.signIn();
        WebView webView = AppHost.webView(app);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning true means the app takes the link itself instead of loading it, here by asking
        // the site for a switch ticket.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                AppHost.request("GET", "https://ops.example/ops/demands?tab=2", true, Collections.emptyMap())));
        // The ticket request runs asynchronously, so the test waits for the dialog before checking
        // the request log, which records entries as method, host and path.
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(site.get().requests.contains("POST ops.example /app-switch/issue"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // No sibling package is installed yet, so the dialog offers to install it.
        assertEquals("尚未安装示例平台", shadowOf(dialog).getTitle().toString());
        // Own pages load here.
        assertFalse(client.shouldOverrideUrlLoading(webView,
                AppHost.request("GET", "https://ops.example/ops/members", true, Collections.emptyMap())));
    }

    @Test
    public void siblingAppGetsTicketEntriesAndOtherLinksOpenOutside() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        AppHost.open(app, "https://ops.example/ops/me");
        assertTrue((Boolean) AppHost.call(app, "isAppInstalled", "ops"));
        assertFalse((Boolean) AppHost.call(app, "isAppInstalled", "platform"));
        PackageInfo sibling = new PackageInfo();
        sibling.packageName = "com.calnefen.jishiyu.shell";
        // Version code 14 gets the update prompt below, while 15 is accepted and leads to a real
        // launch.
        sibling.setLongVersionCode(14);
        shadowOf(app.get().getPackageManager()).installPackage(sibling);
        assertTrue((Boolean) AppHost.call(app, "isAppInstalled", "platform"));
        String entry = "https://ops.example/app-entry?ticket=" + "ab".repeat(32);
        AppHost.call(app, "openBusinessPageTo", "platform", entry, "/ops/demands");
        assertEquals("请先更新示例平台", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        sibling.setLongVersionCode(15);
        shadowOf(app.get().getPackageManager()).installPackage(sibling);
        // The destination must belong to the app named, or nothing happens.
        while (shadowOf(app.get()).getNextStartedActivity() != null) continue;
        AppHost.call(app, "openBusinessPageTo", "platform", entry, "/ops/members");
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        AppHost.call(app, "openBusinessPageTo", "platform", entry, "/ops/demands");
        Intent open = AppHost.started(app, "com.calnefen.OPEN_HOME");
        // The launch names the sibling package's main activity explicitly and passes the entry URL
        // unchanged.
        assertEquals("com.calnefen.jishiyu.shell.MainActivity", open.getComponent().getClassName());
        assertEquals(entry, open.getStringExtra("szb_entry_url"));

        WebView webView = AppHost.webView(app);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Even on the site's host, a plain-http link is handed to the system as a view intent
        // rather than loaded in place.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                AppHost.request("GET", "http://ops.example/ops/me", true, Collections.emptyMap())));
        assertEquals("http://ops.example/ops/me", AppHost.started(app, Intent.ACTION_VIEW).getDataString());
        // Non-web schemes also go out through a view intent with the link as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                AppHost.request("GET", "tel:10086", true, Collections.emptyMap())));
        assertEquals("tel:10086", AppHost.started(app, Intent.ACTION_VIEW).getDataString());
    }
}
