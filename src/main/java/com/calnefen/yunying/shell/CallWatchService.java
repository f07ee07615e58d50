/*
 * Watches for incoming call invites while a site session exists. A worker thread asks the site for
 * its pending invite every few seconds with the WebView's cookies and hands each one to
 * IncomingCallHub.present, which validates, dedupes and rings. Network failures wait for the next
 * round; without a session the service stops itself.
 */
package com.calnefen.yunying.shell;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CallWatchService extends Service {
    private static final long POLL_MILLIS = 5000;
    /**
     * The running worker; onDestroy clears it, which ends the loop after the current round.
     */
    private volatile Thread worker;

    /**
     * A start refused by the platform (for example from the background) is swallowed; the next
     * resume tries again.
     */
    static void ensure(Context context) {
        if (!IncomingCallHub.hasSession(context)) {
            return;
        }
        try {
            context.startService(new Intent(context, CallWatchService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (worker == null) {
            worker = new Thread(this::watch, "szb-call-watch");
            worker.start();
        }
        return START_STICKY;
    }

    private void watch() {
        while (worker == Thread.currentThread() && IncomingCallHub.hasSession(this)) {
            try {
                String invite = pendingInvite();
                if (!invite.isEmpty()) {
                    IncomingCallHub.present(this, invite);
                }
            } catch (Exception ignored) {
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException interrupted) {
                return;
            }
        }
        if (worker == Thread.currentThread()) {
            worker = null;
            stopSelf();
        }
    }

    /**
     * Reads {"code":0,"data":{"invite":"/desktop-call#..."}}; any other answer gives "".
     */
    private String pendingInvite() throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(IncomingCallHub.SITE + "/app-call/pending").openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        String cookies = CookieManager.getInstance().getCookie(IncomingCallHub.SITE + "/");
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1 && text.size() < 65536; ) {
                    text.write(buffer, 0, read);
                }
            }
            JSONObject response = new JSONObject(text.toString(StandardCharsets.UTF_8.name()));
            JSONObject data = response.optJSONObject("data");
            return response.optInt("code", -1) != 0 || data == null ? "" : data.optString("invite", "");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        worker = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
