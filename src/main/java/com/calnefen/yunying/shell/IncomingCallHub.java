/*
 * Turns a desktop-call invite path into an incoming-call alert. It checks the path against a fixed
 * pattern and records the invite under its room. It then rings through Android's self-managed
 * telecom API, or opens the call activity when that fails, and always posts a high-priority call
 * notification with answer and reject buttons. The pending map and showingRoom are shared state:
 * present fills them, and dismiss clears them and stores the room in preferences so the room is
 * not presented again. It also asks for notification, full-screen and battery-optimization
 * permissions, each at most once.
 */
package com.calnefen.yunying.shell;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.webkit.CookieManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class IncomingCallHub {
    /**
     * hasSession looks for cookies stored under this origin's root path.
     */
    static final String SITE = "https://ops.example";

    static final String ACTION_ANSWER = "com.calnefen.yunying.shell.CALL_ANSWER";
    static final String ACTION_REJECT = "com.calnefen.yunying.shell.CALL_REJECT";
    static final String EXTRA_ROOM = "szb_room";

    private static final String PREFS = "szb_ops_incoming_call";
    static final int NOTIFICATION_CALL = 71;
    private static final String CHANNEL_CALL = "ops-incoming-call";

    /**
     * The pattern is anchored at both ends: group 1 is a 32-char lowercase hex room, group 2 a
     * 64-char hex token and group 3 the video flag. For example "/desktop-call#room=" plus 32 hex,
     * "&invite=" plus 64 hex and "&video=1" matches with video true, while uppercase hex or any
     * trailing text fails.
     */
    private static final Pattern INVITE = Pattern.compile(
            "^/desktop-call#room=([a-f0-9]{32})&invite=([a-f0-9]{64})&video=([01])$");

    /**
     * Holds the full invite path keyed by room id, so handlers that receive only a room can get
     * the invite back through inviteOf.
     */
    private static final ConcurrentHashMap<String, String> pending = new ConcurrentHashMap<>();
    /**
     * Holds the room now ringing, or empty; present uses it to ignore a repeated invite for the
     * same room.
     */
    static volatile String showingRoom = "";

    private IncomingCallHub() {
    }

    static boolean valid(String invite) {
        return invite != null && INVITE.matcher(invite).matches();
    }

    static String roomOf(String invite) {
        // A null invite becomes an empty string, which never matches, so callers get "" instead of
        // an exception.
        Matcher m = INVITE.matcher(invite == null ? "" : invite);
        return m.matches() ? m.group(1) : "";
    }

    static boolean video(String invite) {
        Matcher m = INVITE.matcher(invite == null ? "" : invite);
        return m.matches() && "1".equals(m.group(3));
    }

    /**
     * Returns "" for null or unknown rooms, including rooms already removed by dismiss.
     */
    static String inviteOf(String room) {
        return room == null ? "" : pending.getOrDefault(room, "");
    }

    static boolean hasSession(Context context) {
        try {
            // Only checks that some name=value cookie exists for the site root, not which cookie
            // it is.
            String cookie = CookieManager.getInstance().getCookie(SITE + "/");
            return cookie != null && cookie.contains("=");
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean dismissed(Context context, String room) {
        return prefs(context).getStringSet("dismissed", new HashSet<>()).contains(room);
    }

    static void dismiss(Context context, String room) {
        if (room == null || room.isEmpty()) {
            return;
        }
        // Works on a copy, because the set returned by getStringSet must not be changed in place.
        Set<String> set = new HashSet<>(prefs(context).getStringSet("dismissed", new HashSet<>()));
        set.remove(room);
        // Keep the stored set of dismissed rooms bounded.
        while (set.size() >= 40) {
            // Removes whatever entry the HashSet iterator yields first until 39 remain, so which
            // room leaves depends on hash order, not age; the room is added after, so it stays.
            set.remove(set.iterator().next());
        }
        set.add(room);
        prefs(context).edit().putStringSet("dismissed", set).apply();
        // Ends this room's ring state; later invites for the room are still refused through the
        // dismissed check.
        pending.remove(room);
        if (room.equals(showingRoom)) {
            showingRoom = "";
        }
    }

    /**
     * Synchronized so that two concurrent present calls cannot both pass the showingRoom check for
     * the same room.
     */
    static synchronized void present(Context context, String invite) {
        if (!valid(invite)) {
            return;
        }
        String room = roomOf(invite);
        // Repeat invites for the room already ringing, and rooms the user dismissed, are dropped
        // without any effect.
        if (room.equals(showingRoom) || dismissed(context, room)) {
            return;
        }
        pending.put(room, invite);
        showingRoom = room;
        // The activity opens only when telecom ringing returns false; the notification is posted
        // in both cases.
        if (!ringThroughTelecom(context, room, invite)) {
            IncomingCallActivity.open(context, room);
        }
        notifyIncoming(context, room, invite);
    }

    private static boolean ringThroughTelecom(Context context, String room, String invite) {
        // Self-managed phone accounts require API 26, so older devices always take the activity
        // path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        try {
            TelecomManager telecom =
                    (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecom == null) {
                return false;
            }
            PhoneAccountHandle handle = new PhoneAccountHandle(
                    new ComponentName(context, OpsCallConnectionService.class), "szb-ops");
            // Registers the account on every ring under the same handle id, so addNewIncomingCall
            // always has a self-managed account to target.
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, "示例公司")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setShortDescription("组织通话").build());
            // These extras carry the room and the video flag to the connection service.
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            extras.putString(EXTRA_ROOM, room);
            extras.putBoolean("video", video(invite));
            telecom.addNewIncomingCall(handle, extras);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static void notifyIncoming(Context context, String room, String invite) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // The channel has no sound or vibration of its own; creating it again with the same id on
        // each call is accepted by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_CALL, "来电", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("组织语音和视频来电");
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }

        Intent activity = new Intent(context, IncomingCallActivity.class)
                .putExtra(EXTRA_ROOM, room);
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The room's hash is the request code, so each room gets its own content intent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        PendingIntent open = PendingIntent.getActivity(
                context, room.hashCode(), activity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent answer = action(context, ACTION_ANSWER, room, 1);
        PendingIntent reject = action(context, ACTION_REJECT, room, 2);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_CALL)
                : new Notification.Builder(context);
        // The full-screen intent lets the platform launch the call activity directly when the
        // screen is locked or idle, where that is permitted.
        builder.setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(video(invite) ? "视频通话" : "语音通话")
                .setContentText("邀请你接听")
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(context, android.R.drawable.stat_sys_phone_call),
                        "拒绝", reject).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(context, android.R.drawable.stat_sys_phone_call),
                        "接听", answer).build());
        // Before API 26 there are no channels, so maximum priority takes the place of channel
        // importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        // Because the id is fixed, a new call replaces the previous call notification, and
        // cancelNotification removes it with the same id.
        manager.notify(NOTIFICATION_CALL, builder.build());
    }

    static void cancelNotification(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_CALL);
        }
    }

    /**
     * Makes at most one request per call, in the order notifications, full-screen intent, battery
     * optimization. Each request has a preference flag that is set before asking, so it is never
     * asked twice.
     */
    static void promptPermissions(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            if (!prefs.getBoolean("asked_notifications", false)) {
                prefs.edit().putBoolean("asked_notifications", true).apply();
                activity.requestPermissions(
                        new String[] {Manifest.permission.POST_NOTIFICATIONS}, 4401);
            }
            // On API 33 and later, while notifications are denied, this returns even after the
            // request was already made, so later prompts wait until that permission is granted.
            return;
        }
        // canUseFullScreenIntent exists only from API 34.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager manager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && !manager.canUseFullScreenIntent()
                    && !prefs.getBoolean("asked_fullscreen", false)) {
                prefs.edit().putBoolean("asked_fullscreen", true).apply();
                try {
                    activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception ignored) {
                }
                // Returning here leaves the battery prompt for a later call.
                return;
            }
        }
        // Runs on every API level once the earlier checks pass.
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (power != null && !power.isIgnoringBatteryOptimizations(activity.getPackageName())
                && !prefs.getBoolean("asked_battery", false)) {
            prefs.edit().putBoolean("asked_battery", true).apply();
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The request code is the room hash plus an offset (1 for answer, 2 for reject), so within one
     * room the two buttons and the content intent (offset 0) never share a code.
     */
    private static PendingIntent action(Context context, String action, String room, int offset) {
        Intent intent = new Intent(context, IncomingCallReceiver.class)
                .setAction(action).putExtra(EXTRA_ROOM, room);
        return PendingIntent.getBroadcast(
                context, room.hashCode() + offset, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Describes ring audio as notification-ringtone sonification.
     */
    static AudioAttributes ringtoneAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }
}
