package jp.velberia.kmsplus.appLock;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes the intruder photo with the front camera through android.hardware.Camera (below API 21),
 * previewing into a one-pixel CameraPreviewLower, and saves the JPEG to cacheDir/invader.jpg.
 */
@SuppressWarnings("deprecation")
public class LegacyCamera {
    private static final String TAG = "LegacyCamera";
    private final File file;
    private Camera camera;

    public LegacyCamera(final Activity activity) {
        file = new File(activity.getCacheDir(), "invader.jpg");
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(i);
                    break;
                }
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "camera not opened: " + e);
        }
        if (camera == null) {
            return;
        }
        final Camera opened = camera;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.addContentView(new CameraPreviewLower(activity, opened), new ViewGroup.LayoutParams(1, 1));
            }
        });
    }

    public void setRotation(float rotation) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation((int) rotation);
        camera.setParameters(parameters);
    }

    public void takePicture() {
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (Exception e) {
                    Log.d(TAG, "photo not saved: " + e);
                }
            }
        });
    }

    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
