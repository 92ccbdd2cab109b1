/*
 * Stand-in for the phone's camera (android.hardware.Camera) that CaptureActivity scans with: a
 * Robolectric shadow that keeps the camera the app opened and hands its preview callback one
 * NV21 frame showing a QR code drawn by zxing. robolectric.properties turns it on; a test calls
 * ShadowScanCamera.showCode(text).
 */
package com.sollelor.www.stubs;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@Implements(Camera.class)
public class ShadowScanCamera extends ShadowCamera {

	private static Camera camera;

	@Implementation
	protected static Camera open() {
		camera = ShadowCamera.open();
		return camera;
	}

	/** Hands the last opened camera's preview callback a frame of its preview size showing text. */
	public static void showCode(String text) throws WriterException {
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21: luminance plane (dark modules 0, light 255), then the chroma plane left neutral
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = matrix.get(x, y) ? 0 : (byte) 255;
			}
		}
		((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame);
	}
}
