package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melsatra.archos.R;

import java.util.Calendar;

/**
 * Picks where the replay starts. Returns the Calendar extras stime (the picked time) and etime
 * (now, the end of the recordings); result 1 asks the camera screen to play at once.
 */
public class PickReplayDateActivity extends Activity {
	public static final int RESULT_AUTOPLAY = 1;
	private DatePicker datePicker;
	private TimePicker timePicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pick_replay_date_layout);
		datePicker = (DatePicker) findViewById(R.id.replay_date_dp);
		timePicker = (TimePicker) findViewById(R.id.replay_time_tp);
		timePicker.setIs24HourView(true);
		// an hour ago by default
		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, -1);
		datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(start.get(Calendar.MINUTE));

		TextView label = (TextView) findViewById(R.id.navbar_label_tv);
		label.setText(R.string.replay_pick_title_str);
		findViewById(R.id.navbar_back_button_tv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView play = (TextView) findViewById(R.id.navbar_next_button_tv);
		play.setText(R.string.replay_pick_play_str);
		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_AUTOPLAY, makeResult());
				finish();
			}
		});
	}

	/** The camera screen reads the times whatever the result, so leaving returns them too. */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, makeResult());
		finish();
	}

	private Intent makeResult() {
		Calendar stime = Calendar.getInstance();
		stime.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
		stime.set(Calendar.MILLISECOND, 0);
		Calendar etime = Calendar.getInstance();
		Intent data = new Intent();
		data.putExtra("stime", stime);
		data.putExtra("etime", etime);
		return data;
	}
}
