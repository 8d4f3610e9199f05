/*
 * Displays one snapshot file, given by path, and offers to share it through the system chooser.
 * The image name, when given, replaces the default title. Back only finishes the screen. The path
 * is read once in onCreate and kept, because the share button needs it later.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.archos.R;

import java.io.File;

/**
 * Shows a snapshot (extras imagepath and imagename) and shares it.
 */
public class CaptureShareActivity extends Activity {
	private String imagePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.capture_share_layout);
		// Kept in a field because the share listener builds its stream URI from it when clicked,
		// long after onCreate returns.
		imagePath = getIntent().getStringExtra("imagepath");
		String imageName = getIntent().getStringExtra("imagename");

		ImageView image = (ImageView) findViewById(R.id.capture_share_iv);
		// With no path the image view stays empty, but the title and both buttons are still set
		// up.
		if(imagePath != null) {
			image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		}
		TextView label = (TextView) findViewById(R.id.navbar_label_tv);
		label.setText(imageName != null ? imageName : getString(R.string.capture_share_title_str));
		findViewById(R.id.navbar_back_button_tv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView share = (TextView) findViewById(R.id.navbar_next_button_tv);
		share.setText(R.string.share_str);
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND);
				// The MIME type is always image/png. The file goes to the receiving app as a file
				// URI under EXTRA_STREAM.
				send.setType("image/png");
				send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				startActivity(Intent.createChooser(send, getString(R.string.capture_share_chooser_str)));
			}
		});
	}
}
