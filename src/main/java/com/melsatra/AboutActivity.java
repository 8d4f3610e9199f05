/*
 * Shows an about screen with no title bar, where the only working control is the navbar back
 * button, which closes the activity; the next button is hidden. Each lifecycle callback from
 * onStart to onDestroy logs its own name and the instance under the "MyLOG" tag, then passes on to
 * the superclass.
 */
package com.melsatra;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.melsatra.archos.R;

public class AboutActivity extends Activity{

	/**
	 * Points at this activity so the anonymous back listener can call finish; it is set in
	 * onCreate before setEvents attaches that listener.
	 */
	private AboutActivity mainActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.mainActivity = this;
		
		// requestWindowFeature must run before setContentView, because the platform rejects window
		// features once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_layout);
		// Set up event Listening
		findViewById(com.melsatra.archos.R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
		setEvents();
	}
	
	public void setEvents(){	
		((TextView)findViewById(com.melsatra.archos.R.id.navbar_back_button_tv)).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mainActivity.finish();
			}
			
		});
	}
	
	protected void onStart() {
	    Log.d("MyLOG", "onStart "+this);     
	    super.onStart();
	};
 
	protected void onResume() {
		Log.d("MyLOG", "onResume "+this);        
		super.onResume();
	};
	 
	protected void onPause() {
		Log.d("MyLOG", "onPause "+this);       
		super.onPause();
	};
 
	protected void onStop() {
		Log.d("MyLOG", "onStop "+this);        
		super.onStop();
	};
 
    protected void onDestroy() {
		Log.d("MyLOG", "onDestroy "+this);       
		super.onDestroy();
	};
}
