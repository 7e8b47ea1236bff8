package jp.velberia.kmsplus.appLock;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Takes the intruder photo with the front camera (camera2, API 21 and later) and saves the JPEG
 * to cacheDir/invader.jpg.
 */
public class CameraHelper {
    private static final String TAG = "CameraHelper";
    private final File file;
    private HandlerThread thread;
    private Handler handler;
    private ImageReader reader;
    private CameraDevice camera;

    /**
     * Opens the front camera; without one (or without the CAMERA permission) takePicture does
     * nothing.
     */
    public CameraHelper(Activity activity) {
        file = new File(activity.getCacheDir(), "invader.jpg");
        try {
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    thread = new HandlerThread(TAG);
                    thread.start();
                    handler = new Handler(thread.getLooper());
                    reader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 1);
                    reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                        @Override
                        public void onImageAvailable(ImageReader imageReader) {
                            save(imageReader);
                        }
                    }, handler);
                    manager.openCamera(id, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice device) {
                            camera = device;
                        }

                        @Override
                        public void onDisconnected(CameraDevice device) {
                            device.close();
                        }

                        @Override
                        public void onError(CameraDevice device, int error) {
                            device.close();
                        }
                    }, handler);
                    return;
                }
            }
            Log.d(TAG, "no front camera");
        } catch (CameraAccessException | RuntimeException e) {
            Log.d(TAG, "camera not opened: " + e);
        }
    }

    public void takePicture(View view) {
        final CameraDevice device = camera;
        if (device == null) {
            return;
        }
        try {
            final CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(reader.getSurface());
            device.createCaptureSession(Collections.singletonList(reader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            try {
                                session.capture(request.build(), null, handler);
                            } catch (CameraAccessException | RuntimeException e) {
                                Log.d(TAG, "capture failed: " + e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.d(TAG, "capture session failed");
                        }
                    }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            Log.d(TAG, "capture failed: " + e);
        }
    }

    private void save(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            out.write(bytes);
        } catch (Exception e) {
            Log.d(TAG, "photo not saved: " + e);
        } finally {
            image.close();
        }
    }

    public void release() {
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
    }
}
