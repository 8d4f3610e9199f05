/*
 * Keeps the list of visible networks current while the screen is in front. onResume registers for
 * scan results, shows the last ones at once and starts a new scan. onPause unregisters and stops
 * any tones. Tapping a row picks the network. The start button then builds the payload and either
 * draws it as a QR bitmap that replaces the list, or plays it as tones. The tones are driven by a
 * Handler runnable that reposts itself until the sequence ends. Tone state lives in tones,
 * toneIndex and toneGenerator, and stopTones clears it.
 */
package com.melsatra;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.archos.R;
import com.melsatra.manager.ProfileManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Camera Wi-Fi setup, opened by AddCameraStep3Activity. Lists the networks the phone sees, takes
 * the chosen network's password and hands both to the camera the way step 3 stored under
 * "configtype" in the session store: "qrcode" shows a QR code for the camera's lens to read,
 * "musicplay" plays tones for its microphone to hear.
 *
 * Payload, the same text both ways: WIFI:S:&lt;name&gt;;P:&lt;password&gt;;; with \ ; , : and "
 * in the name or password escaped by a backslash. The QR code holds this text (UTF-8). The tones
 * are its UTF-8 bytes, each byte as two hex digits, high digit first, one DTMF tone per digit:
 * 0-9 as DTMF 0-9, A-D as DTMF A-D, E as DTMF *, F as DTMF #; each tone lasts TONE_MS and is
 * followed by TONE_GAP_MS of silence.
 */
public class GetLocalWiFiListActivity extends Activity {
	private static final String TAG = "GetLocalWiFiListActivity";
	private static final String CONFIG_TYPE_MUSICPLAY = "musicplay";
	private static final int TONE_MS = 120;
	private static final int TONE_GAP_MS = 60;
	private static final int QR_SIZE = 480;
	/**
	 * Indexed by one hex digit from 0 to 15, so position 14 holds the * tone and position 15 the #
	 * tone.
	 */
	private static final int[] HEX_TONES = {
		ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
		ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
		ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_A, ToneGenerator.TONE_DTMF_B,
		ToneGenerator.TONE_DTMF_C, ToneGenerator.TONE_DTMF_D, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P };

