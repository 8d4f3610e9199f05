/*
 * Tests the Wi-Fi setup choices of the add-camera wizard under Robolectric at SDK 35. step3Choose
 * opens step 3 with a given firmware, clicks one setup choice and returns the intent that was
 * started, or null. chooseNetwork then drives the network list. The QR path must show a code that
 * ZXing decodes back to the chosen network and password. The tone path must play the Wi-Fi string
 * as DTMF tones, one for each half-byte. Further tests feed preview frames to the QR scanner and
 * check the smart-device choices.
 */
package com.melsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melsatra.archos.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/** Camera Wi-Fi setup by QR code or tones, the QR scanner, the smart-device choices. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WifiSetupTest {
	/**
	 * The semicolon, the colon and the non-ASCII letter exercise escaping in the Wi-Fi string and
	 * its UTF-8 encoding.
	 */
	private static final String SSID = "home;net";
	private static final String PASSWORD = "p@ss:wörd";

	private final Application app = RuntimeEnvironment.getApplication();

	/** Step 3 with the camera's firmware; clicks one of its Wi-Fi setup choices. */
	private Intent step3Choose(int choice, String firmware) {
		Intent i = new Intent(app, AddCameraStep3Activity.class).putExtra("deviceId", "1")
				.putExtra("serialNumber", "0000123456").putExtra(AddCameraStep3Activity.KEY_FOR_ROMVERSIONS, firmware);
		Activity step3 = Robolectric.buildActivity(AddCameraStep3Activity.class, i).setup().get();
		step3.findViewById(choice).performClick();
		// Returns null when the click starts nothing, as with firmware too old for tones.
		return shadowOf(step3).getNextStartedActivity();
	}

	/** The phone's scan finds the networks; the user picks SSID, types PASSWORD and starts. */
	private GetLocalWiFiListActivity chooseNetwork(Intent opened) {
		assertEquals(GetLocalWiFiListActivity.class.getName(), opened.getComponent().getClassName());
		GetLocalWiFiListActivity wifi = Robolectric.buildActivity(GetLocalWiFiListActivity.class, opened).setup().get();
		// Three scan results, two of which share SSID on different bands. The list must show two
		// entries, with SSID at index 1.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("neighbour", "02:00:00:00:00:01", "[WPA2-PSK]", -70, 2412),
				ShadowScanResult.newInstance(SSID, "02:00:00:00:00:02", "[WPA2-PSK]", -40, 2437),
				ShadowScanResult.newInstance(SSID, "02:00:00:00:00:03", "[WPA2-PSK]", -60, 5180)));
		// The broadcast prompts the screen to read the scan results set just above.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) wifi.findViewById(R.id.wifi_list_lv);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(SSID, list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(1);
		((EditText) wifi.findViewById(R.id.wifi_password_et)).setText(PASSWORD);
		wifi.findViewById(R.id.navbar_next_button_tv).performClick();
		return wifi;
	}

	@Test
	public void qrPathShowsCodeOfChosenNetwork() throws Exception {
		GetLocalWiFiListActivity wifi = chooseNetwork(step3Choose(R.id.addcamstep3_qrcode_rl, "0000070612"));

		Bitmap bitmap = ((BitmapDrawable) ((ImageView) wifi.findViewById(R.id.wifi_qrcode_iv)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Reads the shown bitmap's pixels and decodes them with ZXing. ResultParser then unescapes
		// the WIFI: text into a WifiParsedResult.
		Result read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
		WifiParsedResult parsed = (WifiParsedResult) ResultParser.parseResult(read);
		assertEquals(SSID, parsed.getSsid());
		assertEquals(PASSWORD, parsed.getPassword());
		// The QR path must play no tones.
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void soundPathPlaysTonesOnlyForSupportedFirmware() {
		// Indexed by a half-byte value from 0 to 15.
		int[] dtmf = { ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
				ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6,
				ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_A,
				ToneGenerator.TONE_DTMF_B, ToneGenerator.TONE_DTMF_C, ToneGenerator.TONE_DTMF_D, ToneGenerator.TONE_DTMF_S,
				ToneGenerator.TONE_DTMF_P };
		List<Integer> expected = new ArrayList<Integer>();
		// Each UTF-8 byte gives two tones, high half-byte first. For example, 'W' is 0x57, which
		// gives TONE_DTMF_5 and then TONE_DTMF_7. The letter 'ö' takes two bytes, and so four
		// tones.
		for (byte b : "WIFI:S:home\\;net;P:p@ss\\:wörd;;".getBytes(StandardCharsets.UTF_8)) {
			expected.add(dtmf[(b >> 4) & 0x0F]);
			expected.add(dtmf[b & 0x0F]);
		}

		chooseNetwork(step3Choose(R.id.addcamstep3_musicplayback_rl, "0000070612"));
		// Advancing the clock by a minute lets every scheduled tone play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		List<Integer> played = new ArrayList<Integer>();
		for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) {
			played.add(t.type());
		}
		assertEquals(expected, played);

		// Firmware 5 predates tone setup: the notice shows and nothing opens.
		assertNull(step3Choose(R.id.addcamstep3_musicplayback_rl, "0000050525"));
		assertEquals(app.getString(R.string.addcamstep3_unsupport_musicconfig),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void scanButtonPutsScannedSerialInStep1() throws Exception {
		Activity step1 = Robolectric.buildActivity(AddCameraStep1Activity.class).setup().get();
		step1.findViewById(R.id.scan_id).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(step1).getNextStartedActivityForResult();
		// Step 1 asks the scanner for a result with request code 12, and that result is handed
		// back below.
		assertEquals(12, sent.requestCode);
		assertEquals(ScanQRCodeActivity.class.getName(),
				app.getPackageManager().resolveActivity(sent.intent, 0).activityInfo.name);

		Activity scan = Robolectric.buildActivity(ScanQRCodeActivity.class, new Intent(sent.intent)).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.scan_preview_sv))
				.getFakeSurfaceHolder();
		// Iterating over a copy keeps the loop valid if a callback adds or removes callbacks.
		// Creating the surface is what starts the camera preview.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			cb.surfaceCreated(holder);
		}
		// The screen's camera field is read by reflection, so the preview callbacks can be invoked
		// on it.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		assertTrue(shadowOf(camera).isPreviewing());

		// A 640x480 NV21 frame (the camera's preview size): first a blank one, then one with the code.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// An all-0xFF frame is blank white, so nothing decodes and the screen stays open.
		Arrays.fill(frame, (byte) 0xFF);
		// The blank frame is passed as a clone, so drawing the code into frame afterwards leaves
		// the blank frame untouched.
		shadowOf(camera).invokePreviewCallback(frame.clone());
		assertFalse(scan.isFinishing());
		BitMatrix code = new QRCodeWriter().encode("0000654321", BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				// Draws the 300×300 code into the luminance plane, centred: x offset (640 − 300) /
				// 2 = 170 and y offset (480 − 300) / 2 = 90. Dark modules are written as 0.
				frame[(y + 90) * 640 + x + 170] = code.get(x, y) ? 0 : (byte) 0xFF;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);

		// A decoded code finishes the scanner, releases the camera and sets RESULT_OK.
		assertTrue(scan.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		// Handing the scanner's result intent back to step 1 puts the serial number into the
		// camera id field.
		shadowOf(step1).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		assertEquals("0000654321", ((EditText) step1.findViewById(R.id.camera_id_et)).getText().toString());
	}

	@Test
	public void smartDeviceChoicesOpenConfigWithBindFlag() {
		Intent opened = null;
		// Each smart-device choice must open ConfigSmartDevicesActivity with bind_flag true. The
		// default of false makes a missing extra fail.
		for (int choice : new int[] { R.id.addcam_addswitch, R.id.addcam_add_airquality, R.id.addcam_add_weather_station }) {
			Activity step0 = Robolectric.buildActivity(AddCameraStep0Activity.class).setup().get();
			step0.findViewById(choice).performClick();
			opened = shadowOf(step0).getNextStartedActivity();
			assertEquals(ConfigSmartDevicesActivity.class.getName(), opened.getComponent().getClassName());
			assertTrue(opened.getBooleanExtra("bind_flag", false));
		}
		// The intent from the last choice is reused to open the config screen.
		Activity config = Robolectric.buildActivity(ConfigSmartDevicesActivity.class, opened).setup().get();
		assertEquals(app.getString(R.string.config_smart_devices_label_str),
				((TextView) config.findViewById(R.id.navbar_label_tv)).getText().toString());
		config.findViewById(R.id.navbar_back_button_tv).performClick();
		assertTrue(config.isFinishing());
	}
}
