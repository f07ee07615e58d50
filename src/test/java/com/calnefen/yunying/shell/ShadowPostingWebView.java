package com.calnefen.yunying.shell;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView with the postUrl it lacks: keeps the last form post. */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    String postedUrl;
    String postedBody;

    @Implementation
    protected void postUrl(String url, byte[] body) {
        postedUrl = url;
        postedBody = new String(body);
    }
}
