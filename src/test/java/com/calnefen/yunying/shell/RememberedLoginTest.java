/*
 * Checks the remembered-login token the app keeps in shared preferences. In the first test, a page
 * load makes the app evaluate a script that calls the site's issue endpoint; the test makes that
 * request itself and passes the cookie to the CookieManager, and syncLoginToken then stores the
 * token. Later launches and login pages post the token to the restore endpoint, recorded by a
 * posting WebView shadow. The second test checks that a failed restore, a logout link, a
 * logged_out page and a malformed cookie token each leave the stored token empty.
 */
package com.calnefen.yunying.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class RememberedLoginTest {
    @Rule
    public final AppHost.Site site = new AppHost.Site();

    /**
     * The preferences file where the app keeps remember_token; tests read and seed it directly.
     */
    private static SharedPreferences login() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("szb_ops_app_login", Context.MODE_PRIVATE);
    }

    /**
     * The custom shadow records the URL and body of the WebView's last post.
     */
    private static ShadowPostingWebView shadow(ActivityController<MainActivity> app) {
        return Shadow.extract(AppHost.webView(app));
    }

    @Test
    public void tokenIsIssuedStoredReplayedAndClearedOnLogout() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        String session = AppHost.signIn();
        AppHost.open(app, "https://ops.example/ops/members");
        // Robolectric's WebView runs no JavaScript, so the test checks that the script mentions
        // the issue endpoint and then makes that request itself below.
        assertTrue(shadowOf(AppHost.webView(app)).getLastEvaluatedJavascript().contains("/app-auth/issue"));
        // The page's fetch, with the WebView's cookies, then its call back into the app.
        HttpURLConnection issue = (HttpURLConnection) new URL("https://ops.example/app-auth/issue").openConnection();
        issue.setRequestMethod("POST");
        issue.setRequestProperty("Cookie", "sid=" + session);
        assertEquals(200, issue.getResponseCode());
        // The issued cookie is given to the CookieManager as the WebView would; syncLoginToken
        // reads the token from there.
        CookieManager.getInstance().setCookie("https://ops.example/", issue.getHeaderField("Set-Cookie"));
        AppHost.call(app, "syncLoginToken");
        String token = login().getString("remember_token", "");
        // A stored token is exactly 43 characters.
        assertEquals(43, token.length());

        // A later launch replays it, and the site restores the session from it.
        ActivityController<MainActivity> next = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // A fresh launch with a stored token posts it to the restore endpoint instead of loading
        // the start page.
        assertEquals("https://ops.example/app-auth/restore", shadow(next).postedUrl);
        assertEquals("token=" + token, shadow(next).postedBody);
        HttpURLConnection restore = (HttpURLConnection) new URL(shadow(next).postedUrl).openConnection();
        // Redirects are not followed so the Location header and the new session cookie can be
        // read.
        restore.setInstanceFollowRedirects(false);
        restore.setRequestMethod("POST");
        restore.setDoOutput(true);
        restore.getOutputStream().write(shadow(next).postedBody.getBytes());
        assertEquals("/ops", restore.getHeaderField("Location"));
        assertTrue(restore.getHeaderField("Set-Cookie").startsWith("sid="));

        // A login page replays it with the page's redirect; logged_out=1 clears it.
        AppHost.open(next, "https://ops.example/ops/members");
        AppHost.open(next, "https://ops.example/ops/login?redirect=/ops/me");
        // The login page's redirect is sent along percent-encoded after the token.
        assertEquals("token=" + token + "&redirect=%2Fops%2Fme", shadow(next).postedBody);
        AppHost.open(next, "https://ops.example/ops?logged_out=1");
        assertEquals("", login().getString("remember_token", ""));
    }

    @Test
    public void failedRestoreAndLogoutLinksClearTheToken() throws Exception {
        // Forty-three URL-safe characters, the form a stored token must have.
        String token = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNO_-";
        login().edit().putString("remember_token", token).commit();
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        AppHost.open(app, "https://ops.example/ops/login?app_restore=failed");
        assertEquals("", login().getString("remember_token", ""));
        // A failed restore clears the token and reloads the login page without the query.
        assertEquals("https://ops.example/ops/login", shadowOf(AppHost.webView(app)).getLastLoadedUrl());
        // The login page that follows finds no token, so no restore loop starts.
        shadow(app).postedUrl = null;
        AppHost.open(app, "https://ops.example/ops/login");
        assertNull(shadow(app).postedUrl);

        login().edit().putString("remember_token", token).commit();
        // The logout link still loads in the WebView, since the override returns false, but the
        // stored token is cleared first.
        assertTrue(!AppHost.client(app).shouldOverrideUrlLoading(AppHost.webView(app),
                AppHost.request("GET", "https://ops.example/ops/logout", true, java.util.Collections.emptyMap())));
        assertEquals("", login().getString("remember_token", ""));
        // Tokens that are not 43 URL-safe characters are never stored.
        CookieManager.getInstance().setCookie("https://ops.example/", "SZBAPP_TOKEN=short");
        AppHost.call(app, "syncLoginToken");
        assertEquals("", login().getString("remember_token", ""));
    }
}
