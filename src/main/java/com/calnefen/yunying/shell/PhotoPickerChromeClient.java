/*
 * Extends Capacitor's BridgeWebChromeClient to send web file inputs that accept only images, open
 * a single file and do not request capture to the Android photo picker, or to a gallery
 * ACTION_PICK where that picker is unavailable. Every other chooser request goes to the inherited
 * behaviour. The constructor registers one activity-result launcher. onShowFileChooser stores the
 * WebView callback in pending and starts that launcher. The launcher's result handler takes that
 * callback, clears pending and passes it the single chosen URI or null.
 */
package com.calnefen.yunying.shell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Image-only, single-selection file inputs without capture are routed to the system
 * photo picker; everything else keeps the default behaviour.
 */
final class PhotoPickerChromeClient extends BridgeWebChromeClient {
    private final Bridge appBridge;
    private final ActivityResultLauncher<Intent> picker;
    /**
     * The one WebView callback waiting for a picker result; null when no pick is in progress.
     */
    private ValueCallback<Uri[]> pending;

    PhotoPickerChromeClient(Bridge bridge) {
        super(bridge);
        appBridge = bridge;
        picker = bridge.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // pending is cleared before the callback runs, so a later chooser request
                    // never gets an answer that was meant for this one.
                    ValueCallback<Uri[]> callback = pending;
                    pending = null;
                    // A cancelled pick or a result with no data yields null, which the callback
                    // receives as "nothing chosen".
                    Uri uri = result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                            ? result.getData().getData()
                            : null;
                    if (callback != null) {
                        callback.onReceiveValue(uri == null ? null : new Uri[] { uri });
                    }
                }
        );
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
            FileChooserParams params) {
        // No accept types at all, as with a file input that has no accept attribute, counts as not
        // image-only and uses the default chooser.
        boolean imageOnly = params.getAcceptTypes().length > 0;
        for (String accept : params.getAcceptTypes()) {
            for (String item : accept.split(",")) {
                if (!item.trim().startsWith("image/")) {
                    imageOnly = false;
                }
            }
        }
        // Capture requests and MODE_OPEN_MULTIPLE both go to the inherited chooser, because this
        // path returns at most one URI.
        if (!imageOnly || params.isCaptureEnabled()
                || params.getMode() != FileChooserParams.MODE_OPEN) {
            return super.onShowFileChooser(webView, callback, params);
        }

        // An earlier request still waiting is answered with null first, so its callback is not
        // left open when this one replaces it.
        if (pending != null) {
            pending.onReceiveValue(null);
        }
        pending = callback;
        try {
            Intent intent;
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(appBridge.getContext())) {
                PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .setDefaultTab(ActivityResultContracts.PickVisualMedia.DefaultTab.AlbumsTab.INSTANCE)
                        .build();
                intent = new ActivityResultContracts.PickVisualMedia()
                        .createIntent(appBridge.getContext(), request);
            } else {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
            }
            // Asks that read access to the returned content URI be granted.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            picker.launch(intent);
        } catch (Exception e) {
            pending = null;
            callback.onReceiveValue(null);
            Toast.makeText(
                    appBridge.getContext(),
                    "无法打开系统相册，请检查图库应用",
                    Toast.LENGTH_LONG
            ).show();
        }
        // Returning true tells the WebView that this class now owns the callback and will answer
        // it.
        return true;
    }
}
