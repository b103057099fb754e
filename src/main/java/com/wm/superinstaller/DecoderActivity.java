/*
 * Base screen for QR scanning: a subclass sets a layout with viewfinder_view and preview_view and
 * implements showScanner and handleDecode. The camera is opened on resume and released on pause.
 * Its preview starts once the surface exists, through the holder callback on the first resume or
 * directly on a later one. Each preview frame is decoded from its luminance plane, and a hit goes
 * to handleDecode with a greyscale bitmap of that frame.
 */
package com.wm.superinstaller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.support.v7.app.ActionBarActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Opens the camera, shows its preview and decodes the preview frames as QR codes. A decoded
 * frame goes to handleDecode with a picture of the frame.
 */
public abstract class DecoderActivity extends ActionBarActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	protected View viewfinderView;
	Camera camera;
	private SurfaceHolder holder;
	/**
	 * Lets a resume after a pause restart the preview when the surface is still alive and no new
	 * surfaceCreated call will come.
	 */
	private boolean surfaceReady;
	private final QRCodeReader reader = new QRCodeReader();

	public abstract void handleDecode(Result rawResult, Bitmap barcode);

	protected abstract void showScanner();

	@Override
	protected void onResume() {
		super.onResume();
		viewfinderView = findViewById(R.id.viewfinder_view);
		if (camera == null) {
			camera = Camera.open();
			camera.setPreviewCallback(this);
			// The holder callback is added only once; later resumes reuse the holder and call
			// surfaceCreated by hand to attach the newly opened camera.
			if (holder == null) {
				holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
				holder.addCallback(this);
			} else if (surfaceReady) {
				surfaceCreated(holder);
			}
		}
		showScanner();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The preview callback is cleared before stopPreview and release, so no further frames
			// reach onPreviewFrame.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		surfaceReady = true;
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		surfaceReady = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera previewCamera) {
		Camera.Size size = previewCamera.getParameters().getPreviewSize();
		// The whole preview size is used as the crop, unmirrored, so a 640x480 preview gives a
		// 640x480 luminance source.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// A frame with no readable code is dropped silently; the finally block still resets
			// the reader before the next frame.
			return;
		} finally {
			reader.reset();
		}
		// getMatrix gives one byte per pixel; masking with 0xff turns the signed byte into 0..255,
		// so byte -1 becomes grey 255 instead of a negative value.
		byte[] luminance = source.getMatrix();
		int[] pixels = new int[luminance.length];
		for (int i = 0; i < luminance.length; i++) {
			int grey = luminance[i] & 0xff;
			pixels[i] = Color.rgb(grey, grey, grey);
		}
		Bitmap barcode = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		barcode.setPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
		handleDecode(result, barcode);
	}

	/** Marks the points zxing found on the picture of the decoded frame. */
	protected void drawResultPoints(Bitmap barcode, Result rawResult) {
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		Canvas canvas = new Canvas(barcode);
		for (ResultPoint point : rawResult.getResultPoints()) {
			if (point != null) {
				canvas.drawCircle(point.getX(), point.getY(), 6f, paint);
			}
		}
	}
}
