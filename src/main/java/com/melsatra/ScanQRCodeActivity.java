/*
 * Scans one barcode through the camera preview and returns its text. onCreate builds a zxing
 * reader limited to the single format named in the intent and registers for the preview surface.
 * The camera is opened once both the surface exists and the activity is resumed: surfaceCreated
 * and onResume each call openCamera, and hasSurface tells onResume whether the surface is there
 * yet. onPause and surfaceDestroyed release the camera. Each preview frame is decoded, and the
 * first success closes the camera and finishes.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.melsatra.archos.R;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The QR scanner, started by the action com.melsatra.archos (AddCameraStep1Activity, request 12).
 * Shows the back camera's preview and decodes its frames with zxing in the format named by the
 * "SCAN_FORMATS" extra (a BarcodeFormat name: the wizard sends QR_CODE); the first text
 * read is returned as "SCAN_RESULT" with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class ScanQRCodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "ScanQRCodeActivity";
	private Activity mainActivity;
	private SurfaceHolder holder;
	/**
	 * Set by the surface callbacks; on the first resume the surface may not exist yet, and then
	 * surfaceCreated opens the camera instead of onResume.
	 */
	private boolean hasSurface;
	private Camera camera;
	private int previewWidth;
	private int previewHeight;
	private MultiFormatReader reader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scan_qrcode_layout);
		((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.scan_qrcode_label_str);
		findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
		findViewById(R.id.navbar_back_button_tv).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mainActivity.finish();
			}
		});

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS,
				Collections.singletonList(BarcodeFormat.valueOf(getIntent().getStringExtra("SCAN_FORMATS"))));
		reader = new MultiFormatReader();
		reader.setHints(hints);

		holder = ((SurfaceView) findViewById(R.id.scan_preview_sv)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		closeCamera();
	}

	private void openCamera() {
		// onResume and surfaceCreated can both call this in one session, so a camera that is
		// already open is left as it is.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			// The size is kept because onPreviewFrame needs the frame's width and height to read
			// its raw bytes.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "cannot open the camera", e);
			// Releases a camera that opened but failed in a later step, before the screen
			// finishes.
			closeCamera();
			finish();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no more frames are delivered for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Preview frames come in the default NV21 format, whose first width*height bytes are the luminance. */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// A frame can still arrive after closeCamera; camera is null then and the frame is
		// dropped.
		if (camera == null) {
			return;
		}
		// The crop covers the whole frame, from offset 0,0 at full width and height, with no
		// mirroring (false).
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight, 0, 0,
				previewWidth, previewHeight, false);
		Result result;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// no code in this frame
			return;
		} finally {
			// reset runs whether or not a code was found, clearing the state that decodeWithState
			// keeps between frames.
			reader.reset();
		}
		// Closing first stops later frames from setting a second result before finish takes
		// effect.
		closeCamera();
		Intent intent = new Intent();
		intent.putExtra("SCAN_RESULT", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}
}
