/*
 * Builds a JSON description of the device's cameras and picks a primary scanning camera, returning
 * "{}" when camera permission is missing or any step throws. Each camera's facing, near-infrared
 * flag, sensor size and focal lengths are recorded, and a default primary is chosen among rear,
 * non-infrared cameras. A bundled overrides asset can then replace that choice for one exact
 * device build, and source records which rule decided.
 */
package com.calnefen.yunying.shell;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.SizeF;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanCameraProfile {

    /**
     * primaryCameraId and primaryCameraIndex are omitted when no camera qualifies, for example on
     * a device with only front cameras.
     */
    static String read(Context context) {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return "{}";
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            JSONArray cameras = new JSONArray();
            String primaryId = null;
            // primaryIndex is the position in getCameraIdList, the same value stored as each
            // camera's index field.
            int primaryIndex = -1;
            String[] ids = manager.getCameraIdList();
            for (int index = 0; index < ids.length; index++) {
                String id = ids[index];
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                boolean back = facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
                Integer arrangement = characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
                // Near-infrared sensors are excluded from the primary choice even when
                // rear-facing.
                boolean infrared = arrangement != null && arrangement == CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR;
                JSONObject camera = new JSONObject()
                        .put("id", id)
                        .put("index", index)
                        .put("back", back)
                        .put("infrared", infrared);
                SizeF sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                // Sensor size is added only when reported; focalLengthsMm is present for every
                // camera, possibly empty.
                if (sensor != null) camera.put("sensorWidthMm", sensor.getWidth())
                        .put("sensorHeightMm", sensor.getHeight());
                float[] focals = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                JSONArray focalLengths = new JSONArray();
                if (focals != null) for (float focal : focals) focalLengths.put(focal);
                camera.put("focalLengthsMm", focalLengths);
                cameras.put(camera);
                // Default primary camera: the rear, non-infrared camera with the lowest numeric id.
                if (back && !infrared && id.matches("[0-9]+") &&
                        (primaryId == null ||
                                new BigInteger(id).compareTo(new BigInteger(primaryId)) < 0)) {
                    // Ids compare as numbers, so rear ids "10" and "2" give primary "2";
                    // non-numeric ids never become the default.
                    primaryId = id;
                    primaryIndex = index;
                }
            }
            // source keeps this value unless an override matches, even when no default camera was
            // found.
            String source = "android-primary-rear";
            // A missing overrides asset makes open throw into the outer catch, so the whole result
            // becomes "{}".
            try (InputStream asset = context.getAssets().open("scan-camera-overrides.json")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int read; (read = asset.read(chunk)) != -1; ) buffer.write(chunk, 0, read);
                JSONArray overrides = new JSONArray(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                for (int index = 0; index < overrides.length(); index++) {
                    JSONObject override = overrides.getJSONObject(index);
                    // An override applies only when manufacturer, model and full fingerprint all
                    // equal the running build and evidence is non-blank; absent fields read as
                    // empty strings.
                    if (!Build.MANUFACTURER.equals(override.optString("manufacturer")) ||
                            !Build.MODEL.equals(override.optString("model")) ||
                            !Build.FINGERPRINT.equals(override.optString("fingerprint")) ||
                            override.optString("evidence").trim().isEmpty()) continue;
                    // A later matching override replaces an earlier one, and an id naming no rear,
                    // non-infrared camera leaves the choice unchanged.
                    for (int candidate = 0; candidate < cameras.length(); candidate++) {
                        JSONObject camera = cameras.getJSONObject(candidate);
                        // Overrides may only select a rear, non-infrared camera.
                        if (camera.getBoolean("back") && !camera.getBoolean("infrared") &&
                                camera.getString("id")
                                        .equals(override.optString("primaryCameraId"))) {
                            primaryId = camera.getString("id");
                            primaryIndex = camera.getInt("index");
                            source = "verified-device-override";
                        }
                    }
                }
            }
            JSONObject result = new JSONObject()
                    .put("schema", 1)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("fingerprint", Build.FINGERPRINT)
                    .put("cameras", cameras)
                    .put("source", source);
            if (primaryId != null) {
                result.put("primaryCameraId", primaryId)
                        .put("primaryCameraIndex", primaryIndex);
            }
            return result.toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }
}
