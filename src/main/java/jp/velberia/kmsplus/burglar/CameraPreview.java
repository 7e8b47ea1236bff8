/*
 * A TextureView that registers itself as its own surface-texture listener in every constructor and
 * keeps the texture passed to onSurfaceTextureAvailable. getSurfaceTexture is overridden to return
 * that stored texture, so it returns null until the texture becomes available. The SurfaceHolder
 * callbacks only log, and the other texture callbacks do nothing.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;

public class CameraPreview extends TextureView 
            implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
	/**
	 * Set only in onSurfaceTextureAvailable and never cleared, so it still refers to the old
	 * texture after destruction.
	 */
	SurfaceTexture texture;
    public CameraPreview(Context context) {
    	super(context);
    	Log.d("CameraPreview", "constructor3");
    	setSurfaceTextureListener(this);
    }
    public CameraPreview(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	setSurfaceTextureListener(this);
    	Log.d("CameraPreview", isAvailable() ? "constructor21" : "constructor22");
    }
	public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Log.d("CameraPreview", "constructor1");
		setSurfaceTextureListener(this);
	}
	@Override
	public SurfaceTexture getSurfaceTexture() {
		return texture;
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("CameraPreview", "surfaceCreated begin");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("CameraPreview", "surfaceDestroyed");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false tells TextureView not to release the SurfaceTexture itself, leaving
		// release to whoever holds it.
		return false;
	}
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		Log.d("CameraPreview", "onSurfaceTextureSizeChanged");
		this.texture = surface;
	}
}
