/*
 * Shows the terms page in a WebView, loading the address held in the terms_url string resource,
 * with a back button that closes the screen and the next button hidden. The lifecycle overrides
 * only log each transition under the MyLOG tag before calling through to the superclass.
 */
package com.melsatra;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.melsatra.archos.R;

public class AgreementActivity extends Activity {
	private AgreementActivity mainActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.agreement_main_layout);
		WebView v = (WebView) findViewById(R.id.webwiew);
		v.loadUrl(getString(R.string.terms_url));
		setEvents();
	}

	public void setEvents() {
		TextView back = (TextView) findViewById(R.id.navbar_back_button_tv);
		TextView next = (TextView) findViewById(R.id.navbar_next_button_tv);
		// INVISIBLE rather than GONE, so the navbar keeps the button's space and the title does
		// not shift.
		next.setVisibility(View.INVISIBLE);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing this activity returns to whichever screen opened it, since nothing else
				// is started here.
				mainActivity.finish();
			}
		});

	}
	
	@Override
	protected void onStart() {
		Log.d("MyLOG", "onStart " + this);
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d("MyLOG", "onResume " + this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d("MyLOG", "onPause " + this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d("MyLOG", "onStop " + this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d("MyLOG", "onDestroy " + this);
		super.onDestroy();
	}

}