	private Activity mainActivity;
	private WifiManager wifiManager;
	private List<String> ssids = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ListView wifi_list_lv;
	private TextView wifi_ssid_tv;
	private EditText wifi_password_et;
	private ImageView wifi_qrcode_iv;
	/**
	 * The network picked from the list. It stays null until a row is tapped, and startConfig
	 * refuses to run while it is null.
	 */
	private String ssid;
	private ToneGenerator toneGenerator;
	private Handler handler = new Handler();
	/**
	 * The tone sequence being played and the position of the next tone; tones is null when nothing
	 * plays.
	 */
	private int[] tones;
	private int toneIndex;

	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showScanResults();
		}
	};

	private Runnable playNextTone = new Runnable() {
		@Override
		public void run() {
			// Each run starts one tone and reschedules itself after the tone plus the gap, so
			// tones start every 120 + 60 = 180 ms. A 20-byte payload gives 40 tones, about 7.2 s.
			// A null array, which stopTones leaves, or the end of the array ends the sequence.
			if (tones != null && toneIndex < tones.length) {
				toneGenerator.startTone(tones[toneIndex++], TONE_MS);
				handler.postDelayed(this, TONE_MS + TONE_GAP_MS);
			} else {
				stopTones();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.get_local_wifi_list_layout);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.wifi_config_label_str);
		findViewById(R.id.navbar_back_button_tv).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mainActivity.finish();
			}
		});
		TextView next = (TextView) findViewById(R.id.navbar_next_button_tv);
		next.setText(R.string.wifi_config_start_str);
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startConfig();
			}
		});

		wifi_ssid_tv = (TextView) findViewById(R.id.wifi_ssid_tv);
		wifi_password_et = (EditText) findViewById(R.id.wifi_password_et);
		wifi_qrcode_iv = (ImageView) findViewById(R.id.wifi_qrcode_iv);
		wifi_list_lv = (ListView) findViewById(R.id.wifi_list_lv);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ssids);
		wifi_list_lv.setAdapter(adapter);
		wifi_list_lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list shows names only, so the choice is taken by position from ssids, the
				// same list the adapter displays.
				ssid = ssids.get(position);
				wifi_ssid_tv.setText(ssid);
				wifi_password_et.requestFocus();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Shows the cached results at once. The scan started next refreshes the list through
		// scanReceiver when it completes.
		showScanResults();
		wifiManager.startScan();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Stopping the tones here keeps them from playing
		// once the screen leaves the foreground.
		unregisterReceiver(scanReceiver);
		stopTones();
	}

	/** Each network name once, in the order the scan lists them; hidden networks have none. */
	private void showScanResults() {
		List<ScanResult> results = wifiManager.getScanResults();
		// Refilled in place because the adapter holds this same list; notifyDataSetChanged then
		// redraws it.
		ssids.clear();
		if (results != null) {
			for (ScanResult r : results) {
				// Several access points with one name show as a single row, and empty names are
				// skipped.
				if (r.SSID != null && r.SSID.length() > 0 && !ssids.contains(r.SSID)) {
					ssids.add(r.SSID);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void startConfig() {
		if (ssid == null) {
			NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.wifi_config_choose_network_str, this).show();
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard so it does not cover the QR code or the list.
		imm.hideSoftInputFromWindow(wifi_password_et.getWindowToken(), 0);
		String payload = makePayload(ssid, wifi_password_et.getText().toString());
		// Any value other than "musicplay", including a missing one, falls back to the QR code.
		String configtype = ProfileManager.getInstance().getsKVDB().optString("configtype");
		if (CONFIG_TYPE_MUSICPLAY.equals(configtype)) {
			playTones(payload);
		} else {
			showQRCode(payload);
		}
	}

	private static String makePayload(String ssid, String password) {
		// Example: name my;net and password a:b give WIFI:S:my\;net;P:a\:b;;.
		return "WIFI:S:" + escape(ssid) + ";P:" + escape(password) + ";;";
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			// A backslash is escaped too, so a literal backslash in a name is read back as itself
			// rather than as an escape.
			if ("\\;,:\"".indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private void showQRCode(String payload) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// Leaves a margin of 2 modules round the code; the writer fits the code into QR_SIZE by
		// QR_SIZE.
		hints.put(EncodeHintType.MARGIN, 2);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
			int w = matrix.getWidth();
			int h = matrix.getHeight();
			int[] pixels = new int[w * h];
			// BitMatrix is read as (x, y) but the pixel array is row by row, hence the index y * w
			// + x. A set module becomes black, any other white.
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			wifi_qrcode_iv.setImageBitmap(bitmap);
			// Hides the list so the code gets the screen. The code stays shown until the activity
			// is left.
			wifi_list_lv.setVisibility(View.GONE);
			wifi_qrcode_iv.setVisibility(View.VISIBLE);
		} catch (WriterException e) {
			Log.e(TAG, "cannot encode the QR code", e);
		}
	}

	/** The tone of each hex digit of the payload's UTF-8 bytes, high digit first. */
	private static int[] toTones(String payload) {
		byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
		int[] result = new int[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask after the shift drops the sign bits of bytes above 127. Example: ';' is
			// 0x3B, giving tones 3 then B. The UTF-8 byte 0xC3 shifts to -4, and only & 0x0F turns
			// that into 12, a valid index.
			result[2 * i] = HEX_TONES[(bytes[i] >> 4) & 0x0F];
			result[2 * i + 1] = HEX_TONES[bytes[i] & 0x0F];
		}
		return result;
	}

	private void playTones(String payload) {
		// Stops any sequence still playing and releases its generator, so pressing start again
		// restarts from the first tone.
		stopTones();
		toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		tones = toTones(payload);
		toneIndex = 0;
		handler.post(playNextTone);
	}

	private void stopTones() {
		// Removing the pending runnable and clearing tones both end the sequence. The generator is
		// released and nulled, so a repeat call does nothing more.
		handler.removeCallbacks(playNextTone);
		tones = null;
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}
}
