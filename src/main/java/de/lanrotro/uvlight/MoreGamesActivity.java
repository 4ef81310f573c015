/*
 * Shows a web page of more apps in a WebView and falls back to a bundled offline page with a toast
 * when loading fails. The QuitApp extra chooses between two modes. Opened from the quit dialog, it
 * requests ad type 2 during creation and leaves the back key to the default handling. Opened from
 * the menu, it requests that ad when back is pressed and then finishes. Lifecycle calls are
 * forwarded to its own ad manager.
 */
package de.lanrotro.uvlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.lanrotro.uvlight.helper.MyAdManager;

public class MoreGamesActivity extends Activity
{
	private static final String APP_TAG = "de.lanrotro.uvlight";
	private Context context;
	private MyAdManager myAdManager;
	private boolean isQuitApp = false;

	public MoreGamesActivity()
	{
		context = this;
		myAdManager = new MyAdManager(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate MoreGamesActivity");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_activity);

		// Only ad type 2 is used in this activity, matching every loadAd call below.
		myAdManager.initAdTypes[2] = true;
		myAdManager.onCreate();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras, isQuitApp stays false and the activity runs in menu mode.
		if (bundle != null)
			isQuitApp = bundle.getBoolean("QuitApp", false);

		if (isQuitApp)
			myAdManager.loadAd(2);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.i(APP_TAG, "onResume MoreGamesActivity");

		// The client, the settings and the page load are all applied again on every resume.
		WebView wvBrowser = findViewById(R.id.wvBrowser);

		wvBrowser.setWebViewClient(new WebViewClient()
		{
			// On a load error this older overload swaps in the bundled offline page and shows a
			// toast.
			@Override
			@SuppressWarnings("deprecation")
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Log.d(APP_TAG, "webview-error: " + errorCode);
				view.loadUrl("file:///android_asset/html/offline.html");
				Toast.makeText(context, getResources().getString(R.string.app_moreappsbydeveloper_offline), Toast.LENGTH_LONG).show();
			}
		});
		wvBrowser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wvBrowser.getSettings().setJavaScriptEnabled(true);
		wvBrowser.getSettings().setSupportMultipleWindows(false);
		wvBrowser.getSettings().setSupportZoom(false);
		wvBrowser.setScrollbarFadingEnabled(true);
		wvBrowser.setVerticalScrollBarEnabled(false);

		wvBrowser.loadUrl(getResources().getString(R.string.app_moreappsbydeveloper));

		myAdManager.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.i(APP_TAG, "onPause MoreGamesActivity");
		myAdManager.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.i(APP_TAG, "onStop MoreGamesActivity");
		myAdManager.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy MoreGamesActivity");
		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState MoreGamesActivity");
		myAdManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.i(APP_TAG, "onRestoreInstanceState MoreGamesActivity");
		myAdManager.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// In quit mode this check fails, so the back key goes to super's default handling with no
		// ad request.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !isQuitApp)
		{
			// request an ad so that we can use it later if needed
			myAdManager.loadAd(2);
			finish();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}
}
