/*
 * Plays a recorded video file named in the launching intent and offers to share it with other
 * apps. onCreate reads videoPath and videoName once into fields, shows the name with the file's
 * size, and starts playback in the VideoView with a media controller. It also wires the nav bar:
 * back finishes, and the next button becomes a share button.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.melsatra.archos.R;

import java.io.File;

/**
 * Plays a recording (Bundle videoPath and videoName) and shares it.
 */
public class RecordShareActivity extends Activity {
	private String videoPath;
	private String videoName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record_share_layout);
		Bundle b = getIntent().getExtras();
		videoPath = b.getString("videoPath");
		videoName = b.getString("videoName");

		TextView label = (TextView) findViewById(R.id.navbar_label_tv);
		label.setText(R.string.record_share_title_str);
		TextView name = (TextView) findViewById(R.id.record_share_name_tv);
		File file = new File(videoPath);
		// Formatter.formatFileSize turns the byte count into a readable size in the device's
		// locale; File.length gives 0 for a file that does not exist, so that case shows a zero
		// size here.
		name.setText(videoName + "  " + Formatter.formatFileSize(this, file.length()));

		VideoView video = (VideoView) findViewById(R.id.record_share_vv);
		video.setMediaController(new MediaController(this));
		video.setVideoPath(videoPath);
		video.start();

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
				send.setType("video/mp4");
				// The stream URI is built again from videoPath at click time, and the type set
				// above is always video/mp4.
				send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
				send.putExtra(Intent.EXTRA_SUBJECT, videoName);
				// createChooser shows the apps that accept ACTION_SEND, with the string resource
				// as the chooser's title.
				startActivity(Intent.createChooser(send, getString(R.string.record_share_chooser_str)));
			}
		});
	}
}
