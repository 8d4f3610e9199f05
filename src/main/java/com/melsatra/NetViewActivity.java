/*
 * Hosts three child activities as tabs in a TabHost and switches between them from a row of radio
 * buttons rather than the stock tab indicators. onCreate inflates the layout and calls
 * loadActivities, which registers the tabs and then checks the first button so the listener opens
 * the first tab. The static in and out fields carry a pending transition animation set from
 * elsewhere through setAnim; onStart or onResume applies it once and then clears it. The instance
 * is exposed through the static mainActivity field from onCreate onward.
 */
package com.melsatra;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.melsatra.archos.R;

public class NetViewActivity extends TabActivity {

	public static boolean hasBeenInited = false;

	private final String TAG = "NetViewActivity";

	public final static String TAB_HOME = "My Cams";
	public final static String TAB_MES = "My Views";
	public final static String TAB_TOUCH = "More";

	/**
	 * Assigned in onCreate to the most recently created instance; nothing in this class clears it.
	 */
	public static NetViewActivity mainActivity = null;

	private TabHost tabHost = null;
	private RadioGroup group;

	private RadioButton radio_button0;
	private RadioButton radio_button1;
	private RadioButton radio_button2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		// 去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The no-title request just above has to come before this call, because requesting a
		// window feature after the content is set throws.
		setContentView(R.layout.netview_main_layout);

		// TabActivity finds the TabHost in the inflated layout, so the layout must give it the id
		// android.R.id.tabhost.
		tabHost = getTabHost();

		loadActivities();
	}

	/**
	 * 加载全部activity
	 */
	public void loadActivities() {
		group = (RadioGroup) this.findViewById(R.id.main_radio);
		radio_button0 = (RadioButton) this.findViewById(R.id.radio_button0);
		radio_button1 = (RadioButton) this.findViewById(R.id.radio_button1);
		radio_button2 = (RadioButton) this.findViewById(R.id.radio_button2);

		// Each tab's tag is the matching constant so the radio listener can switch with
		// setCurrentTabByTag; each tab's content is a separate activity started from the Intent.
		tabHost.addTab(tabHost.newTabSpec(TAB_HOME).setIndicator("My Cams")
				.setContent(new Intent(this, MycamActivity.class)));

		tabHost.addTab(tabHost.newTabSpec(TAB_MES).setIndicator("My Views")
				.setContent(new Intent(this, MyviewActivity.class)));

		tabHost.addTab(tabHost.newTabSpec(TAB_TOUCH).setIndicator("More")
				.setContent(new Intent(this, MoreActivity.class)));

		// 监听RadioGroup中RadioButton状态
		group.setOnCheckedChangeListener(mOnCheckedChangeListener);

		// 设置初始化的tab页面
		radio_button0.setChecked(true);
	}

	/**
	 * Resets all three icons to their normal drawables first, then switches to the tab whose tag
	 * matches the checked id and gives only that button its active icon, so at most one active
	 * icon shows. Checking radio_button0 at the end of loadActivities runs this with
	 * R.id.radio_button0, which shows the My Cams tab.
	 */
	RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// 将所有RadioButton置为未选中
			radio_button0.setCompoundDrawablesWithIntrinsicBounds(
					0, R.drawable.tab1_normal, 0, 0);
			radio_button1.setCompoundDrawablesWithIntrinsicBounds(
					0, R.drawable.tab2_normal, 0, 0);
			radio_button2.setCompoundDrawablesWithIntrinsicBounds(
					0, R.drawable.tab3_normal, 0, 0);

			switch (checkedId) {
			case R.id.radio_button0:
				tabHost.setCurrentTabByTag(TAB_HOME);
				radio_button0.setCompoundDrawablesWithIntrinsicBounds(
						0, R.drawable.tab1_active, 0, 0);
				break;
			case R.id.radio_button1:
				tabHost.setCurrentTabByTag(TAB_MES);
				radio_button1.setCompoundDrawablesWithIntrinsicBounds(
						0, R.drawable.tab2_active, 0, 0);
				break;
			case R.id.radio_button2:
				tabHost.setCurrentTabByTag(TAB_TOUCH);
				radio_button2.setCompoundDrawablesWithIntrinsicBounds(
						0, R.drawable.tab3_active, 0, 0);
				break;
			}
		}
	};

	/**
	 * Resource ids of the enter and exit animations for the next transition; 0 in either means
	 * none is pending.
	 */
	public static int in = 0;
	public static int out = 0;

	public static void setAnim(int in1, int out1) {
		in = in1;
		out = out1;
	}

	public static void clearAnim() {
		in = 0;
		out = 0;
	}

	@Override
	protected void onStart() {
		Log.d("MyLOG", "onStart " + this);
		// Applies only when both ids are nonzero and then clears them, so a pair set through
		// setAnim is used once; if onStart used it, the same check in onResume finds zeros and
		// skips.
		if (0 != in && 0 != out) {
			this.overridePendingTransition(in, out);
			clearAnim();
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d("MyLOG", "onResume " + this);
		if (0 != in && 0 != out) {
			this.overridePendingTransition(in, out);
			clearAnim();
		}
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
