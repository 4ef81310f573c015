/*
 * Reports whether the device has a connected network, asking the system connectivity service
 * through the context given at construction.
 */
package de.lanrotro.uvlight.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyHelper
{
	private Context context;

	public MyHelper(Context context)
	{
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	public boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both end as null, so either case yields false
		// instead of throwing.
		NetworkInfo networkInfo = (cm == null) ? null : cm.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnected();
	}
}
