/*
 * Checks the NFC writing bridge on the site's nfc-write page, with custom shadows that model NDEF
 * tags and their connections. nfcPage turns on NFC hardware and the system feature before launch,
 * enables the adapter after it and opens the page. touch dispatches a tag through the shadow
 * adapter, and lastEvent reads the last JavaScript the app evaluated, which carries the writer's
 * stage events. The tests arm with valid and invalid URLs, write and check a blank tag, refuse a
 * used tag until an overwrite task is armed, pause with stop, and expect the bridge to refuse
 * calls once the page changes.
 */
package com.calnefen.yunying.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.calnefen.yunying.shell.stubs.ShadowNdefTag;
import com.calnefen.yunying.shell.stubs.ShadowTagConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdefTag.class, ShadowTagConnection.class})
public class NfcWriteTest {
    private static final String URL = "https://ops.example/m/t/TAG0123ABCD";
    // The card id; the success event below must contain it as the uppercase hex string 04A1B2C3.
    private static final byte[] CARD = {4, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};

    private static ActivityController<MainActivity> nfcPage() {
        // The hardware flag and the feature are set before launch so they are already present when
        // the app starts.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // Getting the default adapter needs the launched activity's context, so it is enabled only
        // after launch.
        shadowOf(NfcAdapter.getDefaultAdapter(app.get())).setEnabled(true);
        AppHost.open(app, "https://ops.example/ops/nfc-write");
        return app;
    }

    private static String lastEvent(ActivityController<MainActivity> app) {
        return shadowOf(AppHost.webView(app)).getLastEvaluatedJavascript();
    }

    private static void touch(ActivityController<MainActivity> app, Tag tag) {
        shadowOf(NfcAdapter.getDefaultAdapter(app.get())).dispatchTagDiscovered(tag);
    }

    @Test
    public void armedUrlIsWrittenToABlankTagAndVerified() throws Exception {
        ActivityController<MainActivity> app = nfcPage();
        assertEquals("ready", AppHost.call(app, "nfcWriterStatus"));
        // A query string makes the URL invalid; only the bare tag URL arms the writer.
        assertEquals("invalid", AppHost.call(app, "armNfcWrite", URL + "?x=1"));
        assertEquals("started", AppHost.call(app, "armNfcWrite", URL));
        assertTrue(lastEvent(app).contains("szbNfcWrite") && lastEvent(app).contains("\"stage\":\"ready\""));
        // Null content makes this a blank tag with no message on it.
        Tag tag = ShadowNdefTag.tag(CARD, null);
        touch(app, tag);
        // The event text is passed as the assertion message so a failure shows what the app
        // reported.
        assertTrue(lastEvent(app), lastEvent(app).contains("\"stage\":\"success\"") && lastEvent(app).contains("04A1B2C3"));
        assertEquals(Uri.parse(URL), ShadowNdefTag.content(tag).getRecords()[0].toUri());
        // After a success the writer is idle, so another touch writes nothing.
        touch(app, ShadowNdefTag.tag(new byte[] {1, 2, 3, 4}, null));
        assertTrue(lastEvent(app).contains("\"stage\":\"success\""));
    }

    @Test
    public void usedTagsNeedTheOverwriteTaskAndStopPauses() throws Exception {
        ActivityController<MainActivity> app = nfcPage();
        NdefMessage old = new NdefMessage(new NdefRecord[] {NdefRecord.createUri("https://ops.example/m/t/TAGOLD00001")});
        Tag tag = ShadowNdefTag.tag(CARD, old);
        AppHost.call(app, "armNfcWrite", URL);
        touch(app, tag);
        assertTrue(lastEvent(app).contains("\"stage\":\"error\""));
        // The refused write leaves the old message on the tag.
        assertEquals(old, ShadowNdefTag.content(tag));
        // With the second argument equal to the URL the task is refused; with it empty the task
        // starts and may overwrite the used tag.
        assertEquals("invalid", AppHost.call(app, "armNfcOverwriteTask", URL, URL, ""));
        assertEquals("started", AppHost.call(app, "armNfcOverwriteTask", URL, "", ""));
        touch(app, tag);
        assertTrue(lastEvent(app).contains("\"stage\":\"success\""));
        assertEquals(Uri.parse(URL), ShadowNdefTag.content(tag).getRecords()[0].toUri());

        AppHost.call(app, "armNfcWrite", URL);
        AppHost.call(app, "stopNfcWrite");
        assertTrue(lastEvent(app).contains("\"stage\":\"paused\""));
        // Leaving the NFC page disables the bridge methods.
        AppHost.open(app, "https://ops.example/ops/me");
        assertEquals("invalid", AppHost.call(app, "armNfcWrite", URL));
    }
}
