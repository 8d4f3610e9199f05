/*
 * Builds a settings screen whose rows open partner, about, agreement and password-change screens,
 * ask before logging out, and check for a newer app build. setEvents wires the rows once from
 * onCreate, after the layout is set, because every lookup needs the inflated views. The version
 * check runs as an AsyncTask: its pre-step disables the check row and shows a blocking spinner,
 * the background step fetches the server's latest version code, and the post-step re-enables the
 * row and picks one of three dialogs. onResume rewrites the user name label each time the screen
 * returns to the front.
 */
package com.melsatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetClientUpdateResponse;

public class MoreActivity extends Activity {
	private static final String TAG = "MoreActivity";
	/**
	 * Holds this activity so the anonymous listeners and the update task can pass it as a Context
	 * without qualifying the outer class.
	 */
	private MoreActivity mainActivity = null;
	/**
	 * The update check currently in flight, if any; checkUpdateTask cancels it before starting a
	 * new one.
	 */
	private AsyncTask<Void, Void, Boolean> checkUpdateTask = null;
	/**
	 * Spinner shown while the update check runs; shared by the task callbacks and by
	 * checkUpdateTask, which closes a leftover one.
	 */
	private ProgressDialog pd = null;
	private TextView more_username;
	private View check;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		// hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// set main view
		setContentView(R.layout.more_main_new_layout);
		// Looked up here and filled in onResume, which runs after onCreate, so the view exists by
		// then.
		this.more_username=(TextView)findViewById(R.id.more_username_id);
		// set title bar and item events
		setEvents();
	}

	/**
	 * Hides both navigation bar buttons, attaches a click handler to each row and shows the
	 * installed version name; only the test row is null-checked, so every other row id must exist
	 * in the layout.
	 */
	public void setEvents() {
		// title bar
		TextView navbar_back_button_tv = (TextView) findViewById(R.id.navbar_back_button_tv);
		TextView navbar_next_button_tv = (TextView) findViewById(R.id.navbar_next_button_tv);
		navbar_back_button_tv.setVisibility(View.INVISIBLE);
		navbar_next_button_tv.setVisibility(View.INVISIBLE);
		View partners = findViewById(R.id.more_partners_rl);
		View logout = findViewById(R.id.more_logout_rl);
		View about = findViewById(R.id.more_about_rl);
		View agreement = findViewById(R.id.more_agreement_rl);
		View test = findViewById(R.id.more_testonly_rl);
		// The test row is optional in this layout, so it is wired only when found.
		if(test!=null){
			test.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					TextView data = (TextView) v.findViewById(R.id.more_testmode_id);
					Log.d("test", data.toString());
				}});
		}
		
		partners.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch partners activity
				Intent i = new Intent(mainActivity, PartnersActivity.class);
				startActivity(i);
			}
		});

		logout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout happens only after the user confirms; Cancel just closes the dialog
				// because its listener is null.
				new AlertDialog.Builder(mainActivity).setTitle(R.string.util_info_alert_title_str).setMessage(R.string.more_logout_warning_str)
						.setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// logout now
								NetViewApp.app.logout(mainActivity, false);
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.cancel_str, null).show();
			}
		});
		about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch about activity
				Intent intent = new Intent(mainActivity, AboutActivity.class);
				mainActivity.startActivity(intent);
			}
		});
		agreement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch agreement activity
				Intent intent = new Intent(mainActivity, AgreementActivity.class);
				mainActivity.startActivity(intent);
			}
		});
		View more_repassword = findViewById(R.id.more_repassword_rl);
		more_repassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity, ChangePasswordActivity.class);
				startActivityForResult(intent, 18);
			}
		});
		// Kept in a field so the update task can disable and re-enable this row around the check.
		this.check = findViewById(R.id.more_version_check_rl);
		check.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkUpdateTask();
			}
		});
		TextView versionTextView = (TextView) findViewById(R.id.more_version_id);
		versionTextView.setText(NVBusinessUtilA.getAppVersionName(mainActivity));
		View more_manual = findViewById(R.id.more_manual_rl);
		more_manual.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		View more_faq = findViewById(R.id.more_faq_rl);
		more_faq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	// check version
	public void checkUpdateTask() {
		// Cancelling with true may interrupt the earlier background call, and a cancelled
		// AsyncTask skips onPostExecute, so only the new task drives the dialogs.
		if (checkUpdateTask != null) {
			checkUpdateTask.cancel(true);
			checkUpdateTask = null;
		}
		// Any spinner left from an earlier run is closed first, because onPreExecute replaces pd
		// and the old reference would be lost.
		try {
			if (pd != null && pd.isShowing()) {
				pd.cancel();
				pd = null;
			}
		} catch (Exception e) {
		}
		// task
		checkUpdateTask = new AsyncTask<Void, Void, Boolean>() {
			// Stays null when the request throws, which onPostExecute reads as a failed request
			// rather than as already up to date.
			NVRestAPIGetClientUpdateResponse response;

			@Override
			protected void onPreExecute() {
				// Disabling the row stops repeated taps from starting overlapping checks while
				// this one runs.
				check.setEnabled(false);
				// show process
				pd = new ProgressDialog(mainActivity);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage(mainActivity.getResources().getString(R.string.pd_message_loading_str));
				pd.setCancelable(false);
				pd.setCanceledOnTouchOutside(false);
				pd.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean b;
				try {
					// Network call on the worker thread; an NVAPIException is only printed,
					// leaving response null so the result becomes false.
					response = NVRestFactory.getRestClient().getClientUpdate();
				} catch (NVAPIException e) {
					e.printStackTrace();
				}
				if (response == null) {
					b = false;
				} else {
					// An update exists only when the server's code is strictly greater: server 12
					// and installed 10 gives true, while 10 and 10 gives false.
					int latestCode = response.clientVersion.vcode;
					int localCode = NVBusinessUtilA.getAppVersionCode(mainActivity);
					b = latestCode > localCode;
				}
				return b;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				check.setEnabled(true);
				if (pd != null && pd.isShowing()) {
					pd.cancel();
					pd = null;
				}
				// Three outcomes: no response shows a request error, false shows an already-latest
				// notice, true offers browser, store or cancel.
				if (response == null) {
					NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.local_err_invalid_requestmaker, mainActivity).show();
				} else if (!result) {
					NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.more_version_latest, mainActivity).show();
				} else {
					new AlertDialog.Builder(mainActivity).setCancelable(false).setTitle(R.string.ok_alert_title).setMessage(R.string.more_update_notice)
							.setPositiveButton(R.string.more_update_browser, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Uri uri = Uri.parse(getString(R.string.more_app_down_url));
									Intent i = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(i);
								}
							}).setNeutralButton(R.string.more_update_googleplay, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try{
										// Opens the store listing for this package; if no app
										// handles the market scheme, startActivity throws and a
										// toast is shown instead.
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
									}catch(Exception e){
										Toast.makeText(mainActivity, R.string.more_gplay_available, Toast.LENGTH_LONG).show();
										e.printStackTrace();
									}
								}
							}).setNegativeButton(R.string.cancel_str, null).show();
				}
			}
		};
		checkUpdateTask.execute();
	}

	@Override
	protected void onStart() {
		Log.d("MyLOG", "onStart "+this);
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d("MyLOG", "onResume "+this);
		super.onResume();
		// Rereads the stored credential on every resume so the label follows the current login; if
		// loading fails, the label keeps its previous text.
		try {
			this.more_username.setText(getResources().getString(R.string.more_username_pre_str) + NVRestFactory.getKeyManager().loadUserCredential().username);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		Log.d("MyLOG", "onPause "+this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d("MyLOG", "onStop "+this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d("MyLOG", "onDestroy "+this);
		super.onDestroy();
	}

}
