package com.calnefen.yunying.shell;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as its host would, with the WebView provider Robolectric lacks. */
final class AppHost {
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(ActivityController<MainActivity> app) {
        return app.get().getBridge().getWebView();
    }
}
