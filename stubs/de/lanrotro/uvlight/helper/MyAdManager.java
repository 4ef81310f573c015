/*
 * Stand-in for the ad network that the app shows its ads from: no ad SDK can be had here. It shows
 * no ad and only logs what the activities ask of it.
 */
package de.lanrotro.uvlight.helper;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class MyAdManager
{
	private static final String APP_TAG = "de.lanrotro.uvlight";
	/**
	 * The ad types that an activity uses (0, 1 and 2).
	 */
	public boolean[] initAdTypes = new boolean[3];
	private Activity activity;

	public MyAdManager(Activity activity)
	{
		this.activity = activity;
	}

	public void onCreate()
	{
		log("onCreate");
	}

	public void onResume()
	{
		log("onResume");
	}

	public void onPause()
	{
		log("onPause");
	}

	public void onStop()
	{
		log("onStop");
	}

	public void onDestroy()
	{
		log("onDestroy");
	}

	public void onSaveInstanceState(Bundle outState)
	{
		log("onSaveInstanceState");
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		log("onRestoreInstanceState");
	}

	public void loadAd(int adType)
	{
		log("loadAd " + adType);
	}

	public void loadAd(int adType, int delay, int chance)
	{
		log("loadAd " + adType + " " + delay + " " + chance);
	}

	private void log(String what)
	{
		Log.d(APP_TAG, "MyAdManager (stand-in) " + activity.getClass().getSimpleName() + ": " + what);
	}
}
