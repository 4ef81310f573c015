/*
 * Robolectric tests of MainActivity's start counting, dialogs, light toggle, menu, back key and
 * lifecycle. Each test seeds the app_prefs preferences through start, builds the activity and
 * idles the main looper so posted work runs. It then checks preferences, window flags, dialogs,
 * started intents, and ad requests read back from MyAdManager's log lines under the app tag. setUp
 * makes the switch sound playable, captures each player created, and marks the new-apps check as
 * just done. The static helpers are shared with MyNewAppsCheckerTest.
 */
package de.lanrotro.uvlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Colours expected at a pixel of the light bitmap when it is off and when it is on.
	 */
	private static final int OFF_COLOR = Color.parseColor("#0A0A0C");
	private static final int ON_COLOR = Color.parseColor("#3320B8");

	/**
	 * The last MediaPlayer the activity created, set by the create listener. A different one after
	 * restart shows that the player was rebuilt.
	 */
	private MediaPlayer player;

	@Before
	public void setUp()
	{
		Context app = RuntimeEnvironment.getApplication();
		// Gives the switch-on sound a 100 ms duration and no preparation delay, so the shadow
		// player can load and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.swich_on),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		// no new-apps request from the later starts here
		prefs().edit().putInt("appLastNewMsg", (int) (System.currentTimeMillis() / 1000)).commit();
	}

	static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
	}

	/** Starts MainActivity after the given number of starts, the cookies accepted or not. */
	static ActivityController<MainActivity> start(int startsBefore, boolean cookiesAccepted)
	{
		// commit writes synchronously, so the values are in place before the activity reads them.
		prefs().edit().putInt("appStartCounter", startsBefore).putBoolean("appAcceptCookies", cookiesAccepted).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs what the activity posted to the main looper during setup, such as dialogs, before
		// the caller inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Runs the work the click posted to the main looper before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int lightPixel(MainActivity activity)
	{
		ImageView light = activity.findViewById(R.id.ivUvLight);
		// Needs the light to hold a BitmapDrawable, so this is only called while the light is
		// drawn. After stop the drawable is null.
		return ((BitmapDrawable) light.getDrawable()).getBitmap().getPixel(2, 2);
	}

	@Test
	public void startCountsAndDrawsTheLightOffAtDisplaySize()
	{
		// appStartFirst is preset to 5 and must survive, because only a first start writes it.
		// Three starts before make the counter 4.
		prefs().edit().putInt("appStartFirst", 5).commit();
		MainActivity activity = start(3, true).get();

		assertEquals(4, prefs().getInt("appStartCounter", 0));
		assertEquals(5, prefs().getInt("appStartFirst", 0));
		// Allows five seconds between the stored start time, in seconds, and now.
		assertTrue(prefs().getInt("appStartLast", 0) >= System.currentTimeMillis() / 1000 - 5);
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		ImageView light = activity.findViewById(R.id.ivUvLight);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, ((BitmapDrawable) light.getDrawable()).getBitmap().getWidth());
		assertEquals(OFF_COLOR, lightPixel(activity));
	}

	@Test
	public void firstStartStoresItsTime()
	{
		start(0, true);

		assertEquals(1, prefs().getInt("appStartCounter", 0));
		// On a first start the first-start time equals the last-start time. The -1 default keeps a
		// missing last-start time from matching a missing first-start time.
		assertEquals(prefs().getInt("appStartLast", -1), prefs().getInt("appStartFirst", 0));
	}

	@Test
	public void cookieDialogYesIsStoredAndNotAskedAgain()
	{
		start(0, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_acceptcookies_question), shadowOf(dialog).getMessage());
		// No ad is requested while the cookie question is open. Accepting requests ad type 0, and
		// a later start with cookies stored asks nothing and requests it again.
		assertEquals(0, adRequests());
		click(dialog, AlertDialog.BUTTON_POSITIVE);

		assertTrue(prefs().getBoolean("appAcceptCookies", false));
		assertEquals(1, adRequests());
		// Clears the remembered dialog, so the null check below concerns only the new start.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, adRequests());
	}

	/** The ads that MainActivity has asked the ad manager to load so far. */
	private static long adRequests()
	{
		// Counts only type 0 requests made by MainActivity, matched on the tail of MyAdManager's
		// log line.
		return ShadowLog.getLogsForTag("de.lanrotro.uvlight").stream().filter(log -> log.msg.endsWith("MainActivity: loadAd 0")).count();
	}

	@Test
	public void cookieDialogExitFinishesAndStoresNothing()
	{
		MainActivity activity = start(0, false).get();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);

		assertTrue(activity.isFinishing());
		assertFalse(prefs().getBoolean("appAcceptCookies", false));
	}

	@Test
	public void rateDialogAtTheTenthStartOpensTheMarket()
	{
		// Nine starts before make this the tenth start, which shows the rating question instead of
		// the cookie one.
		MainActivity activity = start(9, true).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_ratemarket_question), shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_POSITIVE);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=de.lanrotro.uvlight", intent.getDataString());
	}

	@Test
	public void rateDialogOnlyAtTenTwentyAndThirty()
	{
		// Ten starts before make this the eleventh start, which shows no dialog. Nineteen before
		// make it the twentieth, which shows one.
		start(10, true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		start(19, true);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tapSwitchesTheLightOnAndOff()
	{
		MainActivity activity = start(0, true).get();
		ImageView light = activity.findViewById(R.id.ivUvLight);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

		light.performClick();
		assertEquals(ON_COLOR, lightPixel(activity));
		// Switching on vibrates for 25 ms, sets full brightness, plays the sound and asks for ad
		// type 1 with delay 2250 and chance 10.
		assertEquals(25, shadowOf(vibrator).getMilliseconds());
		assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertTrue(player.isPlaying());
		assertTrue(ShadowLog.getLogsForTag("de.lanrotro.uvlight").stream().anyMatch(log -> log.msg.endsWith("loadAd 1 2250 10")));

		light.performClick();
		assertEquals(OFF_COLOR, lightPixel(activity));
		// Switching off vibrates for 15 ms and hands brightness back to the system.
		assertEquals(15, shadowOf(vibrator).getMilliseconds());
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
	}

	@Test
	public void backAsksBeforeQuitting()
	{
		MainActivity activity = start(0, true).get();
		// In the quit dialog, negative keeps the activity, positive opens MoreGamesActivity with
		// QuitApp set and finishes, and neutral finishes without starting anything.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("QuitApp", false));
		assertTrue(activity.isFinishing());

		// A fresh activity, because the previous one is finishing.
		activity = start(0, true).get();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void menuSharesOpensMoreAppsAndRates()
	{
		MainActivity activity = start(0, true).get();

		// Share wraps a plain-text ACTION_SEND intent carrying the subject and link strings in a
		// chooser.
		shadowOf(activity).clickMenuItem(R.id.menu_sharefriends);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(activity.getString(R.string.share_app_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.app_sharelink), share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.menu_moreapps);
		Intent moreApps = shadowOf(activity).getNextStartedActivity();
		assertEquals(MoreGamesActivity.class.getName(), moreApps.getComponent().getClassName());
		// From the menu the intent carries no QuitApp extra, unlike the quit path checked in
		// backAsksBeforeQuitting.
		assertFalse(moreApps.hasExtra("QuitApp"));

		shadowOf(activity).clickMenuItem(R.id.menu_rateapp);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(activity.getString(R.string.app_marketlink), rate.getDataString());
	}

	@Test
	public void stopReleasesAndResumeDrawsTheLightInItsState()
	{
		ActivityController<MainActivity> controller = start(0, true);
		MainActivity activity = controller.get();
		ImageView light = activity.findViewById(R.id.ivUvLight);
		light.performClick();
		MediaPlayer before = player;

		// Stopping removes the light drawable and releases the player, leaving it in the END
		// state. Resuming redraws the light still on and creates a new player.
		controller.pause().stop();
		assertNull(light.getDrawable());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());

		controller.restart().resume();
		assertEquals(ON_COLOR, lightPixel(activity));
		assertNotEquals(before, player);
	}
}
