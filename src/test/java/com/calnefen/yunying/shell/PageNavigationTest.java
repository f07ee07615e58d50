/*
 * Checks back navigation, the network issue dialog and the system bars as pages load. The back
 * helper presses back and then answers the JavaScript the app evaluated with a page reply, so the
 * test decides whether the page handled the press. The first test walks through those replies, the
 * second drives the WebView client's timing, error and HTTP status callbacks against the dialog
 * and its retry, and the third checks inset margins, status bar appearance per page and desktop
 * mode, which only site pages may switch on.
 */
package com.calnefen.yunying.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.TimeUnit;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Back navigation, the network issue dialog and the system bars, as pages load. */
@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {
    /**
     * Pressing back makes the app ask the page through evaluateJavascript; the helper feeds the
     * callback a JSON-quoted reply as the page would.
     */
    private static void back(ActivityController<MainActivity> app, String pageAnswer) {
        app.get().getOnBackPressedDispatcher().onBackPressed();
        shadowOf(AppHost.webView(app)).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backClosesOverlaysThenWalksUpThenLeavesFromHome() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        WebView webView = AppHost.webView(app);
        AppHost.open(app, "https://ops.example/ops/member/5");
        // An "overlay" reply means the page closed something itself, so no new URL is loaded.
        back(app, "\"overlay\"");
        assertEquals("https://ops.example/ops/member/5", shadowOf(webView).getLastLoadedUrl());
        // A "native" reply makes the app walk up one level: member/5 goes to the members list.
        back(app, "\"native\"");
        assertEquals("https://ops.example/ops/members", shadowOf(webView).getLastLoadedUrl());
        AppHost.open(app, "https://ops.example/ops/docs/12/html");
        // navigateUp asks the page the same way, and "native" takes docs/12/html up to docs/12.
        AppHost.call(app, "navigateUp");
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"native\"");
        assertEquals("https://ops.example/ops/docs/12", shadowOf(webView).getLastLoadedUrl());
        AppHost.open(app, "https://ops.example/ops/");
        // On the home page, back moves the task to the background instead of finishing the
        // activity.
        back(app, "\"native\"");
        assertTrue(shadowOf(app.get()).isTaskMovedToBack());
        assertFalse(app.get().isFinishing());
    }

    @Test
    public void slowLoadsErrorsAndServerFailuresShowTheDialogAndRetryReloads() {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        WebView webView = AppHost.webView(app);
        AppHost.client(app).onPageStarted(webView, "https://ops.example/ops/me", null);
        // After 11 seconds no dialog exists; one more second, 12 in all, brings the slow-load
        // dialog, so the limit lies between the two.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("页面加载较慢"));
        // The positive button retries; the looper is idled so the click handler runs and reloads
        // the page once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A host lookup failure shows the network connection dialog.
        AppHost.client(app).onReceivedError(webView,
                AppHost.request("GET", "https://ops.example/ops/me", true, Collections.emptyMap()), new WebResourceError() {
                    @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
                    @Override public CharSequence getDescription() { return "offline"; }
                });
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("网络连接失败"));
        // The error page's own finish keeps the dialog; a good load closes it.
        AppHost.client(app).onPageFinished(webView, "https://ops.example/ops/me");
        assertTrue(dialog.isShowing());
        // A full good load of the page closes the dialog that its error-page finish kept open.
        AppHost.open(app, "https://ops.example/ops/me");
        assertFalse(dialog.isShowing());

        // A 404 shows nothing, so the latest dialog is still the closed one from before.
        WebResourceResponse missing = new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null);
        AppHost.client(app).onReceivedHttpError(webView,
                AppHost.request("GET", "https://ops.example/ops/x", true, Collections.emptyMap()), missing);
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A 503 brings up the service unavailable dialog.
        WebResourceResponse failed = new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null);
        AppHost.client(app).onReceivedHttpError(webView,
                AppHost.request("GET", "https://ops.example/ops/x", true, Collections.emptyMap()), failed);
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("服务暂时无法响应"));
    }

    @Test
    public void barsFollowInsetsAndPagesAndDesktopModeTurnsLandscape() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = app.get();
        WebView webView = AppHost.webView(app);
        // System bar insets of 96 at the top and 48 at the bottom, applied to the WebView's
        // parent, become the WebView's top and bottom margins.
        ViewCompat.dispatchApplyWindowInsets((View) webView.getParent(), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 96, 0, 48)).build());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(96, margins.topMargin);
        assertEquals(48, margins.bottomMargin);

        AppHost.open(app, "https://ops.example/ops/me");
        // The ops page asks for a light status bar, while the mall page does not.
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars());
        AppHost.open(app, "https://ops.example/mall");
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars());

        // Desktop mode turns on sensor landscape and zoom; opening another page resets the
        // orientation to unspecified.
        AppHost.call(app, "setDesktopMode", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(webView.getSettings().supportZoom());
        AppHost.open(app, "https://ops.example/ops/me");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Off-site pages may not switch it.
        AppHost.open(app, "https://other.example/");
        AppHost.call(app, "setDesktopMode", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
