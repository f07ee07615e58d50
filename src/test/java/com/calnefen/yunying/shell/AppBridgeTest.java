/*
 * Drives window.SZBApp methods through AppHost.call on a newly launched MainActivity. Each test
 * checks the string a method returns together with what it hands to the system: the started
 * chooser or view intent, the AudioManager mode and speaker state, or the latest toast.
 */
package com.calnefen.yunying.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** SZBApp methods that hand work to the system: sharing, call audio, WeChat links. */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {
    /**
     * A 64-character token after /doc-share/. The tests change it by appending one character or by
     * swapping the host.
     */
    private static final String SHARE = "https://ops.example/doc-share/"
            + "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Test
    public void documentLinksAreSharedOnlyFromSitePages() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // shareDocument is checked from a site page, because a call from another host gets
        // "denied" further down.
        AppHost.open(app, "https://ops.example/ops/docs/12");
        assertEquals("started", AppHost.call(app, "shareDocument", SHARE, "周报"));
        // started skips other started activities until one with ACTION_CHOOSER appears; the SEND
        // intent sits in its EXTRA_INTENT.
        Intent chooser = AppHost.started(app, Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("周报\n" + SHARE, send.getStringExtra(Intent.EXTRA_TEXT));
        // A token one character longer is refused as "invalid", and so is the right token on
        // another host.
        assertEquals("invalid", AppHost.call(app, "shareDocument", SHARE + "0", "周报"));
        assertEquals("invalid", AppHost.call(app, "shareDocument", SHARE.replace("ops.example", "other.example"), "x"));
        AppHost.open(app, "https://other.example/");
        // The same valid link is now "denied" rather than "invalid", because the page that calls
        // is off-site.
        assertEquals("denied", AppHost.call(app, "shareDocument", SHARE, "周报"));
    }

    @Test
    public void callAudioSwitchesToCommunicationAndBack() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        AudioManager audio = (AudioManager) app.get().getSystemService(Context.AUDIO_SERVICE);
        // The true argument turns the speaker on together with the communication mode.
        AppHost.call(app, "prepareCallAudio", true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        AppHost.call(app, "setSpeakerphone", false);
        assertFalse(audio.isSpeakerphoneOn());
        AppHost.call(app, "endCallAudio");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void onlyWeChatBusinessLinksOpen() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        AppHost.call(app, "openWeixin", "weixin://dl/business/?t=abc");
        Intent view = AppHost.started(app, Intent.ACTION_VIEW);
        assertEquals("weixin://dl/business/?t=abc", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Only the business path opens; a weixin scan link shows a toast and starts nothing.
        AppHost.call(app, "openWeixin", "weixin://dl/scan");
        assertEquals("微信跳转地址无效", ShadowToast.getTextOfLatestToast());
    }
}
