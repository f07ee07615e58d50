/*
 * Writes a single NDEF URI record to a tag in reader mode and reads it back to confirm the write.
 * arm stores the target, previous URL, expected card UID and overwrite flag, enables reader mode
 * once, keeps the screen on and starts a 15-second waiting reminder. Each tag callback runs write,
 * and the busy flag drops any tag that arrives while one is being handled; stop clears the state
 * and turns reader mode off. The task URL and card UID are persisted, so re-arming the same URL
 * only accepts the same physical card. Every step is reported to the Listener as JSON with stage,
 * uid, message and url.
 */
package com.calnefen.yunying.shell;

import android.app.Activity;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Writes one NDEF URL at a time, emitting simple UI state events. */
final class NfcBatchWriter {
  /**
   * Events from write are raised inside the reader-mode callback, so they may arrive off the main
   * thread.
   */
  interface Listener {
    void event(JSONObject event);
  }

  private final Activity activity;
  private final Listener listener;
  private final NfcAdapter adapter;
  private final SharedPreferences progress;
  /**
   * Claimed with compareAndSet in write; arm refuses to re-arm while it is set.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  private final Handler handler = new Handler(Looper.getMainLooper());
  private volatile long lastSeen;
  /**
   * Reposts itself every 15 s while a target exists and stops once target is null. It emits
   * "waiting" only when no tag has been handled for at least 15 s.
   */
  private final Runnable waiting = new Runnable() {
    @Override
    public void run() {
      if (target == null) return;
      if (!busy.get() && SystemClock.elapsedRealtime() - lastSeen >= 15000L) {
        emit("waiting", "", "尚未检测到卡，请先移开，再贴近手机 NFC 感应区并保持屏幕亮起。");
      }
      handler.postDelayed(this, 15000L);
    }
  };
  private boolean enabled;
  private volatile String target;
  /**
   * The UID the task is bound to; null means any card is accepted.
   */
  private volatile String formatUid;
  private volatile String previousTarget;
  private volatile boolean overwrite;

  NfcBatchWriter(Activity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
    this.adapter = NfcAdapter.getDefaultAdapter(activity);
    this.progress = activity.getSharedPreferences("nfc-write-progress", Activity.MODE_PRIVATE);
  }

  String status() {
    if (adapter == null) return "unsupported";
    return adapter.isEnabled() ? "ready" : "disabled";
  }

  void arm(String url) {
    arm(url, "", "");
  }

  void arm(String url, String previousUrl, String cardUid) {
    arm(url, previousUrl, cardUid, false);
  }

  void arm(String url, String previousUrl, String cardUid, boolean overwriteExisting) {
    if (!"ready".equals(status())) {
      emit("error", "", "请先在手机设置中开启 NFC");
      return;
    }
    if (busy.get()) {
      emit("error", "", "上一张卡仍在处理，请稍后继续");
      return;
    }
    // A different URL discards stored progress. For example, if url A is stored with uid X, arm(B)
    // clears it, so no UID is enforced unless cardUid is passed.
    if (!url.equals(progress.getString("url", ""))) {
      progress.edit().clear().commit();
    }
    formatUid = progress.getString("uid", null);
    if (!cardUid.isEmpty()) {
      if (formatUid != null && !cardUid.equals(formatUid)) {
        emit("error", "", "卡片校验状态不一致，请重新核对任务");
        return;
      }
      formatUid = cardUid;
    }
    previousTarget = previousUrl;
    overwrite = overwriteExisting;
    target = url;
    try {
      // Reader mode is enabled only once; re-arming just replaces the volatile fields that write
      // reads.
      if (!enabled) {
        Bundle options = new Bundle();
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
        adapter.enableReaderMode(activity, this::write,
            NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, options);
        enabled = true;
      }
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      lastSeen = SystemClock.elapsedRealtime();
      // Removing first keeps a single reminder chain running.
      handler.removeCallbacks(waiting);
      handler.postDelayed(waiting, 15000L);
      emit("ready", "", "NFC 已启动，请将卡片移开后重新贴近手机 NFC 感应区。");
    } catch (Exception ignored) {
      stop();
      // The URL is passed explicitly because stop has just cleared target.
      emit("fatal", "", "无法启动 NFC 读写，请开启 NFC 并保持 App 在前台。", url);
    }
  }

  void stop() {
    String current = target;
    target = null;
    handler.removeCallbacks(waiting);
    formatUid = null;
    previousTarget = null;
    if (adapter != null && enabled) adapter.disableReaderMode(activity);
    enabled = false;
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // "paused" is sent only if a task was armed, using the URL captured before clearing.
    if (current != null) emit("paused", "", "读写已暂停，请点击继续并重新贴卡。", current);
  }

