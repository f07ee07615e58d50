/*
 * Checks that the WebView's file chooser sends image inputs to the photo picker and returns the
 * chosen image to the page's callback, while other types use the intent built by the chooser
 * params. params builds fake chooser parameters with one accept string and an ACTION_GET_CONTENT
 * intent.
 */
package com.calnefen.yunying.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {
    /**
     * Builds fake chooser params with a single accept string; createIntent returns
     * ACTION_GET_CONTENT for that type.
     */
    private static WebChromeClient.FileChooserParams params(String accept, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {accept}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        };
    }

    @Test
    public void imageInputsOpenThePickerAndReturnTheChosenImage() {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        WebChromeClient chrome = shadowOf(AppHost.webView(app)).getWebChromeClient();
        // A one-element array lets the lambda store the result for the assertion.
        Uri[][] chosen = new Uri[1][];
        assertTrue(chrome.onShowFileChooser(AppHost.webView(app), value -> chosen[0] = value,
                params("image/png, image/jpeg", false)));
        ShadowActivity.IntentForResult picker = shadowOf(app.get()).getNextStartedActivityForResult();
        while (!picker.intent.getAction().contains("PICK")) picker = shadowOf(app.get()).getNextStartedActivityForResult();
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Delivering the result to the activity must hand the chosen image to the page's callback.
        shadowOf(app.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] {image}, chosen[0]);

        // Other inputs keep the bridge's own chooser.
        chrome.onShowFileChooser(AppHost.webView(app), value -> { }, params("application/pdf", false));
        // A PDF input starts the intent built by the params, which is ACTION_GET_CONTENT.
        Intent other = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, other.getAction());
    }
}
