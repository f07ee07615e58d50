/*
 * The incoming-call screen for the room in the szb_room extra, shown over the lock screen. It names
 * the call voice or video from the room's invite, rings the default ringtone while shown and offers
 * answer and reject. Answering opens the call page in MainActivity through an OPEN_CALL intent;
 * both answer and reject dismiss the room, remove the call notification, release the telecom
 * connection and close the screen.
 */
package com.calnefen.yunying.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IncomingCallActivity extends Activity {
    /**
     * The call screen now open, or null; answer and reject close it from any thread.
     */
    private static volatile IncomingCallActivity showing;
    private Ringtone ringtone;

    /**
     * Opens the screen only for a room whose invite is still pending.
     */
    static void open(Context context, String room) {
        if (IncomingCallHub.inviteOf(room).isEmpty()) {
            return;
        }
        Intent intent = new Intent(context, IncomingCallActivity.class)
                .putExtra(IncomingCallHub.EXTRA_ROOM, room);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * The call URL is the invite plus "&answer=1", the form MainActivity.callUrlFrom accepts.
     */
    static void answer(Context context, String room) {
        String invite = IncomingCallHub.inviteOf(room);
        if (!invite.isEmpty()) {
            Intent call = new Intent("com.calnefen.OPEN_CALL")
                    .setClass(context, MainActivity.class)
                    .putExtra("szb_call_url", invite + "&answer=1");
            call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(call);
        }
        reject(context, room);
    }

    static void reject(Context context, String room) {
        IncomingCallHub.dismiss(context, room);
        IncomingCallHub.cancelNotification(context);
        OpsCallConnectionService.releaseActive();
        IncomingCallActivity screen = showing;
        if (screen != null) {
            screen.runOnUiThread(screen::finish);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String room = getIntent().getStringExtra(IncomingCallHub.EXTRA_ROOM);
        String invite = IncomingCallHub.inviteOf(room);
        // A room that was answered, rejected or never presented has nothing to ring for.
        if (invite.isEmpty()) {
            finish();
            return;
        }
        showing = this;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText(IncomingCallHub.video(invite) ? "视频通话" : "语音通话");
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        Button answer = new Button(this);
        answer.setText("接听");
        answer.setOnClickListener(view -> answer(this, room));
        Button reject = new Button(this);
        reject.setText("拒绝");
        reject.setOnClickListener(view -> reject(this, room));
        layout.addView(title);
        layout.addView(answer);
        layout.addView(reject);
        setContentView(layout);
        ringtone = RingtoneManager.getRingtone(this,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.setAudioAttributes(IncomingCallHub.ringtoneAttributes());
            ringtone.play();
        }
    }

    @Override
    protected void onDestroy() {
        if (ringtone != null) {
            ringtone.stop();
        }
        if (showing == this) {
            showing = null;
        }
        super.onDestroy();
    }
}
