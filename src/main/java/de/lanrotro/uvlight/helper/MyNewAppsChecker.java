/*
 * Fetches a small JSON notice off the main thread and, back on it, decides whether to show it as a
 * dialog. doRequest starts an AsyncTask whose background step reads the whole response and parses
 * it. Any failure there is logged and becomes null, which the post-execute step ignores.
 * showNewApp compares the notice's time with the last-check time kept in the app_prefs
 * preferences, stores the current time as the new last check, and only then decides whether to
 * show the dialog.
 */
package de.lanrotro.uvlight.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import de.lanrotro.uvlight.R;

/**
 * Asks the server for a message about newer apps: one JSON object {"time": seconds since the epoch,
 * "message": text, "link": address}. A message newer than the last check is shown in a dialog.
 */
@SuppressWarnings("deprecation")
public class MyNewAppsChecker
{
	private static final String APP_TAG = "de.lanrotro.uvlight";
	/**
	 * Supplies preferences, resources, the dialog and the link start. The callback runs after the
	 * request, so the activity may already be finishing by then.
	 */
	private Activity activity;

	public MyNewAppsChecker(Activity activity)
	{
		this.activity = activity;
	}

	public void doRequest(String url)
	{
		new AsyncTask<String, Void, JSONObject>()
		{
			@Override
			protected JSONObject doInBackground(String... urls)
			{
				try
				{
					HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					try (InputStream in = connection.getInputStream())
					{
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						// Buffers the whole body before decoding, so a UTF-8 character split
						// across two reads still decodes intact.
						for (int n; (n = in.read(buffer)) > 0;)
							out.write(buffer, 0, n);
						return new JSONObject(out.toString("UTF-8"));
					}
					finally
					{
						connection.disconnect();
					}
				}
				catch (Exception e)
				{
					Log.e(APP_TAG, "new apps check " + urls[0] + ": " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject json)
			{
				if (json != null)
					showNewApp(json);
			}
		}.execute(url);
	}

	private void showNewApp(JSONObject json)
	{
		SharedPreferences prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		int lastCheck = prefs.getInt("appLastNewMsg", 0);
		// Written before the early return below, so a notice that is too old or has no message
		// still moves the last check forward. This line is reached only when a response parsed.
		prefs.edit().putInt("appLastNewMsg", (int) (System.currentTimeMillis() / 1000)).apply();

		String message = json.optString("message");
		final String link = json.optString("link");
		// A missing time reads as 0 and never counts as newer. Example: with lastCheck 1000, a
		// time of 1000 skips the dialog, while 1001 shows it if there is a message and the
		// activity is not finishing.
		if (json.optLong("time") <= lastCheck || message.isEmpty() || activity.isFinishing())
			return;

		AlertDialog.Builder dlgNewApp = new AlertDialog.Builder(activity);
		dlgNewApp.setTitle(activity.getResources().getString(R.string.app_name));
		dlgNewApp.setMessage(message);
		dlgNewApp.setPositiveButton(activity.getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				dialog.dismiss();
			}
		});
		dlgNewApp.setNegativeButton(activity.getResources().getString(R.string.dialog_button_no), null);
		dlgNewApp.create().show();
	}
}
