/*
 * Robolectric tests of MoreGamesActivity: the page its WebView loads, the fallback after a load
 * error, and when ad type 2 is requested relative to the back key. askedForAd2 looks for
 * MyAdManager's log line for that request. back sends a full down-and-up back key pair and idles
 * the main looper so the resulting work runs before the assertions.
 */
package de.lanrotro.uvlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesActivityTest
{
	private static boolean askedForAd2()
	{
		// Matches only the one-argument request for type 2, since a three-argument call's line
		// ends with its chance instead.
		return ShadowLog.getLogsForTag("de.lanrotro.uvlight").stream().anyMatch(log -> log.msg.endsWith("loadAd 2"));
	}

	private static void back(MoreGamesActivity activity)
	{
		// Sends the key as the system would, down then up, so handling on either event is
		// exercised.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fromTheMenuItLoadsThePageAndBackAsksForAnAd()
	{
		MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class).setup().get();
		WebView browser = activity.findViewById(R.id.wvBrowser);

		// Started without the QuitApp extra, it loads the developer page and requests no ad until
		// back is pressed, which also finishes it.
		assertEquals(activity.getString(R.string.app_moreappsbydeveloper), shadowOf(browser).getLastLoadedUrl());
		assertFalse(askedForAd2());
		back(activity);
		assertTrue(askedForAd2());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aLoadErrorShowsTheOfflinePage()
	{
		MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class).setup().get();
		WebView browser = activity.findViewById(R.id.wvBrowser);

		// Calls the client's error callback directly with -2, the WebView host-lookup error code,
		// as if the developer page had failed to load.
		shadowOf(browser).getWebViewClient().onReceivedError(browser, -2, "host lookup", activity.getString(R.string.app_moreappsbydeveloper));
		assertEquals("file:///android_asset/html/offline.html", shadowOf(browser).getLastLoadedUrl());
		assertEquals(activity.getString(R.string.app_moreappsbydeveloper_offline), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fromTheQuitDialogItAsksForAnAdAtOnceAndBackTakesTheDefaultPath()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreGamesActivity.class).putExtra("QuitApp", true);
		MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();

		// With QuitApp set, the ad is requested during creation, and the activity stays open until
		// back finishes it.
		assertTrue(askedForAd2());
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}
}
