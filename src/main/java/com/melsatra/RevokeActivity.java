/*
 * Lets the owner share the current camera with other users and revoke those shares. onCreate takes
 * the device node from ProfileManager, builds an entry box with a share button, and builds a list
 * backed by the usernames field through an ArrayAdapter. It then runs a ShareTask with a null user
 * to fill the list. Every share or revoke goes through ShareTask, which makes the web calls off
 * the UI thread and always reads the share list again afterwards. It then replaces usernames on
 * the UI thread, so the rows show the server's state rather than a local edit.
 */
package com.melsatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceSharesRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIShareDeviceRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIUnshareDeviceRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.ProfileManager;
import com.melsatra.misc.WarningDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the current camera with a user by name, lists the users it is shared with and revokes
 * a share (tap a user).
 */
public class RevokeActivity extends Activity {
	private RevokeActivity mainActivity = null;
	private NVDeviceNode cameraNode;
	private EditText usernameEdit;
	/**
	 * The adapter is built over this very list, so it is only changed in place (clear and addAll)
	 * and never replaced.
	 */
	private final List<String> usernames = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.revoke_layout);
		cameraNode = ProfileManager.getInstance().getCurrentDeviceNode();
		// With no current device there is nothing to share; the return skips wiring views that
		// would use cameraNode.
		if(cameraNode == null) {
			finish();
			return;
		}
		TextView label = (TextView) findViewById(R.id.navbar_label_tv);
		label.setText(R.string.revoke_title_str);
		findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
		findViewById(R.id.navbar_back_button_tv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		usernameEdit = (EditText) findViewById(R.id.revoke_username_et);
		findViewById(R.id.revoke_share_bt).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = usernameEdit.getText().toString().trim();
				// Blank or whitespace-only input starts no request.
				if(username.length() > 0) {
					new ShareTask(true, username).execute();
				}
			}
		});

		ListView list = (ListView) findViewById(R.id.revoke_list_lv);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, usernames);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The name is read from usernames at tap time and kept final so the dialog's
				// listener can revoke it once confirmed.
				final String username = usernames.get(position);
				new AlertDialog.Builder(mainActivity).setMessage(getString(R.string.revoke_confirm_str, username))
						.setPositiveButton(R.string.revoke_str, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new ShareTask(false, username).execute();
							}
						}).setNegativeButton(R.string.cancel_str, null).create().show();
			}
		});
		// Initial load: share is false and username is null, so doInBackground skips both change
		// calls and only reads the shares.
		new ShareTask(false, null).execute();
	}

	/**
	 * Shares with (share true) or revokes (share false) the user, then reads the list again. A
	 * null user only reads the list.
	 */
	class ShareTask extends AsyncTask<Void, Void, NVAPIException> {
		private boolean share;
		private String username;
		private List<String> result;
		private ProgressDialog pd;

		ShareTask(boolean share, String username) {
			this.share = share;
			this.username = username;
		}

		@Override
		protected void onPreExecute() {
			pd = NVBusinessUtilA.getProgressDialogWithMessage(null, mainActivity);
			pd.show();
		}

		@Override
		protected NVAPIException doInBackground(Void... params) {
			try {
				// A name with share true shares, a name with share false unshares, and a null name
				// does neither. For example, ShareTask(false, "bob") unshares bob and then reads
				// the list.
				if(username != null && share) {
					NVRestFactory.getRestClient().shareDevice(new NVRestAPIShareDeviceRequest(cameraNode.deviceID, username));
				} else if(username != null) {
					NVRestFactory.getRestClient().unshareDevice(new NVRestAPIUnshareDeviceRequest(cameraNode.deviceID, username));
				}
				// Runs after any change, so result is the list as the server now holds it; if the
				// change throws, this read is skipped and the exception is returned.
				result = NVRestFactory.getRestClient().getDeviceShares(new NVRestAPIGetDeviceSharesRequest(cameraNode.deviceID)).usernames;
				return null;
			} catch (NVAPIException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(NVAPIException e) {
			pd.dismiss();
			// On failure, the list and the entry box stay as they were.
			if(e != null) {
				new WarningDialog(mainActivity, e).show();
				return;
			}
			// Only a successful share clears the typed name; a revoke or the first load leaves the
			// box alone.
			if(share) {
				usernameEdit.setText("");
			}
			usernames.clear();
			// A null list from the server empties the rows rather than keeping the old ones.
			if(result != null) {
				usernames.addAll(result);
			}
			adapter.notifyDataSetChanged();
		}
	}
}
