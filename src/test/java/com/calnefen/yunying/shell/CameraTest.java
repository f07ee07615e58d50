/*
 * Tests the card-photo flow and the scan camera profile. captureNfcCard checks the page and id and
 * starts ACTION_IMAGE_CAPTURE with a FileProvider output URI. The test writes a JPEG to the file
 * behind that URI and returns a result. It then polls nfcCardPhotoResult until the stage is
 * "success" or "cancelled". The second test registers shadow cameras and reads the JSON that
 * getScanCameraProfile builds from them.
 */
package com.calnefen.yunying.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Card photos through the system camera, and the scan camera profile. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * 32 lowercase hex characters, the id form that captureNfcCard accepts, unlike "card-1".
     */
    private static final String CARD = "0123456789abcdef0123456789abcdef";

    private static ShadowActivity.IntentForResult capture(ActivityController<MainActivity> app) {
        // Drains the started-for-result queue and skips anything that is not a capture intent. It
        // fails if no capture intent was started.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app.get()).getNextStartedActivityForResult()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) return next;
        }
        throw new AssertionError("no camera started");
    }

    private static JSONObject result(ActivityController<MainActivity> app, String id) throws Exception {
        // The app returns "{}" when it has no record for the id, as the end of the first test
        // checks.
        return new JSONObject((String) AppHost.call(app, "nfcCardPhotoResult", id));
    }

    /** Writes a photo as the camera app would, returns its result and waits for the decode. */
    private static File develop(ActivityController<MainActivity> app, ShadowActivity.IntentForResult camera, String id)
            throws Exception {
        // Exactly one file must be waiting in the nfc-card-camera cache folder, so a file left
        // over from an earlier flow would fail here.
        File[] photos = new File(app.get().getCacheDir(), "nfc-card-camera").listFiles();
        assertEquals(1, photos.length);
        // A blank 64 by 40 JPEG is enough for the decode to succeed.
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg", photos[0]);
        // RESULT_OK with null data, which is how camera apps answer when EXTRA_OUTPUT was given.
        shadowOf(app.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The decode runs off the main thread. await idles the main looper every 50 ms for up to
        // 200 rounds, about 10 seconds.
        AppHost.await(() -> {
            try {
                return "success".equals(result(app, id).getString("stage"));
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        return photos[0];
    }

    @Test
    public void cardPhotoIsTakenDecodedAndReported() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A well-formed id is still "invalid" before any site page is open.
        assertEquals("invalid", AppHost.call(app, "captureNfcCard", CARD));
        AppHost.open(app, "https://ops.example/ops/nfc-write");
        assertEquals("invalid", AppHost.call(app, "captureNfcCard", "card-1"));
        assertEquals("started", AppHost.call(app, "captureNfcCard", CARD));
        ShadowActivity.IntentForResult camera = capture(app);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.calnefen.yunying.shell.fileprovider", output.getAuthority());
        // A second request while the camera is open gets "busy" and starts no second capture.
        assertEquals("busy", AppHost.call(app, "captureNfcCard", CARD));
        // The camera app writes its photo to the file behind that URI.
        File photo = develop(app, camera, CARD);
        assertFalse(result(app, CARD).getString("photo").isEmpty());
        // The app deletes the photo file once it has decoded the photo.
        assertFalse(photo.exists());
        // A later flow under the same id is decoded too.
        assertEquals("started", AppHost.call(app, "captureNfcCard", CARD));
        develop(app, capture(app), CARD);

        String second = "fedcba9876543210fedcba9876543210";
        assertEquals("started", AppHost.call(app, "captureNfcCard", second));
        shadowOf(app.get()).receiveResult(capture(app).intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", result(app, second).getString("stage"));
        // Once a flow under another id has run, CARD's earlier record is no longer returned.
        assertEquals("{}", AppHost.call(app, "nfcCardPhotoResult", CARD));
    }

    @Test
    public void scanProfileNamesTheLowestRearCamera() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        CameraManager cameras = (CameraManager) app.get().getSystemService(Context.CAMERA_SERVICE);
        // Three cameras: "0" faces front, "3" and "2" face back. They are added out of order, so
        // the expected primary "2" is the lowest rear id and not the first rear camera added.
        int[] facings = {CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK,
                CameraCharacteristics.LENS_FACING_BACK};
        String[] ids = {"0", "3", "2"};
        for (int index = 0; index < ids.length; index++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[index]);
            shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.2f});
            shadowOf(cameras).addCamera(ids[index], characteristics);
        }
        AppHost.open(app, "https://ops.example/ops/scan");
        // On the scan page but without camera permission, the profile is empty.
        assertEquals("{}", AppHost.call(app, "getScanCameraProfile"));
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject profile = new JSONObject((String) AppHost.call(app, "getScanCameraProfile"));
        assertEquals("2", profile.getString("primaryCameraId"));
        assertEquals("android-primary-rear", profile.getString("source"));
        JSONArray described = profile.getJSONArray("cameras");
        // Every camera is described, the front one included.
        assertEquals(3, described.length());
        assertTrue(described.getJSONObject(1).getBoolean("back"));
        AppHost.open(app, "https://other.example/");
        // Even with the permission granted, an off-site page gets an empty profile.
        assertEquals("{}", AppHost.call(app, "getScanCameraProfile"));
    }
}