  private void write(Tag tag) {
    // Volatile fields are read once so a concurrent arm or stop cannot change them partway through
    // a write.
    String url = target;
    String previous = previousTarget;
    boolean replace = overwrite;
    if (url == null || !busy.compareAndSet(false, true)) return;
    StringBuilder hex = new StringBuilder();
    // UID is upper-case hex, two characters per byte; a 4-byte id {0x04,0xA1,0x2B,0xFF} gives
    // "04A12BFF", which has the 8 characters needed below.
    for (byte b : tag.getId()) hex.append(String.format(Locale.ROOT, "%02X", b & 0xff));
    String uid = hex.toString();
    lastSeen = SystemClock.elapsedRealtime();
    emit("detected", uid, "已检测到卡片，正在读取可写状态…", url);
    Ndef ndef = null;
    try {
      if (formatUid != null && !formatUid.equals(uid)) {
        throw new Exception("请贴上当前任务对应的同一张实体卡");
      }
      if (uid.length() < 8) throw new Exception("无法读取有效卡号");
      NdefMessage message = new NdefMessage(new NdefRecord[] { NdefRecord.createUri(url) });
      ndef = Ndef.get(tag);
      if (ndef == null) {
        // Without Ndef the old content cannot be compared, so a rewrite of a known previous URL is
        // refused unless overwrite is set.
        if (!replace && previous != null && !previous.isEmpty()) {
          throw new Exception("改写须使用含原链接的同一张实体卡");
        }
        NdefFormatable formatable = NdefFormatable.get(tag);
        if (formatable == null) throw new Exception("这张卡不支持 NDEF 网址写入");
        // Binding and persisting the UID happens before formatting, and it aborts if the task
        // changed since the snapshot.
        bindCard(url, uid);
        try {
          formatable.connect();
          formatable.format(message);
        } finally {
          formatable.close();
        }
        formatUid = uid;
        // The format path does not read back. target stays set, so the next tap of the bound card
        // takes the Ndef path and verifies.
        emit("verify", uid, "已格式化并写入，请移开后再次贴上同一张卡以校验", url);
        return;
      }
      ndef.connect();
      NdefMessage existing = ndef.getNdefMessage();
      // Content is compared as serialized bytes; identical content skips the write and goes
      // straight to read-back.
      boolean same = existing != null
          && Arrays.equals(existing.toByteArray(), message.toByteArray());
      boolean fullPrevious = false;
      // fullPrevious is true only on the bound card whose content is exactly the previous URL
      // record.
      if (previous != null && !previous.isEmpty() && formatUid != null && formatUid.equals(uid)
          && existing != null) {
        fullPrevious = Arrays.equals(existing.toByteArray(),
            new NdefMessage(new NdefRecord[] { NdefRecord.createUri(previous) }).toByteArray());
      }
      if (!replace && !same && previous != null && !previous.isEmpty() && !fullPrevious) {
        throw new Exception("卡内内容与原写入记录不一致，已停止改写");
      }
      if (!same) {
        // Blank means null, no records, or a single TNF_EMPTY record.
        boolean hasContent = existing != null && existing.getRecords().length > 0
            && !(existing.getRecords().length == 1
                && existing.getRecords()[0].getTnf() == NdefRecord.TNF_EMPTY);
        if (!NfcWriteTarget.canReplace(same, hasContent, replace, fullPrevious)) {
          throw new Exception("当前版本只允许空白卡，请更新 App 后使用覆写功能");
        }
        if (!ndef.isWritable()) throw new Exception("这张卡是只读卡");
        if (ndef.getMaxSize() < message.toByteArray().length) throw new Exception("卡片容量不足");
        bindCard(url, uid);
        emit("writing", uid, replace
            ? "正在写入并覆盖卡内原内容，请勿移动…" : "正在写入，请勿移动…", url);
        ndef.writeNdefMessage(message);
      }
      // Read-back runs both after a write and when the content was already identical.
      NdefMessage verified = ndef.getNdefMessage();
      if (verified == null || !Arrays.equals(verified.toByteArray(), message.toByteArray())) {
        throw new Exception("读回校验失败，请保持卡片贴稳并重试");
      }
      // Clearing target stops the reminder and ignores further taps until re-armed; persisted
      // progress is kept.
      target = null;
      handler.removeCallbacks(waiting);
      formatUid = null;
      emit("success", uid, "写入并校验成功，请移开这张卡", url);
    } catch (Exception e) {
      emit("error", uid, e instanceof TagLostException ? "卡片已移开，请重新贴稳后重试" :
          e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage()
              : "读写失败，请移开卡片后重新贴稳重试", url);
    } finally {
      if (ndef != null) {
        try {
          ndef.close();
        } catch (Exception ignored) {
        }
      }
      // Runs on every path after the claim, including the early return after formatting.
      busy.set(false);
    }
  }

  private void bindCard(String url, String uid) throws Exception {
    // A stop, or a re-arm with another URL, between snapshot and binding aborts before the card is
    // touched.
    if (!url.equals(target)) throw new Exception("任务已暂停，请点击继续后重新贴卡");
    formatUid = uid;
    // commit is synchronous and returns false on failure, which aborts the write.
    if (!progress.edit().putString("url", url).putString("uid", uid).commit()) {
      throw new Exception("无法保存卡片进度，已停止写入");
    }
  }

  private void emit(String stage, String uid, String message) {
    // Uses the current target, which is null after stop or success.
    emit(stage, uid, message, target);
  }

  private void emit(String stage, String uid, String message, String url) {
    // JSON errors and exceptions thrown by the listener are both swallowed here.
    try {
      JSONObject event = new JSONObject();
      event.put("stage", stage);
      event.put("uid", uid);
      event.put("message", message);
      event.put("url", url);
      listener.event(event);
    } catch (Exception ignored) {
    }
  }
}
