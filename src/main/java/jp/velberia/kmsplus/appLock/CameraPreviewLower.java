/*
 * Shows a live camera preview on a SurfaceView. A camera passed to the two-argument constructor or
 * to initPreview is attached to this view's holder, which is registered for callbacks, and the
 * preview starts at once. surfaceChanged stops and restarts the preview on that holder. The
 * view-inflation constructors set neither the camera nor the holder, so initPreview must run
 * before the surface reports a change.
 */
package jp.velberia.kmsplus.appLock;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreviewLower extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;

    public CameraPreviewLower(Context context) {
        super(context);
    }

    public CameraPreviewLower(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CameraPreviewLower(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does the same work as initPreview, but at construction.
     */
    public CameraPreviewLower(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        holder = this.getHolder();

        // 增加Surface的回调
        holder.addCallback(this);

        // 设置Surface不需要维护自己的缓冲区
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        try {
            // 通过SurfaceView显示取景画面
            this.camera.setPreviewDisplay(holder);
            // 开始预览
            this.camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets a view inflated from XML receive its camera after construction. Calling it again adds
     * this view as a holder callback once more.
     */
    public void initPreview(Camera camera) {
        Log.d("CameraPreview", "camera preview init start");
        this.camera = camera;
        holder = this.getHolder();

        // 增加Surface的回调
        holder.addCallback(this);

        // 设置Surface不需要维护自己的缓冲区
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        try {
            // 通过SurfaceView显示取景画面
            this.camera.setPreviewDisplay(holder);
            // 开始预览
            this.camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d("CameraPreview", "camera preview init end");
    }

    /**
     * A camera preview must be stopped before its display surface changes, so it is stopped and
     * restarted on the stored holder rather than the one passed in.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.holder.getSurface() == null) {
            // 若预览用Surface不存在，则立刻返回
            return;
        }

        try {
            // STOP预览
            camera.stopPreview();
        } catch (Exception e) {
            // 忽略：预览可能尚未开始
        }

        try {
            // 设置预览显示画面的Holder
            camera.setPreviewDisplay(this.holder);
            // 开始预览
            camera.startPreview();
        } catch (Exception e) {
            Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CameraPreview", "surfaceCreated begin");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("CameraPreview", "surfaceDestroyed");
    }
}
