/*
 * Checks that a call invite queued on the test site rings both as a telecom incoming call and as a
 * call notification, and that answering or rejecting it ends the ring. The ring helper does the
 * shared setup: it launches the app, signs in, queues the invite, resumes the app so it starts the
 * watch service, runs that service by hand and waits for the notification. One test answers
 * through the app's connection service and expects the call page to load and the invite not to
 * ring again. The other rejects from the notification and expects the room to be marked dismissed.
 * The service controller is kept per test so it can be destroyed afterwards.
 */
package com.calnefen.yunying.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telecom.TelecomManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelecomManager;

/** Invites from the site ring through telecom and the notification; answer opens the call page. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    @Rule
    public final AppHost.Site site = new AppHost.Site();
    /**
     * Set only by ring, so it stays null in a test that never rang; stopWatching checks for that
     * before destroying the service.
     */
    private ServiceController<CallWatchService> watch;

    @After
    public void stopWatching() {
        if (watch != null) watch.destroy();
    }

    /** Resumes the app with an invite queued; the host runs the service that it starts. */
    private ActivityController<MainActivity> ring(String invite) throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        site.get().queueInvite(AppHost.signIn(), invite);
        // The invite is queued after the launch, so this pause and resume is what lets the app
        // notice it and start the watch service that the next line expects.
        app.pause().resume();
        Intent service = shadowOf(app.get().getApplication()).getNextStartedService();
        assertEquals(CallWatchService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services and does not run them, so the service is built
        // from the captured intent, created and given a start command with flags 0 and start id 1.
        watch = ServiceController.of(new CallWatchService(), service).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the helper polls until it exists; every
        // test can then read it at once.
        AppHost.await(() -> shadowOf(notifications).getNotification(IncomingCallHub.NOTIFICATION_CALL) != null);
        return app;
    }

    private static Notification notification(ActivityController<MainActivity> app) {
        NotificationManager notifications = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(IncomingCallHub.NOTIFICATION_CALL);
    }

    @Test
    public void answeringFromTelecomOpensTheCallPage() throws Exception {
        String room = "0123456789abcdef0123456789abcd01";
        // Builds an invite path with the 32-character room, a 64-character invite made of 32
        // repeats of "cd", and video=1, which the title check below expects to produce the
        // video-call notification.
        String invite = "/desktop-call#room=" + room + "&invite=" + "cd".repeat(32) + "&video=1";
        ActivityController<MainActivity> app = ring(invite);
        assertEquals("视频通话", notification(app).extras.getString(Notification.EXTRA_TITLE));
        ShadowTelecomManager telecom = shadowOf((TelecomManager) app.get().getSystemService(Context.TELECOM_SERVICE));
        ShadowTelecomManager.IncomingCallRecord call = telecom.getLastIncomingCall();
        assertEquals(room, call.extras.getString(IncomingCallHub.EXTRA_ROOM));
        // The shadow telecom needs a connection service before allowIncomingCall can create the
        // connection, so onAnswer runs the app's own answer handling.
        telecom.setConnectionService(Robolectric.setupService(OpsCallConnectionService.class));
        telecom.allowIncomingCall(call).onAnswer();

        // Answering starts an OPEN_CALL intent; the test takes it from the started activities and
        // hands it back as a new intent, as the system would.
        app.newIntent(AppHost.started(app, "com.calnefen.OPEN_CALL"));
        // The loaded page is the site origin plus the unchanged invite path with answer=1
        // appended, and the answer also cancels the notification.
        assertEquals("https://ops.example" + invite + "&answer=1", shadowOf(AppHost.webView(app)).getLastLoadedUrl());
        assertNull(notification(app));
        // The same invite does not ring again once answered.
        IncomingCallHub.present(app.get(), invite);
        assertNull(notification(app));
    }

    @Test
    public void rejectingFromTheNotificationDismissesTheRoom() throws Exception {
        String room = "0123456789abcdef0123456789abcd02";
        // video=0 makes this a voice invite, unlike the first test.
        String invite = "/desktop-call#room=" + room + "&invite=" + "ef".repeat(32) + "&video=0";
        ActivityController<MainActivity> app = ring(invite);
        // The first resume asked for notifications; once they are allowed, the next asks for
        // full-screen call screens.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);
        // After the grant, another pause and resume makes the app move on to the full-screen
        // intent settings page, which the next line asserts was started.
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.pause().resume();
        AppHost.started(app, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
        Notification.Action reject = notification(app).actions[0];
        assertEquals("拒绝", reject.title.toString());
        // Robolectric does not fire pending intents, so the broadcast saved in the reject action
        // is delivered straight to the receiver.
        Intent broadcast = shadowOf(reject.actionIntent).getSavedIntent();
        new IncomingCallReceiver().onReceive(app.get(), broadcast);
        assertNull(notification(app));
        assertTrue(IncomingCallHub.dismissed(app.get(), room));
        // inviteOf gives an empty string for the room once it is dismissed, so the stored invite
        // is dropped as well.
        assertEquals("", IncomingCallHub.inviteOf(room));
        // The call screen for a dismissed room closes at once.
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                new Intent().putExtra(IncomingCallHub.EXTRA_ROOM, room)).create().get();
        // The activity finishes during create, so only the finishing flag can be checked.
        assertTrue(screen.isFinishing());
    }
}
