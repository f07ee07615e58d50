/*
 * Runs a card photo flow: it gets camera permission, has the system camera write a photo to a
 * cache file, then on one worker thread decodes, downsamples, rotates and JPEG-encodes it into
 * Base64. The flow state (id, phase, path, cameraId, photo, sn, message) lives in
 * SharedPreferences, so it survives process death, and the constructor resumes or fails an
 * interrupted flow. Phases move from permission to camera to recognizing and end as success, error
 * or cancelled through finish, which only acts on an in-progress phase. Callers poll result(id),
 * and onForeground/onBackground drive a check for a missing camera result.
 */
package com.calnefen.yunying.shell;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NfcCardCamera {
    private final MainActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    private final ActivityResultLauncher<String> permission;
    private final ActivityResultLauncher<Intent> camera;
    /**
     * True between onForeground and onBackground; the delayed missing-result check reports a
     * failure only while this holds.
     */
    private boolean foreground;
    /**
     * Set by close; finish and the worker's final write check it, so nothing is recorded after
     * disposal. Volatile because close runs on the main thread and the worker reads it.
     */
    private volatile boolean disposed;
    /**
     * Guards against starting two decodes for the same flow in this process; it starts empty after
     * a restart, so the constructor can resume a recognizing flow, and start clears it for a new
     * flow, which may reuse an earlier id.
     */
    private String recognizing = "";

    NfcCardCamera(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("nfc-card-camera", Context.MODE_PRIVATE);
        // The id comes from prefs rather than a field because the callback can arrive in a
        // recreated process; a phase other than permission means the flow already ended.
        permission = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            String id = prefs.getString("id", "");
            if (!"permission".equals(prefs.getString("phase", ""))) {
                return;
            }
            if (granted) {
                launch(id);
            } else {
                finish(id, "error", "", "未授予相机权限，请允许相机权限或手动填写 SN。");
            }
        });
        // Removing cameraId first tells available() and the onForeground check that the camera has
        // returned, whatever the outcome.
        camera = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            String id = prefs.getString("cameraId", "");
            prefs.edit().remove("cameraId").commit();
            if (!id.equals(prefs.getString("id", ""))
                || !"camera".equals(prefs.getString("phase", ""))) {
                return;
            }
            if (result.getResultCode() == Activity.RESULT_OK) {
                // Recording recognizing before decoding lets the constructor restart the decode if
                // the process dies mid-way.
                prefs.edit().putString("phase", "recognizing").commit();
                recognize(id);
            } else {
                finish(id, "cancelled", "", "已取消拍照，可重拍或手动填写 SN。");
            }
        });
        // Resume or fail a flow that was interrupted when the process died.
        String phase = prefs.getString("phase", "");
        // Only recognizing can be resumed, because the photo path is still in prefs; a flow left
        // in permission is ended as an error instead of re-requested.
        if ("recognizing".equals(phase)) {
            recognize(prefs.getString("id", ""));
        } else if ("permission".equals(phase)) {
            finish(prefs.getString("id", ""), "error", "", "拍照权限请求已中断，请重试或手动填写 SN。");
        }
    }

    /**
     * Begins a new flow for id unless one is pending or in progress; the caller should then poll
     * result(id).
     */
    void start(String id) {
        if (!available()) {
            return;
        }
        String phase = prefs.getString("phase", "");
        if (phase.equals("camera") || phase.equals("permission") || phase.equals("recognizing")) {
            return;
        }
        // Deletes the previous flow's photo file before clear() wipes its keys, including the old
        // photo and message.
        cleanup();
        SharedPreferences.Editor next = prefs.edit().clear()
            .putString("id", id).putString("phase", "permission");
        // If the commit fails nothing was written, so the method returns with no flow started.
        if (!next.commit()) {
            return;
        }
        recognizing = "";
        try {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
                launch(id);
            } else {
                permission.launch(Manifest.permission.CAMERA);
            }
        } catch (Exception ignored) {
            // Any exception ends the flow as an error through finish, which accepts it because
            // phase is permission.
            finish(id, "error", "", "无法打开相机，请重试或手动填写 SN。");
        }
    }

    /**
     * Creates an empty temp JPEG in the cache subfolder and lets the camera app write to it
     * through a FileProvider URI.
     */
    private void launch(String id) {
        try {
            File dir = new File(activity.getCacheDir(), "nfc-card-camera");
            if (!dir.exists() && !dir.mkdirs()) {
                throw new Exception();
            }
            File photo = File.createTempFile("card-", ".jpg", dir);
            Uri uri = FileProvider.getUriForFile(
                activity, activity.getPackageName() + ".fileprovider", photo);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // ClipData plus the grant flags pass write and read permission on the URI to the
            // receiving camera app.
            capture.setClipData(ClipData.newRawUri("card", uri));
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // State must be committed before launching, because the camera callback checks
            // cameraId, id and phase from prefs.
            if (!prefs.edit().putString("path", photo.getAbsolutePath())
                .putString("phase", "camera").putString("cameraId", id).commit()) {
                throw new Exception();
            }
            camera.launch(capture);
        } catch (Exception ignored) {
            // Clearing cameraId makes available() true again after a failed launch.
            prefs.edit().remove("cameraId").commit();
            finish(id, "error", "", "无法启动相机，请检查相机权限或手动填写 SN。");
        }
    }

    /**
     * False while a camera result is pending, the permission dialog is up, or a photo is being
     * decoded.
     */
    boolean available() {
        return prefs.getString("cameraId", "").isEmpty()
            && !"permission".equals(prefs.getString("phase", ""))
            && !"recognizing".equals(prefs.getString("phase", ""));
    }

    void onForeground() {
        foreground = true;
        String id = prefs.getString("cameraId", "");
        if (id.isEmpty()) {
            return;
        }
        // If the camera result never arrives after returning to the foreground, report a failure.
        handler.postDelayed(() -> {
            if (foreground && id.equals(prefs.getString("cameraId", ""))) {
                prefs.edit().remove("cameraId").commit();
                finish(id, "error", "", "相机未返回有效照片，请重新拍照或手动填写 SN。");
            }
        }, 2500);
    }

    void onBackground() {
        foreground = false;
    }

    /**
     * Returns "{}" for any other id. Stage is the raw phase, so it reads permission, camera or
     * recognizing while running and success, error or cancelled when done.
     */
    String result(String id) {
        if (!id.equals(prefs.getString("id", ""))) {
            return "{}";
        }
        try {
            return new JSONObject()
                .put("id", id)
                .put("stage", prefs.getString("phase", ""))
                .put("photo", prefs.getString("photo", ""))
                .put("sn", prefs.getString("sn", ""))
                .put("message", prefs.getString("message", ""))
                .toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    /**
     * A flow that has already finished is left as is, because finish ignores phases that are not
     * in progress.
     */
    void cancel(String id) {
        if (id.equals(prefs.getString("id", ""))) {
            finish(id, "cancelled", "", "已取消识别，可重拍或手动填写 SN。");
        }
    }

    private void recognize(String id) {
        if (id.isEmpty() || id.equals(recognizing)) {
            return;
        }
        recognizing = id;
        // The 20 s timeout is not removed on success; it then has no effect, because finish no
        // longer sees the recognizing phase.
        handler.postDelayed(() -> {
            finish(id, "error", "", "照片处理超时，请重拍或手动填写 SN。");
        }, 20000);
        String path = prefs.getString("path", "");
        worker.execute(() -> {
            Bitmap decoded = null;
            Bitmap scaled = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    throw new Exception();
                }
                // Downsample until the longer side is at most 1800 px.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1800) {
                    options.inSampleSize *= 2;
                }
                decoded = BitmapFactory.decodeFile(path, options);
                if (decoded == null) {
                    throw new Exception();
                }
                int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                // Only the three rotation tags are handled; every other orientation value is
                // decoded unrotated.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }
                // With no rotation the same Bitmap is reused, which is why the finally block
                // checks scaled != decoded to avoid recycling it twice.
                scaled = matrix.isIdentity() ? decoded : Bitmap.createBitmap(
                    decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Encodes at JPEG quality 80 and rejects output over 2 MiB (2,097,152 bytes) as an
                // unreadable photo.
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                    || stream.size() > 2 * 1024 * 1024) {
                    throw new Exception();
                }
                // Shares finish's monitor, so checking the phase, storing the photo and finishing
                // cannot interleave with a timeout or cancel on the main thread.
                synchronized (NfcCardCamera.this) {
                    if (disposed || !id.equals(prefs.getString("id", ""))
                        || !"recognizing".equals(prefs.getString("phase", ""))) {
                        return;
                    }
                    prefs.edit().putString("photo",
                        Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)).commit();
                    finish(id, "success", "", "照片已准备好，等待 GLM 识别。");
                }
            } catch (Exception | OutOfMemoryError ignored) {
                finish(id, "error", "", "无法读取照片，请关闭超清模式后重拍或手动填写 SN。");
            } finally {
                if (scaled != null && scaled != decoded) {
                    scaled.recycle();
                }
                if (decoded != null) {
                    decoded.recycle();
                }
            }
        });
    }

    /**
     * Moves the flow to a final stage only for the current id and only from permission, camera or
     * recognizing; later calls for the same flow do nothing. Callers here pass an empty sn.
     */
    private synchronized void finish(String id, String stage, String sn, String message) {
        if (disposed || !id.equals(prefs.getString("id", ""))) {
            return;
        }
        String phase = prefs.getString("phase", "");
        if (!phase.equals("permission") && !phase.equals("camera") && !phase.equals("recognizing")) {
            return;
        }
        prefs.edit()
            .putString("phase", stage)
            .putString("sn", sn)
            .putString("message", message)
            .commit();
        // Deletes the photo file once the flow ends; the Base64 photo stays in prefs for result().
        cleanup();
    }

    private void cleanup() {
        String path = prefs.getString("path", "");
        if (!path.isEmpty()) {
            File file = new File(path);
            // Only delete files inside our own cache directory.
            if (file.getParentFile() != null
                && file.getParentFile().equals(new File(activity.getCacheDir(), "nfc-card-camera"))) {
                file.delete();
            }
        }
        prefs.edit().remove("path").commit();
    }

    void close() {
        // Pending timeouts are dropped and the worker is interrupted, but prefs are untouched, so
        // a recognizing flow resumes when a new instance is constructed.
        disposed = true;
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

}
