/*
 * Drives the camera through Activity and surface callbacks. onResume opens the camera and asks for
 * one preview frame, and preview starts once both the camera and the drawing surface exist,
 * whichever comes second. Each delivered frame is decoded on the spot; a miss asks for exactly one
 * more frame, so frames are decoded one at a time until a code is found and the screen finishes.
 */
package com.sollelor.www.sandismart;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 二维码扫描：摄像头预览帧交给zxing识别，识别到的文字放在"code"里返回。
 * 从DetectQueryActivity进入时打开DetectAddNameActivity，否则以结果码20返回。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private final String TAG = "CaptureActivity";
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = previewView.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "++onResume");
		camera = Camera.open();
		// 先要一帧，预览开始后送来
		camera.setOneShotPreviewCallback(this);
		// The surface may already exist, for example when coming back to this screen; if it does
		// not, surfaceCreated starts the preview later.
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "+++++onPause");
		super.onPause();
		camera.setPreviewCallback(null);
		camera.stopPreview();
		// Releasing in onPause frees the camera for other apps and lets the next onResume open it
		// again, since Camera.open fails while the camera is still held.
		camera.release();
		camera = null;
	}

	private void startPreview() {
		try {
			// Preview output needs a surface; if setting it fails, the error is only logged and
			// preview is still started.
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		// The camera is null while the screen is paused, so a surface created then waits for
		// onResume to start the preview.
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG, "surfaceChanged " + width + "x" + height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * 预览帧是NV21格式，前width*height个字节是亮度，zxing只用这一部分
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		// The crop covers the whole frame (left 0, top 0, full width and height), so a code
		// anywhere in view can be read; for example, a 640x480 frame gives zxing its first 307200
		// bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			// 没有识别到，再要下一帧
			cam.setOneShotPreviewCallback(this);
			return;
		}
		String code = result.getText();
		Log.i(TAG, "扫描结果:" + code);
		// Both branches put the decoded text under "code"; 20 is the result code a caller gets
		// when it started this screen for a result.
		if (getIntent().getBooleanExtra("DetectQueryActivity", false)) {
			Intent intent = new Intent(this, DetectAddNameActivity.class);
			intent.putExtra("code", code);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.putExtra("code", code);
			setResult(20, intent);
		}
		finish();
	}
}
