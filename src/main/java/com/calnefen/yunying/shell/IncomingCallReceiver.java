/*
 * Receives the answer and reject buttons of the call notification for the room in its extra.
 */
package com.calnefen.yunying.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IncomingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String room = intent.getStringExtra(IncomingCallHub.EXTRA_ROOM);
        if (IncomingCallHub.ACTION_ANSWER.equals(intent.getAction())) {
            IncomingCallActivity.answer(context, room);
        } else if (IncomingCallHub.ACTION_REJECT.equals(intent.getAction())) {
            IncomingCallActivity.reject(context, room);
        }
    }
}
