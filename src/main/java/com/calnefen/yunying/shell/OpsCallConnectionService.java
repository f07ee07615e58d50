/*
 * Self-managed telecom service that turns an incoming call request into a ringing Connection and
 * opens the incoming-call screen for the room in the "szb_room" extra. It labels the call voice or
 * video from that room's invite. Answer and reject are forwarded to IncomingCallActivity,
 * disconnect or abort tears down that call's own connection, and releaseActive the tracked one.
 */
package com.calnefen.yunying.shell;

import android.net.Uri;
import android.os.Build;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

public class OpsCallConnectionService extends ConnectionService {
    /**
     * Volatile so other threads see the latest value; only one connection is tracked, and each new
     * incoming call overwrites it.
     */
    static volatile Connection active;

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account,
                                                 ConnectionRequest request) {
        // Below Android O, self-managed connections are unavailable, so the request is failed with
        // an error cause.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Connection.createFailedConnection(
                new DisconnectCause(DisconnectCause.ERROR));
        }
        // Missing extras give an empty room, which is still passed to the invite lookup and the
        // screen.
        String room = request.getExtras() == null
            ? "" : request.getExtras().getString(IncomingCallHub.EXTRA_ROOM, "");
        boolean video = IncomingCallHub.video(IncomingCallHub.inviteOf(room));
        Connection connection = new Connection() {
            @Override
            public void onAnswer() {
                IncomingCallActivity.answer(getApplicationContext(), room);
            }

            @Override
            public void onReject() {
                IncomingCallActivity.reject(getApplicationContext(), room);
            }

            @Override
            public void onDisconnect() {
                release(this);
            }

            @Override
            public void onAbort() {
                release(this);
            }
        };
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        connection.setAudioModeIsVoip(true);
        connection.setAddress(Uri.fromParts("sip", "opscall", null),
            TelecomManager.PRESENTATION_ALLOWED);
        connection.setCallerDisplayName(video ? "视频通话" : "语音通话",
            TelecomManager.PRESENTATION_ALLOWED);
        connection.setRinging();
        active = connection;
        IncomingCallActivity.open(this, room);
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle account,
                                                 ConnectionRequest request) {
        // If telecom refused the call, the incoming-call screen still opens as long as a room is
        // known.
        String room = request.getExtras() == null
            ? "" : request.getExtras().getString(IncomingCallHub.EXTRA_ROOM, "");
        if (!room.isEmpty()) {
            IncomingCallActivity.open(this, room);
        }
    }

    static void releaseActive() {
        release(active);
    }

    private static void release(Connection connection) {
        // The field is cleared only while it still tracks this connection, so ending an older call
        // leaves a newer one tracked, and a second releaseActive finds null and does nothing;
        // failures from setDisconnected or destroy are swallowed so callers never see them.
        if (connection == active) active = null;
        if (connection != null) {
            try {
                connection.setDisconnected(
                    new DisconnectCause(DisconnectCause.LOCAL));
                connection.destroy();
            } catch (Exception ignored) {
            }
        }
    }
}
