/*
 * Hosts the business site in the bridge WebView and adds native behaviour around it. Launch and
 * new intents become entry or call URLs, and a remembered login token is replayed to the site. The
 * window draws edge to edge with inset-sized margins, and a JavaScript interface named SZBApp
 * covers NFC writing, card photos, downloads, APK updates, sharing, call audio and jumps to the
 * sibling app. Navigation runs through SiteClient, which records the last page this app owns,
 * hands pages owned by the other app to routeBusinessPage and switchApp, arms a load watchdog and
 * installs the back-navigation script on finished site pages. Flags such as nfcWritePage,
 * siteOriginAllowed and restoringLogin change as pages load and decide what the bridge
 * methods will do.
 */
package com.calnefen.yunying.shell;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String SITE_HOST = "ops.example";
    /**
     * SITE is prefixed to every relative path built in this class; HOME is loaded for OPEN_HOME
     * intents without an entry, for a switch to this app's own package, and stands in for a null
     * WebView URL during back handling.
     */
    private static final String SITE = "https://ops.example";
    private static final String HOME = "https://ops.example/ops";
    /**
     * Key of the remembered token in loginPrefs; a stored value is only used after validToken
     * accepts it.
     */
    private static final String LOGIN_TOKEN = "remember_token";
    /**
     * Bound to the main looper so the watchdog it runs can touch the dialog and can be removed
     * from WebView callbacks on the same thread.
     */
    private final Handler networkHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences loginPrefs;
    private WebView webView;
    private OnBackPressedCallback navigationBackCallback;
    private PublicResourceStore publicResources;
    private DocumentResponseStore documentResponses;
    private PublicMediaStore publicMedia;
    private PrivateAttachmentStore privateAttachments;
    private NfcBatchWriter nfcWriter;
    /**
     * Volatile because SiteBridge methods read it on the JavaScript bridge thread while SiteClient
     * writes it on the UI thread.
     */
    private volatile boolean nfcWritePage;
    /**
     * Set by the page through setBackOverlayOpen and cleared on each finished site page;
     * updateBackCallbackState re-enables the back callback whatever this holds.
     */
    private boolean webOverlayOpen;
    /**
     * Reset when a page starts and set by main-frame errors, so onPageFinished knows whether to
     * keep the network dialog on screen.
     */
    private boolean mainFrameNetworkFailed;
    private AlertDialog networkDialog;
    /**
     * At most one watchdog is pending: the previous one is removed before a new one is posted, and
     * finish or error callbacks remove it.
     */
    private Runnable pageLoadWatchdog;
    /**
     * True from the restore POST until a finished site page that is not a login page, so a login
     * page reached during a restore does not start another restore.
     */
    private boolean restoringLogin;
    /**
     * Orientation requested before desktop mode forced landscape; it is saved only when
     * desktopOrientationActive is false, so a second enable cannot overwrite it.
     */
    private int previousDesktopOrientation;
    private boolean desktopOrientationActive;
    private View systemTopInsetView;
    private View systemBottomInsetView;
    /**
     * True while the page that last started loading is an https business-host URL; it gates
     * getScanCameraProfile and shareDocument.
     */
    private volatile boolean siteOriginAllowed;
    private NfcCardCamera nfcCardCamera;
    /**
     * Lets only one APK update run at a time; it is cleared after the installer is launched or on
     * any failure.
     */
    private final AtomicBoolean apkDownloading = new AtomicBoolean(false);
    /**
     * Lets only one app-switch ticket request run at a time; the worker clears it 1200 ms after it
     * ends.
     */
    private final AtomicBoolean businessSwitching = new AtomicBoolean(false);
    /**
     * URL reloaded when onPageStarted meets a page owned by the other app; it holds the latest own
     * or shared site URL, starting at HOME.
     */
    private String lastOwnedPage = HOME;

    /**
     * Called from the watchdog and WebView error callbacks; work is posted to the UI thread, and a
     * dialog already on screen only gets its message replaced, so repeated errors never stack
     * dialogs.
     */
    private void showNetworkIssue(String message) {
        runOnUiThread(() -> {
            // A late watchdog or error callback must not open a dialog on a window that is going
            // away.
            if (isFinishing() || isDestroyed()) return;
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.setMessage(message);
                return;
            }
            networkDialog = new AlertDialog.Builder(this)
                    .setTitle("网络连接提示")
                    .setMessage(message)
                    .setPositiveButton("重试", (dialog, which) -> {
                        // Retry reloads the current WebView page; the negative button only closes
                        // the dialog and lets the load go on.
                        if (webView != null) webView.reload();
                    })
                    .setNegativeButton("继续等待", (dialog, which) -> {
                    })
                    .create();
            networkDialog.show();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cookie acceptance is switched on before super.onCreate sets up the bridge and its
        // WebView, so the first load can already store cookies.
        CookieManager.getInstance().setAcceptCookie(true);
        super.onCreate(savedInstanceState);
        nfcCardCamera = new NfcCardCamera(this);
        configureSystemBars();
        loginPrefs = getSharedPreferences("szb_ops_app_login", MODE_PRIVATE);
        webView = bridge.getWebView();
        publicResources = new PublicResourceStore(this);
        documentResponses = new DocumentResponseStore(this);
        publicMedia = new PublicMediaStore(this);
        // Service worker fetches bypass the WebViewClient, so GET requests from workers get the
        // same public resource and media stores here; a null result sends the request to the
        // network.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                if (!"GET".equals(request.getMethod())) return null;
                WebResourceResponse response = publicResources.intercept(request.getUrl());
                if (response != null) return response;
                return publicMedia.intercept(request);
            }
        });
        webView.setWebChromeClient(new PhotoPickerChromeClient(bridge));
        webView.setBackgroundColor(Color.rgb(238, 243, 248));
        // Writer events reach the page as a szbNfcWrite CustomEvent whose detail is the event's
        // string form placed directly into the script; events are dropped once the page is no
        // longer the NFC write page.
        nfcWriter = new NfcBatchWriter(this, event -> runOnUiThread(() -> {
            if (!nfcWritePage || webView == null) return;
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('szbNfcWrite',{detail:" + event.toString() + "}));", null);
        }));
        // Must follow the webView assignment because it reads the WebView's parent layout.
        installSystemBarInsets();
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        WebSettings s = webView.getSettings();
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setOffscreenPreRaster(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Stays "unknown" when package info cannot be read or its version name is empty, so the
        // user agent tokens are always present.
        String versionName = "unknown";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo.versionName != null && !packageInfo.versionName.isEmpty()) {
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // The same version name goes into two tokens; privateAttachments is created after this so
        // it receives the extended user agent string.
        s.setUserAgentString(s.getUserAgentString()
                + " SZBAndroidApp/" + versionName
                + " SZBOpsApp/" + versionName
                + " SZBNativeCalls/1");
        privateAttachments = new PrivateAttachmentStore(this, s.getUserAgentString());
        // Exposed as window.SZBApp; the injected scripts test for window.SZBApp before calling it.
        webView.addJavascriptInterface(new SiteBridge(), "SZBApp");
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // SiteClient extends BridgeWebViewClient and calls super in its overrides, so the bridge's
        // own handling still runs.
        bridge.setWebViewClient(new SiteClient());
        // WebView-triggered downloads pass no filename, so safeName derives one from the URL,
        // disposition and MIME type.
        webView.setDownloadListener((url, ua, disposition, mime, length) -> download(url, null, disposition, mime));
        // Created enabled, so every back press reaches handleNativeBack instead of the default
        // finish.
        navigationBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleNativeBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, navigationBackCallback);
        // Only a fresh launch loads anything here. A valid call URL wins over a remembered token,
        // and the token wins over a plain entry; with a token, the entry (possibly empty) becomes
        // the restore redirect. With none of them nothing is loaded here, so the WebView keeps
        // what the bridge loaded.
        if (savedInstanceState == null) {
            String token = loginPrefs.getString(LOGIN_TOKEN, "");
            String entry = entryFromIntent(getIntent());
            String call = callUrlFrom(getIntent());
            if (!call.isEmpty()) {
                webView.loadUrl(call);
            } else if (validToken(token)) {
                restoreRememberedLogin(token, entry);
            } else {
                if (!entry.isEmpty()) webView.loadUrl(SITE + entry);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (webView == null) return;
        String call = callUrlFrom(intent);
        if (!call.isEmpty()) {
            webView.loadUrl(call);
            return;
        }
        if ("com.calnefen.OPEN_HOME".equals(intent.getAction())) {
            String entry = entryFromIntent(intent);
            webView.loadUrl(entry.isEmpty() ? HOME : SITE + entry);
        }
    }

    /**
     * Only OPEN_HOME intents carry an entry; the app key is "ops" when this is the ops package and
     * "platform" otherwise, and it decides which entry path safeEntry expects.
     */
    private String entryFromIntent(Intent intent) {
        if (intent == null || !"com.calnefen.OPEN_HOME".equals(intent.getAction())) return "";
        String app = getPackageName().equals("com.calnefen.yunying.shell") ? "ops" : "platform";
        return safeEntry(intent.getStringExtra("szb_entry_url"), app);
    }

    /**
     * Rebuilds the entry from the checked path and ticket instead of returning the input, so any
     * other query parameters and the fragment are dropped. Example: an https business-host URL
     * with path /ops/app-entry and query ticket=<64 lowercase hex>&x=1 under app "ops" yields
     * "/ops/app-entry?ticket=<hex>"; the same URL under "platform" yields "" because that app
     * expects /app-entry, and an uppercase or 63-character ticket also yields "".
     */
    private String safeEntry(String entry, String app) {
        if (entry == null || entry.isEmpty()) return "";
        Uri uri = Uri.parse(entry);
        String expectedPath = "ops".equals(app) ? "/ops/app-entry" : "/app-entry";
        if (!isSite(uri) || !expectedPath.equals(uri.getPath())) return "";
        String ticket = uri.getQueryParameter("ticket");
        if (ticket == null || !ticket.matches("[a-f0-9]{64}")) return "";
        return expectedPath + "?ticket=" + ticket;
    }

    /**
     * The whole extra must match the pattern: a 32-hex room, a 64-hex invite, video 0 or 1 and
     * answer=1, in that order; anything else gives "" and the intent is ignored.
     */
    private String callUrlFrom(Intent intent) {
        if (intent == null || !"com.calnefen.OPEN_CALL".equals(intent.getAction())) return "";
        String call = intent.getStringExtra("szb_call_url");
        if (call == null || !call.matches("/desktop-call#room=[a-f0-9]{32}&invite=[a-f0-9]{64}&video=[01]&answer=1")) return "";
        return SITE + call;
    }

    @Override
    public void onResume() {
        // Runs on every resume: the camera is told it is in the foreground, bar settings are
        // applied again, the inset listener on the WebView's parent is asked to run again, and the
        // call service and permission prompt are triggered.
        super.onResume();
        if (nfcCardCamera != null) nfcCardCamera.onForeground();
        configureSystemBars();
        if (webView != null) {
            ViewCompat.requestApplyInsets((View) webView.getParent());
        }
        CallWatchService.ensure(this);
        IncomingCallHub.promptPermissions(this);
    }

    @Override
    public void onDestroy() {
        // The camera is closed and the network dialog dismissed before super.onDestroy tears
        // down the activity.
        if (nfcCardCamera != null) nfcCardCamera.close();
        if (networkDialog != null) networkDialog.dismiss();
        super.onDestroy();
    }

    private void configureSystemBars() {
        // The site uses edge-to-edge surfaces. Let the top surface draw into
        // the status-bar area; WebView receives the exact cutout insets below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // layoutInDisplayCutoutMode exists only from API 28, so older devices keep the default
        // cutout behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Business pages start with a dark top surface; dark icons are correct
        // for the current navigation bar. Detailed appearance follows page URL.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(true);
    }

    /**
     * If the WebView's parent is not a CoordinatorLayout nothing is installed and the inset views
     * stay null, which updateSystemBarAppearance checks. Otherwise two views are pinned to the top
     * and bottom, and the listener sizes them and the WebView margins to the system-bar insets.
     * Example: a 96 px top and 48 px bottom inset give the WebView margins of 96 and 48 and views
     * of those heights. Layout params are set only when a value changes, and the insets are
     * returned unconsumed.
     */
    private void installSystemBarInsets() {
        if (!(webView.getParent() instanceof CoordinatorLayout)) return;
        CoordinatorLayout parent = (CoordinatorLayout) webView.getParent();
        systemTopInsetView = new View(this);
        systemTopInsetView.setBackgroundColor(Color.rgb(74, 122, 255));
        systemBottomInsetView = new View(this);
        systemBottomInsetView.setBackgroundColor(Color.WHITE);
        // The height starts at 0 until the first inset pass.
        CoordinatorLayout.LayoutParams top = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        top.gravity = Gravity.TOP;
        CoordinatorLayout.LayoutParams bottom = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        bottom.gravity = Gravity.BOTTOM;
        parent.addView(systemTopInsetView, top);
        parent.addView(systemBottomInsetView, bottom);
        ViewCompat.setOnApplyWindowInsetsListener(parent, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            if (lp.topMargin != systemBars.top || lp.bottomMargin != systemBars.bottom) {
                lp.topMargin = systemBars.top;
                lp.bottomMargin = systemBars.bottom;
                webView.setLayoutParams(lp);
            }
            CoordinatorLayout.LayoutParams topLp = (CoordinatorLayout.LayoutParams) systemTopInsetView.getLayoutParams();
            CoordinatorLayout.LayoutParams bottomLp = (CoordinatorLayout.LayoutParams) systemBottomInsetView.getLayoutParams();
            if (topLp.height != systemBars.top) {
                topLp.height = systemBars.top;
                systemTopInsetView.setLayoutParams(topLp);
            }
            if (bottomLp.height != systemBars.bottom) {
                bottomLp.height = systemBars.bottom;
                systemBottomInsetView.setLayoutParams(bottomLp);
            }
            return insets;
        });
        // Triggers the first inset pass so margins are right before any bar change.
        ViewCompat.requestApplyInsets(parent);
    }

    /**
     * Paths starting with /ops, /user, /login, /auth/ or /m/ get a white top view and dark status
     * icons (a light status bar); any other site path gets the blue top view and light icons. The
     * checks are plain prefixes, so "/opsx" also counts as light.
     */
    private void updateSystemBarAppearance(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        boolean light = path.startsWith("/ops")
                || path.startsWith("/user")
                || path.startsWith("/login")
                || path.startsWith("/auth/")
                || path.startsWith("/m/");
        if (systemTopInsetView != null) {
            systemTopInsetView.setBackgroundColor(light ? Color.WHITE : Color.rgb(74, 122, 255));
        }
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(light);
    }

    @Override
    public void onPause() {
        // The camera is backgrounded and the NFC writer stopped so nothing keeps running while
        // paused; cookies are flushed so the session is on disk if the process is killed.
        if (nfcCardCamera != null) nfcCardCamera.onBackground();
        if (nfcWriter != null) nfcWriter.stop();
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /**
     * The script tries closers in order: the page's SzbAppNavigation.closeOverlay, save previews,
     * the update modal (through its later button), the ops drawer, ops modal, mobile drawer, then
     * an Escape keydown for the uc drawer or modal. It returns 'overlay' when it closed something
     * and 'native' otherwise.
     */
    private void handleNativeBack() {
        String closeOverlay = "(function(){"
                + "if(window.SzbAppNavigation&&window.SzbAppNavigation.closeOverlay())return 'overlay';"
                + "var preview=document.querySelector('.ops-save-preview:not([hidden]),.uc-save-preview:not([hidden])');if(preview){preview.hidden=true;return 'overlay';}"
                + "var update=document.querySelector('.szb-update-modal:not([hidden])');if(update){var later=update.querySelector('[data-szb-update-later]');if(later)later.click();return 'overlay';}"
                + "var opsDrawer=document.querySelector('.ops-shell.is-drawer-open');if(opsDrawer){var oc=document.querySelector('[data-ops-drawer-close]');if(oc)oc.click();return 'overlay';}"
                + "var opsModal=document.querySelector('.ops-modal:not([hidden])');if(opsModal){var ox=opsModal.querySelector('.ops-modal-x,[data-invite-close]');if(ox)ox.click();else opsModal.hidden=true;return 'overlay';}"
                + "var mobileDrawer=document.querySelector('.mobile-drawer.is-open');if(mobileDrawer){var close=document.getElementById('mobileDrawerClose');if(close)close.click();return 'overlay';}"
                + "var drawer=document.querySelector('.uc-shell.is-drawer-open');var modal=document.querySelector('.uc-modal:not([hidden])');if(drawer||modal){"
                + "document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',bubbles:true}));return 'overlay';}return 'native';})()";
        webView.evaluateJavascript(closeOverlay, result -> {
            // evaluateJavascript hands back a JSON-encoded value, so the string comes back wrapped
            // in quotes; a null result or "\"native\"" falls through to navigation.
            if ("\"overlay\"".equals(result)) {
                webOverlayOpen = false;
                updateBackCallbackState();
                return;
            }
            // A null URL is treated as HOME, which isHome accepts, so backTarget gives null and
            // the task goes to the background.
            Uri current = Uri.parse(webView.getUrl() == null ? HOME : webView.getUrl());
            String target = backTarget(current);
            if (target != null) {
                webView.loadUrl(target);
            } else {
                // The task is moved back instead of finishing, so the activity and its page
                // survive.
                moveTaskToBack(true);
            }
        });
    }

    /**
     * Drops one trailing slash except on the root. Examples: "/ops/" becomes "/ops", "/" stays
     * "/", and a null or empty path becomes "/".
     */
    private String sitePath(Uri uri) {
        String path = uri.getPath();
        if (path == null || path.isEmpty()) return "/";
        return path.length() > 1 && path.endsWith("/")
                ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * These three paths are the top of the hierarchy; back from them leaves the app instead of
     * walking up.
     */
    private boolean isHome(Uri uri) {
        if (!isSite(uri)) return false;
        String path = sitePath(uri);
        return "/ops".equals(path) || "/ops/login".equals(path) || "/ops/choose".equals(path);
    }

    /**
     * PageHierarchy.parent gets the full URL; only a non-empty parent beginning with "/" is used,
     * and it becomes an absolute site URL. Off-site and home pages give null.
     */
    private String backTarget(Uri uri) {
        if (!isSite(uri) || isHome(uri)) return null;
        String parent = PageHierarchy.parent(uri.toString());
        if (parent == null || parent.isEmpty() || !parent.startsWith("/")) return null;
        return SITE + parent;
    }

    /**
     * Re-enables the callback whenever both references exist, so native back keeps reaching
     * handleNativeBack whatever the overlay state is.
     */
    private void updateBackCallbackState() {
        if (navigationBackCallback == null || webView == null) return;
        navigationBackCallback.setEnabled(true);
    }

    /**
     * Runs on each finished site page. The first run marks the document, defines isOpen over the
     * overlay selectors, and reports it to SZBApp.setBackOverlayOpen whenever a class, hidden or
     * aria-hidden attribute changes; later runs only resync. A capturing click handler turns
     * same-origin tab bar and mall section links into location.replace, so switching tabs adds no
     * history entries.
     */
    private void installBackNavigationBridge(WebView view) {
        String script = "(function(){"
                + "if(window.__szbNativeBackReady){window.__szbSyncNativeBack&&window.__szbSyncNativeBack();return;}"
                + "window.__szbNativeBackReady=true;"
                + "function isOpen(){return !!document.querySelector('.ops-shell.is-drawer-open,.ops-modal:not([hidden]),.ops-save-preview:not([hidden]),.mobile-drawer.is-open,.uc-shell.is-drawer-open,.uc-modal:not([hidden]),.uc-save-preview:not([hidden]),.szb-update-modal:not([hidden])');}"
                + "window.__szbSyncNativeBack=function(){if(window.SZBApp)window.SZBApp.setBackOverlayOpen(isOpen());};"
                + "new MutationObserver(window.__szbSyncNativeBack).observe(document.documentElement,{subtree:true,attributes:true,attributeFilter:['class','hidden','aria-hidden']});"
                + "document.addEventListener('click',function(e){var a=e.target.closest&&e.target.closest('.ops-tabbar-item,.mobile-tabbar-item,.mall-section-link');if(!a)return;try{var u=new URL(a.href,location.href);if(u.origin!==location.origin)return;e.preventDefault();e.stopImmediatePropagation();location.replace(u.href);}catch(x){}},true);"
                + "window.__szbSyncNativeBack();"
                + "})()";
        view.evaluateJavascript(script, null);
    }

    /**
     * A null URI, a non-https scheme (compared case-insensitively) or a host refused by
     * SiteDomains.isBusinessHost are all off-site.
     */
    private boolean isSite(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && SiteDomains.isBusinessHost(uri.getHost());
    }

    /**
     * Exactly 43 characters from the URL-safe base64 alphabet; an empty or missing preference
     * fails, which is how "no token" is detected.
     */
    private boolean validToken(String token) {
        return token != null && token.matches("[A-Za-z0-9_-]{43}");
    }

    /**
     * apply writes asynchronously; restoringLogin is cleared as well, so the next login page is
     * treated as a normal one.
     */
    private void clearRememberedLogin() {
        loginPrefs.edit().remove(LOGIN_TOKEN).apply();
        restoringLogin = false;
    }

    private void restoreRememberedLogin(String token) {
        restoreRememberedLogin(token, null);
    }

    /**
     * Posts the token as a form body to the restore endpoint. A redirect is added only when it
     * starts with a single "/", not "//". Example: "/ops/x?a=1" gives
     * "token=...&redirect=%2Fops%2Fx%3Fa%3D1". An encoding failure just drops the redirect. The
     * token needs no encoding because validToken limits it to URL-safe characters.
     */
    private void restoreRememberedLogin(String token, String redirectPath) {
        restoringLogin = true;
        String body = "token=" + token;
        if (redirectPath != null && !redirectPath.isEmpty() && redirectPath.startsWith("/") && !redirectPath.startsWith("//")) {
            try {
                body += "&redirect=" + java.net.URLEncoder.encode(redirectPath, StandardCharsets.UTF_8.name());
            } catch (Exception ignored) {
            }
        }
        webView.postUrl(SITE + "/app-auth/restore", body.getBytes(StandardCharsets.UTF_8));
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void routeCallAudio(boolean speaker) {
        // Communication mode is set before the speaker choice so the routing applies to call
        // audio.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(speaker);
    }

    /**
     * Marked BROWSABLE so only apps that accept browsable links are matched; any failure to start
     * one shows a toast instead of throwing.
     */
    private void openExternal(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (Exception exception) {
            toast("没有找到可打开的应用");
        }
    }

    /**
     * Path separators, CR, LF and the characters : * ? " < > | become "_". Example: "a/b:c.pdf"
     * gives "a_b_c.pdf"; an empty result becomes "download-file".
     */
    private String safeName(String value, String url, String disposition, String mime) {
        String name = value == null || value.isEmpty() ? URLUtil.guessFileName(url, disposition, mime) : value;
        name = name.replaceAll("[\\\\/\\r\\n:*?\"<>|]", "_");
        return name.isEmpty() ? "download-file" : name;
    }

    /**
     * Private attachments go to their own store first and skip the host check. Other URLs must be
     * site URLs; they are queued with DownloadManager into the public Downloads folder, with the
     * WebView's cookies and user agent attached so the download carries the same session. Any
     * failure while building or queueing shows a toast.
     */
    private void download(String url, String filename, String disposition, String mime) {
        if (privateAttachments != null && privateAttachments.supports(url)) {
            privateAttachments.open(this, url, safeName(filename, url, disposition, mime), mime);
            return;
        }
        Uri uri;
        try { uri = Uri.parse(url); } catch (Exception exception) { toast("下载地址无效"); return; }
        if (!isSite(uri)) { toast("仅支持下载本站文件"); return; }
        try {
            String name = safeName(filename, url, disposition, mime);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            if (mime != null && !mime.isEmpty()) request.setMimeType(mime);
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null && !cookies.isEmpty()) request.addRequestHeader("Cookie", cookies);
            request.addRequestHeader("User-Agent", webView.getSettings().getUserAgentString());
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);
            toast("已加入下载任务");
        } catch (Exception exception) {
            toast("下载失败，请稍后重试");
        }
    }

    /**
     * Its methods are called on the WebView's JavaScript bridge thread, not the UI thread. Work
     * that touches views, dialogs or activities is posted with runOnUiThread, while methods that
     * return a status check their inputs synchronously first.
     */
    private final class SiteBridge {
        /**
         * Only the keys "ops" and "platform" map to a package; an unknown key, a missing package
         * or a disabled app all give false.
         */
        @JavascriptInterface public boolean isAppInstalled(String app) {
            String pkg = "ops".equals(app) ? "com.calnefen.yunying.shell"
                    : "platform".equals(app) ? "com.calnefen.jishiyu.shell" : "";
            if (pkg.isEmpty()) return false;
            try {
                return getPackageManager().getApplicationInfo(pkg, 0).enabled;
            } catch (PackageManager.NameNotFoundException exception) {
                return false;
            }
        }

        /**
         * Runs only while the current page is a site page. AppPageOwners must name owner as the
         * owner of destinationUrl, and entryUrl must pass safeEntry for that owner; the relative
         * destination becomes the browser fallback offered if the target app is missing.
         */
        @JavascriptInterface public void openBusinessPageTo(String owner, String entryUrl, String destinationUrl) {
            runOnUiThread(() -> {
                if (webView == null || webView.getUrl() == null) return;
                if (!isSite(Uri.parse(webView.getUrl()))) return;
                if (!owner.equals(AppPageOwners.owner(destinationUrl))) return;
                if (safeEntry(entryUrl, owner).isEmpty()) return;
                switchApp(owner, entryUrl, SITE + destinationUrl);
            });
        }

        /**
         * The target is limited to "ops" or "platform"; an entry rejected by safeEntry shows a
         * toast instead of switching.
         */
        @JavascriptInterface public void openAppTo(String target, String url) {
            runOnUiThread(() -> {
                if (webView == null || webView.getUrl() == null) return;
                if (!isSite(Uri.parse(webView.getUrl()))) return;
                if (!"ops".equals(target) && !"platform".equals(target)) return;
                if (safeEntry(url, target).isEmpty()) { toast("跳转地址无效，请重试"); return; }
                switchApp(target, url);
            });
        }

        /**
         * No entry is carried; switchApp ignores any key other than "ops" or "platform".
         */
        @JavascriptInterface public void openApp(String target) {
            runOnUiThread(() -> {
                if (webView == null || webView.getUrl() == null) return;
                if (!isSite(Uri.parse(webView.getUrl()))) return;
                switchApp(target);
            });
        }

        @JavascriptInterface public String captureNfcPhoto(String id) { return captureNfcCard(id); }
        /**
         * Returns "{}" unless the page that last started loading is a site page.
         */
        @JavascriptInterface public String getScanCameraProfile() {
            return siteOriginAllowed ? ScanCameraProfile.read(MainActivity.this) : "{}";
        }

        /**
         * Returns "invalid" off the NFC write page or for an id that is not 32 lowercase hex,
         * "busy" when the camera reports unavailable, and otherwise "started". The UI-thread task
         * checks nfcWritePage again because the page may change before it runs.
         */
        @JavascriptInterface public String captureNfcCard(String id) {
            if (!nfcWritePage || id == null || !id.matches("[a-f0-9]{32}")) return "invalid";
            if (nfcCardCamera == null || !nfcCardCamera.available()) return "busy";
            runOnUiThread(() -> { if (nfcWritePage) nfcCardCamera.start(id); });
            return "started";
        }

        /**
         * Returns "{}" off the NFC write page, without a camera or for a null id; otherwise the
         * camera's result for that id.
         */
        @JavascriptInterface public String nfcCardPhotoResult(String id) {
            if (!nfcWritePage || nfcCardCamera == null || id == null) return "{}";
            return nfcCardCamera.result(id);
        }
        @JavascriptInterface public void cancelNfcCardPhoto(String id) {
            if (nfcWritePage && nfcCardCamera != null && id != null) {
                runOnUiThread(() -> nfcCardCamera.cancel(id));
            }
        }

        /**
         * The URL is checked synchronously; arming happens on the UI thread and is skipped if the
         * page left the NFC write page in the meantime.
         */
        @JavascriptInterface public String armNfcWrite(String url) {
            if (!nfcWritePage || !SiteDomains.validNfcUrl(url)) return "invalid";
            runOnUiThread(() -> { if (nfcWritePage && nfcWriter != null) nfcWriter.arm(url); });
            return "started";
        }

        /**
         * NfcWriteTarget.task must accept the pending URL, confirmed URL and confirmed SN together
         * before the writer is armed.
         */
        @JavascriptInterface public String armNfcWriteTask(String pendingUrl, String confirmedUrl, String confirmedSn) {
            if (!nfcWritePage || !NfcWriteTarget.task(pendingUrl, confirmedUrl, confirmedSn)) return "invalid";
            runOnUiThread(() -> { if (nfcWritePage && nfcWriter != null) nfcWriter.arm(pendingUrl, confirmedUrl, confirmedSn); });
            return "started";
        }

        /**
         * Same checks as armNfcWriteTask; the extra true argument selects the overwrite form of
         * arm.
         */
        @JavascriptInterface public String armNfcOverwriteTask(String pendingUrl, String confirmedUrl, String confirmedSn) {
            if (!nfcWritePage || !NfcWriteTarget.task(pendingUrl, confirmedUrl, confirmedSn)) return "invalid";
            runOnUiThread(() -> { if (nfcWritePage && nfcWriter != null) nfcWriter.arm(pendingUrl, confirmedUrl, confirmedSn, true); });
            return "started";
        }

        @JavascriptInterface public String nfcWriterStatus() {
            if (nfcWriter == null) return "unsupported";
            return nfcWriter.status();
        }

        @JavascriptInterface public void stopNfcWrite() {
            runOnUiThread(() -> { if (nfcWriter != null) nfcWriter.stop(); });
        }

        /**
         * Uses getLongVersionCode from API 28 and versionCode before it; any failure gives code 0
         * and an empty name.
         */
        @JavascriptInterface public String getAppVersion() {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                JSONObject result = new JSONObject();
                result.put("code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
                result.put("name", packageInfo.versionName == null ? "" : packageInfo.versionName);
                return result.toString();
            } catch (Exception ignored) {
                return "{\"code\":0,\"name\":\"\"}";
            }
        }

        /**
         * Before API 26 there is no per-app install permission, so true is returned.
         */
        @JavascriptInterface public boolean canInstallPackages() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
        }

        /**
         * From API 26 the per-app unknown-sources screen for this package is opened; older
         * versions open the general security settings.
         */
        @JavascriptInterface public void openInstallPermissionSettings() {
            runOnUiThread(() -> {
                try {
                    Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))
                            : new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception ignored) {
                    toast("无法打开安装权限设置");
                }
            });
        }

        /**
         * Returns "invalid" unless the URL is a site URL under /downloads/apps/ops-android/,
         * "needPermission" when installs are not allowed, "busy" while another update runs, and
         * otherwise "started". The worker reports stages download, installing, installLaunched or
         * error as szbApkUpdate events.
         */
        @JavascriptInterface public String downloadAndInstallApk(String url) {
            Uri uri;
            try { uri = Uri.parse(url); } catch (Exception exception) { return "invalid"; }
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (!isSite(uri) || !path.startsWith("/downloads/apps/ops-android/")) return "invalid";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                return "needPermission";
            }
            // compareAndSet claims the single update slot; every exit path of the worker releases
            // it.
            if (!apkDownloading.compareAndSet(false, true)) return "busy";
            new Thread(() -> {
                try {
                    emitApkUpdateEvent("download", 0, 0, 0, null);
                    File apk = downloadApkToCache(url);
                    emitApkUpdateEvent("installing", 100, apk.length(), apk.length(), null);
                    runOnUiThread(() -> {
                        try {
                            startApkInstall(apk);
                            emitApkUpdateEvent("installLaunched", 100, apk.length(), apk.length(), null);
                        } catch (Exception error) {
                            emitApkUpdateEvent("error", 0, 0, 0, error.getMessage());
                        } finally {
                            // Released here rather than in the worker so the slot stays taken
                            // until the installer launch has been attempted.
                            apkDownloading.set(false);
                        }
                    });
                } catch (Exception error) {
                    apkDownloading.set(false);
                    emitApkUpdateEvent("error", 0, 0, 0, error.getMessage());
                }
            }, "szb-apk-update").start();
            return "started";
        }

        /**
         * The URL must be at most 512 characters, an https site URL and have path /doc-share/ plus
         * 64 lowercase hex. It returns "denied" when the page that last started loading was
         * off-site. The title is cut to 200 characters and replaced by a default when null, and
         * the chooser opens only if the WebView is still on a site page.
         */
        @JavascriptInterface public String shareDocument(String shareUrl, String title) {
            if (shareUrl == null || shareUrl.length() > 512) return "invalid";
            Uri parsed = Uri.parse(shareUrl);
            if (!"https".equals(parsed.getScheme()) || !isSite(parsed)) return "invalid";
            if (parsed.getPath() == null || !parsed.getPath().matches("/doc-share/[a-f0-9]{64}")) return "invalid";
            if (!siteOriginAllowed) return "denied";
            String safeTitle = title == null ? "示例平台文档" : title.substring(0, Math.min(200, title.length()));
            runOnUiThread(() -> {
                if (webView == null || webView.getUrl() == null || !isSite(Uri.parse(webView.getUrl()))) return;
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, safeTitle);
                send.putExtra(Intent.EXTRA_TEXT, safeTitle + "\n" + shareUrl);
                try {
                    startActivity(Intent.createChooser(send, "分享文档"));
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(MainActivity.this, "没有可用的分享应用，请复制链接", Toast.LENGTH_SHORT).show();
                }
            });
            return "started";
        }

        /**
         * Only a site page may switch desktop mode; the actual work is in applyDesktopOrientation.
         */
        @JavascriptInterface public void setDesktopMode(boolean enabled) {
            runOnUiThread(() -> {
                if (webView == null || webView.getUrl() == null) return;
                if (!isSite(Uri.parse(webView.getUrl()))) return;
                applyDesktopOrientation(enabled);
            });
        }

        /**
         * Gives the page the same back behaviour as the hardware button.
         */
        @JavascriptInterface public void navigateUp() {
            runOnUiThread(() -> handleNativeBack());
        }

        @JavascriptInterface public void setBackOverlayOpen(boolean open) {
            runOnUiThread(() -> {
                webOverlayOpen = open;
                updateBackCallbackState();
            });
        }
        /**
         * Called by the script in onPageFinished after /app-auth/issue succeeds. It reads the
         * cookies for the site root and stops at the first SZBAPP_TOKEN entry; a valid value is
         * stored and the cookie store flushed, an invalid one is ignored.
         */
        @JavascriptInterface public void syncLoginToken() {
            String cookies = CookieManager.getInstance().getCookie(SITE + "/");
            if (cookies == null) return;
            for (String cookie : cookies.split(";")) {
                String item = cookie.trim();
                if (item.startsWith("SZBAPP_TOKEN=")) {
                    String token = item.substring("SZBAPP_TOKEN=".length());
                    if (validToken(token)) {
                        loginPrefs.edit().putString(LOGIN_TOKEN, token).apply();
                        CookieManager.getInstance().flush();
                    }
                    return;
                }
            }
        }
        // Only weixin://dl/business/ links are handed to WeChat.
        @JavascriptInterface public void openWeixin(String url) {
            runOnUiThread(() -> {
                Uri uri = Uri.parse(url);
                if ("weixin".equalsIgnoreCase(uri.getScheme())
                        && "dl".equalsIgnoreCase(uri.getHost())
                        && "/business/".equals(uri.getPath())) {
                    openExternal(uri);
                } else toast("微信跳转地址无效");
            });
        }
        /**
         * Both call-audio entries share routeCallAudio, so preparing and toggling the speaker do
         * the same thing.
         */
        @JavascriptInterface public void prepareCallAudio(boolean speaker) {
            runOnUiThread(() -> routeCallAudio(speaker));
        }
        @JavascriptInterface public void setSpeakerphone(boolean enabled) {
            runOnUiThread(() -> routeCallAudio(enabled));
        }
        /**
         * The speaker is turned off before the mode goes back to normal, undoing routeCallAudio in
         * reverse.
         */
        @JavascriptInterface public void endCallAudio() {
            runOnUiThread(() -> {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am == null) return;
                am.setSpeakerphoneOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
            });
        }
        @JavascriptInterface public void download(String url, String filename) {
            // Only public QR images and the rules document may use the native download path.
            runOnUiThread(() -> {
                // Null disposition and MIME are passed on below, so the file is named from the
                // filename argument or guessed from the URL alone.
                Uri uri = Uri.parse(url);
                String path = uri.getPath() == null ? "" : uri.getPath();
                boolean allowed = isSite(uri)
                        && (path.startsWith("/uploads/share_qr/")
                        || path.startsWith("/uploads/user_qr/")
                        || path.startsWith("/uploads/org_qr/")
                        || path.equals("/user/org/rules-doc"));
                if (!allowed) toast("下载地址不受支持");
                else MainActivity.this.download(url, filename, null, null);
            });
        }
    }

    /**
     * Every override calls super so the bridge's loading logic still runs alongside the site
     * rules.
     */
    private final class SiteClient extends BridgeWebViewClient {
        SiteClient() { super(MainActivity.this.bridge); }

        /**
         * Subframes go straight to super. Main-frame GETs to site pages owned by the other app are
         * cancelled when routeBusinessPage takes them. Logout paths clear the token but still
         * load. Off-site http, https, weixin, tel, sms and mailto links open in other apps, and
         * other schemes go to super. Because isSite needs https, an http link to the site opens
         * externally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) {
                return super.shouldOverrideUrlLoading(view, request);
            }
            Uri uri = request.getUrl();
            if (isSite(uri)) {
                if ("GET".equals(request.getMethod()) && routeBusinessPage(uri.toString())) return true;
                String path = uri.getPath() == null ? "" : uri.getPath();
                if ("/logout".equals(path) || "/ops/logout".equals(path)) clearRememberedLogin();
                return false;
            }
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
            if ("https".equals(scheme) || "http".equals(scheme) || "weixin".equals(scheme)
                    || "tel".equals(scheme) || "sms".equals(scheme) || "mailto".equals(scheme)) {
                openExternal(uri);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // Pages owned by the other app are not loaded here; the WebView
            // returns to the last own page and the switch is started instead.
            String requestedOwner = AppPageOwners.owner(url);
            // The owner of this build is "ops" for the ops package and "platform" otherwise,
            // matching the keys AppPageOwners returns.
            String currentOwner = getPackageName().equals("com.calnefen.yunying.shell")
                    ? "ops" : "platform";
            // An empty owner or "shared" is loaded here like an own page.
            if (!requestedOwner.isEmpty()
                    && !requestedOwner.equals("shared")
                    && !requestedOwner.equals(currentOwner)) {
                view.stopLoading();
                // The reload passes through onPageStarted again and is accepted because
                // lastOwnedPage is own or shared; routeBusinessPage then starts the switch, or
                // does nothing if one is already running.
                view.loadUrl(lastOwnedPage);
                routeBusinessPage(url);
                return;
            }
            // Only site pages owned by this app or shared are remembered; site pages with no owner
            // are not recorded.
            if (isSite(Uri.parse(url)) && (requestedOwner.equals(currentOwner)
                    || requestedOwner.equals("shared"))) {
                lastOwnedPage = url;
            }
            // Updated before any other check below so bridge calls made during the new load
            // already see the new origin.
            siteOriginAllowed = isSite(Uri.parse(url));
            String newPath = Uri.parse(url).getPath();

            // Leave desktop mode off site and on the /m/, /ops and /admin pages.
            boolean leaveDesktopMode = !siteOriginAllowed
                    || newPath != null
                    && (newPath.startsWith("/m/")
                    || newPath.startsWith("/ops")
                    || newPath.startsWith("/admin"));
            // Even when orientation is not forced, this call turns zoom support off.
            if (leaveDesktopMode) applyDesktopOrientation(false);
            // Cleared at every start and set again only in onPageFinished for the NFC write page;
            // stopping the writer here means a write armed on the previous page cannot finish on a
            // new one.
            nfcWritePage = false;
            if (nfcWriter != null) nfcWriter.stop();
            mainFrameNetworkFailed = false;
            // The old watchdog is removed before the new one so at most one is pending; after
            // 12000 ms without finish or main-frame error it shows the slow-load dialog.
            if (pageLoadWatchdog != null) networkHandler.removeCallbacks(pageLoadWatchdog);
            pageLoadWatchdog = () -> showNetworkIssue("页面加载较慢，请检查 Wi-Fi 或移动网络。你可以重试或继续等待。");
            networkHandler.postDelayed(pageLoadWatchdog, 12000);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Subresource failures are ignored; a main-frame failure cancels the watchdog and
            // marks the load failed so onPageFinished keeps the dialog.
            if (!request.isForMainFrame()) return;
            mainFrameNetworkFailed = true;
            if (pageLoadWatchdog != null) networkHandler.removeCallbacks(pageLoadWatchdog);
            showNetworkIssue("网络连接失败，请检查 Wi-Fi 或移动网络后重试。");
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only main-frame responses of 500 or above count; the watchdog is not removed here,
            // and if it later fires it just replaces the dialog message.
            if (!request.isForMainFrame() || errorResponse.getStatusCode() < 500) return;
            mainFrameNetworkFailed = true;
            showNetworkIssue("服务暂时无法响应，请稍后重试。");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The dialog is dismissed only when the load did not fail, so an error dialog survives
            // the error page's own finish.
            if (pageLoadWatchdog != null) networkHandler.removeCallbacks(pageLoadWatchdog);
            if (!mainFrameNetworkFailed && networkDialog != null) {
                networkDialog.dismiss();
                networkDialog = null;
            }
            super.onPageFinished(view, url);
            Uri uri = Uri.parse(url);
            // Exact path match, so "/ops/nfc-write/" does not enable the NFC bridge methods.
            nfcWritePage = "https".equals(uri.getScheme())
                    && SiteDomains.isBusinessHost(uri.getHost())
                    && "/ops/nfc-write".equals(uri.getPath());
            CookieManager.getInstance().flush();
            if (isSite(uri)) {
                updateSystemBarAppearance(uri);
                webOverlayOpen = false;
                installBackNavigationBridge(view);
                updateBackCallbackState();
                String path = uri.getPath();
                // Login state is handled in priority order. app_restore=failed clears the token
                // and opens /ops/login; logged_out=1 clears it; a login page while not restoring
                // replays a valid stored token with the page's redirect parameter; any other site
                // page ends the restore and asks the server to issue a token, which syncLoginToken
                // then stores. Example: a rejected restore lands on ...?app_restore=failed, the
                // token is removed, and the next /ops/login finds no token, so no restore loop
                // starts.
                if ("failed".equals(uri.getQueryParameter("app_restore"))) {
                    clearRememberedLogin();
                    view.loadUrl(SITE + "/ops/login");
                } else if ("1".equals(uri.getQueryParameter("logged_out"))) {
                    clearRememberedLogin();
                } else if (!restoringLogin && ("/login".equals(path) || "/ops/login".equals(path) || "1".equals(uri.getQueryParameter("login")))) {
                    String token = loginPrefs.getString(LOGIN_TOKEN, "");
                    if (validToken(token)) {
                        restoreRememberedLogin(token, uri.getQueryParameter("redirect"));
                    }
                } else {
                    restoringLogin = false;
                    view.evaluateJavascript("fetch('/app-auth/issue',{method:'POST',credentials:'same-origin'})"
                            + ".then(function(r){return r.ok?r.json():null})"
                            + ".then(function(v){if(v&&v.code===0&&window.SZBApp)SZBApp.syncLoginToken()})"
                            + ".catch(function(){})", null);
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String path = uri.getPath();
            if ("GET".equals(request.getMethod()) && publicResources != null) {
                WebResourceResponse response = publicResources.intercept(uri);
                if (response != null) return response;
            }
            if (documentResponses != null) {
                WebResourceResponse response = documentResponses.intercept(request);
                if (response != null) return response;
            }
            if (publicMedia != null) {
                WebResourceResponse response = publicMedia.intercept(request);
                if (response != null) return response;
            }
            if (privateAttachments != null) {
                WebResourceResponse response = privateAttachments.intercept(request);
                if (response != null) return response;
            }
            // Serve the ops tile images bundled in the APK assets.
            if ("GET".equals(request.getMethod()) && isSite(uri)
                    && path != null && path.startsWith("/assets/ops-tiles/")
                    && path.endsWith(".png") && !path.contains("..") && !path.contains("\\")) {
                // The name must be a single segment of letters, digits, dot, underscore or hyphen
                // ending in .png; a missing asset throws IOException and the request falls through
                // to the network.
                String name = path.substring("/assets/ops-tiles/".length());
                if (name.indexOf('/') < 0 && name.matches("[A-Za-z0-9._-]+\\.png")) {
                    try {
                        return new WebResourceResponse("image/png", null, getAssets().open("ops-tiles/" + name));
                    } catch (IOException ignored) {
                    }
                }
            }
            // Serve the bundled scan-ar files for known versions; other versions go to the network.
            if ("GET".equals(request.getMethod()) && isSite(uri)
                    && path != null && path.startsWith("/assets/scan-ar/")
                    && !path.contains("..") && !path.contains("\\")) {
                // Bundled files are served only with no query or one of the four listed query
                // strings; any other query goes to the network so new builds are fetched. The name
                // may contain subdirectories, and the MIME type comes from the extension with
                // octet-stream as default.
                String query = uri.getQuery();
                if (query == null || query.equals("v=20261010fix1")
                        || query.equals("v=20261010split1") || query.equals("v=20261010space1")
                        || query.equals("v=1")) {
                    String name = path.substring("/assets/scan-ar/".length());
                    try {
                        String mime = name.endsWith(".js") ? "application/javascript"
                                : name.endsWith(".png") ? "image/png"
                                : name.endsWith(".svg") ? "image/svg+xml"
                                : "application/octet-stream";
                        return new WebResourceResponse(mime, "UTF-8", getAssets().open("scan-ar/" + name));
                    } catch (IOException ignored) {
                    }
                }
            }
            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * Zoom support follows desktop mode with the on-screen controls hidden. Orientation is saved
     * once on enable and restored once on disable. Example: enabling twice from unspecified (-1)
     * saves -1 and forces sensor landscape only the first time; disabling restores -1. An
     * IllegalStateException from setRequestedOrientation is swallowed and leaves the flag as it
     * was.
     */
    private void applyDesktopOrientation(boolean enabled) {
        if (webView != null) {
            WebSettings settings = webView.getSettings();
            settings.setSupportZoom(enabled);
            settings.setBuiltInZoomControls(enabled);
            settings.setDisplayZoomControls(false);
        }
        try {
            if (enabled && !desktopOrientationActive) {
                previousDesktopOrientation = getRequestedOrientation();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                desktopOrientationActive = true;
            } else if (!enabled && desktopOrientationActive) {
                setRequestedOrientation(previousDesktopOrientation);
                desktopOrientationActive = false;
            }
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Safe to call from any thread because only the script evaluation is posted. Progress is
     * clamped to 0–100, the message key is added only when non-null, and JSON errors are
     * swallowed.
     */
    private void emitApkUpdateEvent(String stage, int progress, long received, long total, String message) {
        try {
            JSONObject detail = new JSONObject();
            detail.put("stage", stage);
            detail.put("progress", Math.max(0, Math.min(100, progress)));
            detail.put("received", received);
            detail.put("total", total);
            if (message != null) detail.put("message", message);
            String script = "window.dispatchEvent(new CustomEvent('szbApkUpdate',{detail:" + detail.toString() + "}));";
            runOnUiThread(() -> {
                if (webView != null) webView.evaluateJavascript(script, null);
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Blocks the calling thread, so it runs on the update worker. A file at the target is reused
     * only when its length equals the recorded length, its URL matches and its archive's package
     * is this app. Otherwise a same-URL DownloadManager task that has not failed is resumed, or a
     * new one is queued after removing the old task and file. It then polls once a second until
     * success, failure or destruction.
     */
    private File downloadApkToCache(String url) throws Exception {
        File dir = getExternalFilesDir(null);
        if (dir == null) throw new Exception("更新存储不可用，请稍后重试");
        dir = new File(dir, "updates");
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建更新目录");
        String remoteName = Uri.parse(url).getLastPathSegment();
        if (remoteName == null || !remoteName.endsWith(".apk")) throw new Exception("安装包地址无效");
        // Characters outside letters, digits, dot, underscore and hyphen become "_"; for example
        // "ops app (1).apk" becomes "ops_app__1_.apk".
        File target = new File(dir, remoteName.replaceAll("[^a-zA-Z0-9._-]", "_"));
        SharedPreferences metadata = getSharedPreferences("apk-update-cache", MODE_PRIVATE);
        if (target.isFile() && target.length() == metadata.getLong("length", -1)
                && url.equals(metadata.getString("url", ""))) {
            PackageInfo info = getPackageManager().getPackageArchiveInfo(target.getAbsolutePath(), 0);
            if (info != null && getPackageName().equals(info.packageName)) return target;
        }

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (manager == null) throw new Exception("系统下载服务不可用");
        long id = metadata.getLong("downloadId", -1);
        // A stored task is reused only for the same URL; a query error or a FAILED status turns
        // existing false so a fresh task is queued.
        boolean existing = id != -1 && url.equals(metadata.getString("url", ""));
        if (existing) {
            try (Cursor current = manager.query(new DownloadManager.Query().setFilterById(id))) {
                existing = current != null && current.moveToFirst()
                        && current.getInt(current.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        != DownloadManager.STATUS_FAILED;
            }
        }
        if (!existing) {
            if (id != -1) manager.remove(id);
            // commit writes synchronously, so the cleared state is on disk before a new id is
            // stored; "length" is only written after a verified success, so a partial file never
            // passes the reuse check.
            metadata.edit().clear().commit();
            if (target.exists() && !target.delete()) throw new Exception("无法清理旧安装包");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("应用更新");
            request.setDescription("正在下载新版安装包");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            // The destination is the same updates directory and name as target, so the polling
            // checks below read the file DownloadManager writes.
            request.setDestinationInExternalFilesDir(this, null, "updates/" + target.getName());
            request.addRequestHeader("User-Agent", "ExampleApp/Android");
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null && !cookies.isEmpty()) request.addRequestHeader("Cookie", cookies);
            id = manager.enqueue(request);
            metadata.edit().putString("url", url).putLong("downloadId", id).commit();
        }

        // If the activity is destroyed the loop ends and the exception below is thrown; url and
        // downloadId stay in metadata, so the next update call resumes the same task.
        while (!isDestroyed()) {
            // try-with-resources closes the query cursor on every branch.
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                if (cursor == null || !cursor.moveToFirst()) throw new Exception("下载任务已取消，请重试");
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long received = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long length = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                if (status == DownloadManager.STATUS_FAILED) {
                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    // Drop the failed task so the next update starts a fresh download.
                    manager.remove(id);
                    metadata.edit().clear().commit();
                    throw new Exception("系统下载失败（" + reason + "），请重试");
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // A finished file must be at least 1024 bytes and, when the total size is
                    // known, exactly that size; otherwise the task and metadata are dropped.
                    if (!target.isFile() || target.length() < 1024 || (length > 0 && target.length() != length)) {
                        manager.remove(id);
                        metadata.edit().clear().commit();
                        throw new Exception("安装包不完整，请重试");
                    }
                    PackageInfo info = getPackageManager().getPackageArchiveInfo(target.getAbsolutePath(), 0);
                    if (info == null || !getPackageName().equals(info.packageName)) {
                        manager.remove(id);
                        metadata.edit().clear().commit();
                        throw new Exception("安装包校验失败");
                    }
                    metadata.edit().putLong("length", target.length()).commit();
                    return target;
                }
                // Progress is capped at 99 until success. Example: 5,000,000 of 20,000,000 bytes
                // gives 25; an unknown total (-1) gives 0 and reports total 0.
                int progress = length > 0 ? (int) Math.min(99, received * 100 / length) : 0;
                emitApkUpdateEvent("download", progress, received, Math.max(0, length),
                        status == DownloadManager.STATUS_PAUSED ? "等待网络或系统重试" : null);
            }
            Thread.sleep(1000);
        }
        throw new Exception("下载已转入后台，再次更新可继续查看进度");
    }

    private void startApkInstall(File apk) throws Exception {
        // Failures are thrown to the caller, which turns them into an error event and releases the
        // update slot.
        if (apk == null || !apk.exists()) throw new Exception("安装包不存在");
        // The authority is this package name plus ".fileprovider", so a provider with that
        // authority must be declared for this to resolve.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
        // Grant the file URI through the intent flags, an explicit clip and each resolved installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClipData(ClipData.newRawUri("", uri));
        // MATCH_DEFAULT_ONLY matches the CATEGORY_DEFAULT added above; with no installer the
        // method throws before granting anything.
        List<ResolveInfo> installers = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (installers == null || installers.isEmpty()) throw new Exception("未找到系统安装程序");
        for (ResolveInfo installer : installers) {
            grantUriPermission(installer.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startActivity(intent);
    }

    private void switchApp(String packageKey) {
        switchApp(packageKey, "", "");
    }

    private void switchApp(String packageKey, String entryUrl) {
        switchApp(packageKey, entryUrl, "");
    }

    /**
     * Only "platform" and "ops" are known. A switch to this app's own package just loads HOME.
     * With an entry, the target's version code must be at least 3 for ops or 15 for platform, or
     * an update dialog appears. The target is started with OPEN_HOME and the entry, which it
     * checks again in entryFromIntent.
     */
    private void switchApp(String packageKey, String entryUrl, String fallbackUrl) {
        String pkg;
        String fallbackName;
        String downloadUrl;
        if ("platform".equals(packageKey)) {
            pkg = "com.calnefen.jishiyu.shell";
            fallbackName = "示例平台";
            downloadUrl = SITE + "/app/android";
        } else if ("ops".equals(packageKey)) {
            pkg = "com.calnefen.yunying.shell";
            fallbackName = "示例平台运营";
            downloadUrl = SITE + "/app/ops-android";
        } else {
            return;
        }
        if (pkg.equals(getPackageName())) {
            webView.loadUrl(HOME);
            return;
        }
        try {
            if (!entryUrl.isEmpty()) {
                // getPackageInfo is called only when an entry is carried, so a missing package
                // surfaces here as NameNotFoundException; without an entry, startActivity's
                // ActivityNotFoundException gives the same install dialog.
                PackageInfo info = getPackageManager().getPackageInfo(pkg, 0);
                long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? info.getLongVersionCode() : info.versionCode;
                long required = "ops".equals(packageKey) ? 3 : 15;
                if (version < required) {
                    new AlertDialog.Builder(this)
                            .setTitle("请先更新" + fallbackName)
                            .setMessage("当前目标 App 版本不支持携带组织跳转，请更新后重试。")
                            .setPositiveButton("去更新", (dialog, which) -> openExternal(Uri.parse(downloadUrl)))
                            .setNegativeButton("取消", null)
                            .show();
                    return;
                }
            }
            Intent intent = new Intent("com.calnefen.OPEN_HOME");
            // Explicit component of the target app's MainActivity.
            intent.setClassName(pkg, pkg + ".MainActivity");
            if (!entryUrl.isEmpty()) intent.putExtra("szb_entry_url", entryUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException | PackageManager.NameNotFoundException exception) {
            new AlertDialog.Builder(this)
                    .setTitle("尚未安装" + fallbackName)
                    .setMessage("安装后即可在两个 App 之间切换。")
                    .setPositiveButton("去下载", (dialog, which) -> openExternal(Uri.parse(downloadUrl)))
                    .setNeutralButton(fallbackUrl.isEmpty() ? null : "浏览器打开",
                            (dialog, which) -> {
                                if (!fallbackUrl.isEmpty()) {
                                    openExternal(Uri.parse(fallbackUrl).buildUpon()
                                            .appendQueryParameter("app_web", "1").build());
                                }
                            })
                    .setNegativeButton("取消", null)
                    .show();
        } catch (SecurityException exception) {
            toast("无法打开" + fallbackName);
        }
    }

    // Serialize cross-app jumps: only one switch ticket request runs at a time,
    // and the WebView stays on its current page until the ticket is ready.
    private boolean routeBusinessPage(String requestedUrl) {
        // Returns false for empty, shared or own pages so the caller loads them normally; true
        // means the caller must not load the URL.
        String targetOwner = AppPageOwners.owner(requestedUrl);
        String currentOwner = getPackageName().equals("com.calnefen.yunying.shell")
                ? "ops" : "platform";
        if (targetOwner.isEmpty() || targetOwner.equals("shared") || targetOwner.equals(currentOwner)) {
            return false;
        }
        // While a switch is running, further requests are suppressed without starting another
        // ticket request.
        if (!businessSwitching.compareAndSet(false, true)) return true;
        Uri requested = Uri.parse(requestedUrl);
        // The destination keeps the encoded path, query and fragment; for example a site URL with
        // path /user/org, query tab=2 and fragment x gives "/user/org?tab=2#x".
        String path = requested.getEncodedPath();
        if (requested.getEncodedQuery() != null) path += "?" + requested.getEncodedQuery();
        if (requested.getEncodedFragment() != null) {
            path += "#" + requested.getEncodedFragment();
        }
        final String destination = path;
        // Cookies are read on the calling thread before the worker starts, so the request carries
        // the WebView session.
        final String cookies = CookieManager.getInstance().getCookie(SITE + "/");
        new Thread(() -> {
            java.net.HttpURLConnection connection = null;
            try {
                connection = (java.net.HttpURLConnection) new URL(SITE + "/app-switch/issue")
                        .openConnection();
                connection.setRequestMethod("POST");
                // Redirects are not followed, so a redirect reply is read as a body and fails the
                // JSON parse, which is reported as an error toast.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(12000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Origin", SITE);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                byte[] body = ("target=" + targetOwner + "&destination="
                        + java.net.URLEncoder.encode(destination, "UTF-8"))
                        .getBytes(StandardCharsets.UTF_8);
                try (java.io.OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                // Status 400 and above read the error stream, so a JSON error body from the server
                // still yields its msg.
                InputStream stream = connection.getResponseCode() < 400
                        ? connection.getInputStream() : connection.getErrorStream();
                if (stream == null) throw new Exception("暂时无法跳转，请稍后重试");
                StringBuilder text = new StringBuilder();
                try (java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    // Reading stops once 65536 characters are collected; the last line read may
                    // push the total past that. Line breaks are dropped, which JSON parsing
                    // tolerates.
                    while ((line = reader.readLine()) != null && text.length() < 65536) {
                        text.append(line);
                    }
                }
                JSONObject response = new JSONObject(text.toString());
                if (response.optInt("code", -1) != 0) {
                    throw new Exception(response.optString("msg", "跳转失败，请重新登录后重试"));
                }
                String entryUrl = response.getJSONObject("data").getString("url");
                // The ticket URL returned by the server must pass the same safeEntry check as
                // intent entries before any app is started.
                if (safeEntry(entryUrl, targetOwner).isEmpty()) throw new Exception("跳转地址无效");
                runOnUiThread(() -> switchApp(
                        targetOwner, entryUrl, SITE + destination));
            } catch (Exception exception) {
                final String message = exception.getMessage() == null
                        ? "跳转失败，请稍后重试" : exception.getMessage();
                runOnUiThread(() -> toast(message));
            } finally {
                if (connection != null) connection.disconnect();
                // The release is posted to the UI thread and delayed 1200 ms, so repeated taps
                // during the app launch do not start another request.
                runOnUiThread(() -> webView.postDelayed(
                        () -> businessSwitching.set(false), 1200));
            }
        }, "szb-app-navigation").start();
        return true;
    }
}
