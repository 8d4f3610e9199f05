/*
 * Shows a partners page in a WebView, using the online address when it answers and a local one
 * otherwise. onCreate reads both addresses from string resources, hides the navbar's next button,
 * makes back finish the activity and starts loadUrlTask. The task probes the online address with a
 * short HTTP GET off the UI thread, then loads whichever address applies. The loading view shown
 * before the probe is hidden, and the WebView revealed, once a page finishes.
 */
package com.melsatra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melsatra.archos.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PartnersActivity extends Activity {

	private String netWorkUrl = "";

	private String localUrl = "";

	private WebView mWebView;

	private View mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.partners_main_layout);
		findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
		netWorkUrl = getString(R.string.partners_online_url);
		localUrl = getString(R.string.partners_local_url);

		mLoading = findViewById(R.id.loading);
		mWebView = (WebView) findViewById(R.id.partners_webview);
		// onPageFinished swaps the loading view for the WebView. It fires for whichever URL the
		// task loaded, so the loading view also clears for the local fallback.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mLoading.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.navbar_back_button_tv).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		loadUrlTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// pauseTimers and resumeTimers act on every WebView in the process, not only this one, so
		// they are paired with this activity's pause and resume.
		mWebView.resumeTimers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWebView.pauseTimers();
	}

	void loadUrlTask() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mLoading.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				HttpParams httpParameters = new BasicHttpParams();
				// Five seconds to connect and five for each socket read bound the probe, after
				// which the fallback page is used.
				int timeoutConnection = 5000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams
						.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpUriRequest request = new HttpGet(netWorkUrl);
				Boolean isConnected = false;
				try {
					HttpResponse response = client.execute(request);
					// Only an exact 200 counts as online; a redirect, an error status or any
					// exception leaves isConnected false.
					isConnected = response.getStatusLine().getStatusCode() == 200;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sits after the try, so the connection manager is shut down after both success
				// and failure.
				client.getConnectionManager().shutdown();
				return isConnected;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Each branch clears the current view, loads the chosen address and clears
				// history; only the address differs.
				if (result) {
					mWebView.clearView();
					mWebView.loadUrl(netWorkUrl);
					mWebView.clearHistory();
				} else {
					mWebView.clearView();
					mWebView.loadUrl(localUrl);
					mWebView.clearHistory();
				}
			}
		};
		task.execute();
	}
}
