package com.calnefen.yunying.shell;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** The README's start: the host (Robolectric) launches MainActivity and prints what it did. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("MainActivity started; WebView loaded " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("SZBApp interface present: " + shadowOf(webView).getJavascriptInterface("SZBApp"));
    }
}
