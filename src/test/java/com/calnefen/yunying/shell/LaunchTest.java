/*
 * Checks how the main activity treats its launch intents. A plain launch loads the site's ops
 * start page. An OPEN_HOME intent with an entry URL loads that entry with its extra query
 * parameter and fragment removed, and an OPEN_CALL intent loads the call path on the site origin.
 * The second test sends an entry on the wrong path, one on a foreign host and a call path with a
 * trailing character, and expects the start page to stay loaded each time.
 */
package com.calnefen.yunying.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Sixty-four hex characters; the same value serves as the entry ticket and as the call invite.
     */
    private static final String TICKET = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * A call path with a 32-character room, the ticket as invite, and both video and answer flags
     * set.
     */
    private static final String CALL = "/desktop-call#room=0123456789abcdef0123456789abcdef&invite="
            + TICKET + "&video=1&answer=1";

    @Test
    public void launchOpensSiteThenAppliesEntryAndCallIntents() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://ops.example/ops", shadowOf(AppHost.webView(app)).getLastLoadedUrl());
        // The call components the app starts are declared in its manifest.
        PackageManager packages = app.get().getPackageManager();
        // Each of these lookups throws NameNotFoundException when the component is not declared,
        // so a missing declaration fails the test and no return value needs checking.
        packages.getActivityInfo(new ComponentName(app.get(), IncomingCallActivity.class), 0);
        packages.getReceiverInfo(new ComponentName(app.get(), IncomingCallReceiver.class), 0);
        packages.getServiceInfo(new ComponentName(app.get(), CallWatchService.class), 0);
        packages.getServiceInfo(new ComponentName(app.get(), OpsCallConnectionService.class), 0);

        app.newIntent(new Intent("com.calnefen.OPEN_HOME").putExtra("szb_entry_url",
                "https://ops.example/ops/app-entry?ticket=" + TICKET + "&x=1#f"));
        // Only the ticket parameter is kept: "&x=1" and the "#f" fragment are dropped before
        // loading.
        assertEquals("https://ops.example/ops/app-entry?ticket=" + TICKET,
                shadowOf(AppHost.webView(app)).getLastLoadedUrl());

        app.newIntent(new Intent("com.calnefen.OPEN_CALL").putExtra("szb_call_url", CALL));
        assertEquals("https://ops.example" + CALL, shadowOf(AppHost.webView(app)).getLastLoadedUrl());
    }

    @Test
    public void invalidEntriesAndCallsAreIgnored() {
        ActivityController<MainActivity> app = AppHost.launch(new Intent("com.calnefen.OPEN_HOME")
                .putExtra("szb_entry_url", "https://ops.example/app-entry?ticket=" + TICKET));
        // The platform entry path is refused for the ops app, so the bridge's first page stays.
        assertEquals("https://ops.example/ops", shadowOf(AppHost.webView(app)).getLastLoadedUrl());
        app.newIntent(new Intent("com.calnefen.OPEN_HOME")
                .putExtra("szb_entry_url", "https://evil.example/ops/app-entry?ticket=" + TICKET));
        assertEquals("https://ops.example/ops", shadowOf(AppHost.webView(app)).getLastLoadedUrl());
        // One extra character at the end is enough to make the call path invalid, so the earlier
        // page stays.
        app.newIntent(new Intent("com.calnefen.OPEN_CALL").putExtra("szb_call_url", CALL + "x"));
        assertEquals("https://ops.example/ops", shadowOf(AppHost.webView(app)).getLastLoadedUrl());
    }
}
