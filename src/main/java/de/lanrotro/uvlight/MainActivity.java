/*
 * Shows a full-screen light panel with the screen kept on, which the user toggles by tapping. Each
 * tap flips isLightOn, redraws the gradient bitmap from drawLight, plays a sound, vibrates and
 * raises or restores window brightness. onCreate counts launches in the app_prefs store and, from
 * that count, shows a consent dialog, a rating prompt or starts a new-apps check. onResume builds
 * the bitmap, media player and vibrator, and onStop releases them, so the two stay paired. Every
 * lifecycle step is forwarded to the ad manager, and the back key goes through a quit dialog.
 */
package de.lanrotro.uvlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import de.lanrotro.uvlight.helper.MyAdManager;
import de.lanrotro.uvlight.helper.MyHelper;
import de.lanrotro.uvlight.helper.MyNewAppsChecker;

public class MainActivity extends Activity
{
	private static final String APP_TAG = "de.lanrotro.uvlight";
	/**
	 * Seconds since the epoch, taken once when the activity object is constructed. It is the
	 * launch time stored in preferences and the start point for the ad timing in the tap handler.
	 */
	private final Integer timeNow = (int) (System.currentTimeMillis() / 1000);
	/**
	 * In seconds, to match timeNow. A new-apps check needs the stored last check time plus 86400
	 * to be no later than timeNow.
	 */
	private static final int newAppCheckDelay = 24 * 60 * 60; // 24-hour

	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private int displayWidth;
	private int displayHeight;
	private float displayScale;

	private Typeface layoutFontFace;
	private ImageView ivUvLight = null;
	private Vibrator vibrator = null;
	private MediaPlayer mp = null;
	/**
	 * Kept across onStop and onResume, so the rebuilt bitmap shows the light in the same state as
	 * before.
	 */
	private boolean isLightOn = false;

	private Context context;
	private MyAdManager myAdManager;

	/**
	 * The ad manager is built here, before onCreate, so every lifecycle callback can forward to it
	 * from the first one on.
	 */
	public MainActivity()
	{
		context = this;
		myAdManager = new MyAdManager(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate MainActivity");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main_activity);

		final MyHelper myHelper = new MyHelper(this);

		// Indexes 0 and 1 match the ids this activity later passes to loadAd: 0 at launch and 1 on
		// each tap.
		myAdManager.initAdTypes[0] = true;
		myAdManager.initAdTypes[1] = true;
		myAdManager.onCreate();

		// check prefs: start counter, first start, last start, last message
		SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		int prefsStartCounter = prefs.getInt("appStartCounter", 0);
		int prefsStartFirst = prefs.getInt("appStartFirst", 0);
		int prefsLastNewAppCheck = prefs.getInt("appLastNewMsg", 0);
		boolean prefsAcceptCookies = prefs.getBoolean("appAcceptCookies", false);

		// increment app start counter
		prefsStartCounter++;
		// appStartFirst is written only while its stored value is 0 or less, so it keeps the first
		// launch time. appStartLast is overwritten on every launch.
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt("appStartCounter", prefsStartCounter);
		if (prefsStartFirst <= 0)
			prefEditor.putInt("appStartFirst", timeNow);
		prefEditor.putInt("appStartLast", timeNow);
		prefEditor.apply();

		// Until the user agrees, no ad is requested here, and choosing exit finishes the activity.
		// show() does not block, so the rating dialog below can appear on top of this one.
		if (!prefsAcceptCookies)
		{
			AlertDialog.Builder dlgAcceptCookies = new AlertDialog.Builder(this);
			dlgAcceptCookies.setIcon(android.R.drawable.ic_dialog_alert);
			dlgAcceptCookies.setTitle(getResources().getString(R.string.app_name));
			dlgAcceptCookies.setMessage(getResources().getString(R.string.dialog_acceptcookies_question));
			dlgAcceptCookies.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					SharedPreferences.Editor prefEdit = getSharedPreferences("app_prefs", MODE_PRIVATE).edit();
					prefEdit.putBoolean("appAcceptCookies", true);
					prefEdit.apply();

					myAdManager.loadAd(0);
					dialog.dismiss();
				}
			});
			dlgAcceptCookies.setNegativeButton(getResources().getString(R.string.dialog_button_exit), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					finish();
				}
			});
			AlertDialog dialog = dlgAcceptCookies.create();
			dialog.show();
		}
		else
		{
			// directly request an ad so that we can use it later if needed
			myAdManager.loadAd(0);
		}

		// rate the app dialog (10, 20 and 30 start counts)
		if (prefsStartCounter == 10 || prefsStartCounter == 20 || prefsStartCounter == 30)
		{
			// Shown only when the incremented counter is exactly 10, 20 or 30. At those counts the
			// new-apps check is skipped, because it sits in the else branch.
			AlertDialog.Builder dlgRateApp = new AlertDialog.Builder(this);
			dlgRateApp.setIcon(android.R.drawable.ic_dialog_alert);
			dlgRateApp.setTitle(getResources().getString(R.string.app_name));
			dlgRateApp.setMessage(getResources().getString(R.string.dialog_ratemarket_question));
			dlgRateApp.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
					startActivity(intent);
					dialog.dismiss();
				}
			});
			dlgRateApp.setNegativeButton(getResources().getString(R.string.dialog_button_no), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
			AlertDialog dialog = dlgRateApp.create();
			dialog.show();
		}
		// check for newer app messages (from start count 2)
		else if (prefsStartCounter >= 2 && myHelper.isNetworkConnected() && (prefsLastNewAppCheck + newAppCheckDelay <= timeNow))
		{
			// Reached from the second launch on, with a network connection, once the delay has
			// passed. For example, a last check at 1000 allows a new check when timeNow is 87400
			// or later.
			MyNewAppsChecker myNewAppsChecker = new MyNewAppsChecker(this);
			myNewAppsChecker.doRequest(getResources().getString(R.string.app_newjson));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.i(APP_TAG, "onResume MainActivity");

		// The display size is read on each resume, so drawLight sizes its bitmap to the screen as
		// it is at that moment.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		displayScale = displayWidth / 1080f;

		try
		{
			// If the asset cannot be loaded, the default typeface is used instead.
			layoutFontFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		}
		catch (Exception e)
		{
			Log.e(APP_TAG, "Typeface.createFromAsset: " + e);
			layoutFontFace = Typeface.DEFAULT;
		}

		// After onStop the vibrator is null and is fetched again. After a pause alone it still
		// exists, and any running vibration is cancelled.
		if (vibrator == null)
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		else
			vibrator.cancel();

		ivUvLight = findViewById(R.id.ivUvLight);
		// The bitmap follows isLightOn, so a resumed activity shows the light in its last state.
		ivUvLight.setImageBitmap(drawLight(isLightOn));
		// Recreated on every resume because onStop releases it. After a pause alone the old one is
		// still here and is released first.
		if (mp != null)
			mp.release();
		mp = MediaPlayer.create(getApplicationContext(), R.raw.swich_on);
		ivUvLight.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each tap flips the state and then applies it in order: sound (skipped while
				// still playing), a 25 ms vibration when turning on or 15 ms when turning off, a
				// new bitmap, then brightness. The last argument of the following loadAd call is
				// 30 once at least 15 seconds have passed since the activity was constructed, and
				// 10 before that.
				isLightOn = !isLightOn;
				Log.d(APP_TAG, "swich light " + (isLightOn ? "on" : "off"));

				// play switch sound
				if (!(mp == null || mp.isPlaying()))
					mp.start();

				// do haptic feedback
				if (vibrator != null)
					vibrator.vibrate(isLightOn ? 25 : 15);

				// draw lights
				if (ivUvLight != null)
					ivUvLight.setImageBitmap(drawLight(isLightOn));

				// change brightness
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// 1.0f is full brightness. BRIGHTNESS_OVERRIDE_NONE hands brightness back to the
				// system setting when the light is off.
				lp.screenBrightness = isLightOn ? 1.0f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
				getWindow().setAttributes(lp);

				// maybe show an ad
				myAdManager.loadAd(1, 150 * 15, (timeNow + 15 <= System.currentTimeMillis() / 1000) ? 30 : 10);
			}
		});

		myAdManager.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.i(APP_TAG, "onPause MainActivity");
		myAdManager.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.i(APP_TAG, "onStop MainActivity");
		myAdManager.onStop();

		// Releases what onResume builds: the vibrator, the media player and the light bitmap. Each
		// field is set to null so onResume knows to create it again.
		if (vibrator != null)
		{
			vibrator.cancel();
			vibrator = null;
		}

		if (mp != null)
		{
			mp.stop();
			mp.release();
			mp = null;
		}

		if (ivUvLight != null)
		{
			// The drawable is taken before the view is cleared, so its bitmap can still be
			// recycled afterwards. A full-screen ARGB_8888 bitmap uses width × height × 4 bytes,
			// for example about 8.3 MB at 1080 × 1920.
			BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivUvLight.getDrawable();
			ivUvLight.setImageBitmap(null);
			ivUvLight.setImageDrawable(null);
			ivUvLight = null;

			if (tmpBitmapDrawable != null)
			{
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();

				if (tmpBitmap != null && !tmpBitmap.isRecycled())
					tmpBitmap.recycle();
			}
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy MainActivity");
		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState MainActivity");
		myAdManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.i(APP_TAG, "onRestoreInstanceState MainActivity");
		// The ad manager restores its state before super runs.
		myAdManager.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Fills the whole bitmap with maxColor, then paints three vertical bands, each a sixth of the
	 * width, centred at one quarter, one half and three quarters of the width. isOn only chooses
	 * the two colours. At 1080 px wide, the bands are 180 px and start at x = 180, 450 and 720.
	 */
	public Bitmap drawLight(boolean isOn)
	{
		Bitmap bitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		int lightWidth = (int) (displayWidth / 6f);
		int maxColor = Color.parseColor(isOn ? "#3320B8" : "#0A0A0C");
		int avgColor = Color.parseColor(isOn ? "#785CCE" : "#2F2D45");
		int posX;

		paint.setColor(maxColor);
		canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);

		for (int i = 1; i <= 3; i++)
		{
			posX = (int) (bitmap.getWidth() / 4f * i - lightWidth / 2f);
			// With no positions given, the three colours are spread evenly, so avgColor sits at
			// the band centre and maxColor at both edges. The gradient spans exactly the band, so
			// MIRROR only matters outside it.
			Shader shader = new LinearGradient(posX, 0, posX + lightWidth, 0, new int[] { maxColor, avgColor, maxColor }, null,
					Shader.TileMode.MIRROR);

			paint.setShader(shader);
			canvas.drawRect(posX, 0, posX + lightWidth, bitmap.getHeight(), paint);
		}

		return bitmap;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is not passed to super, so it does not close the activity by itself. The
		// quit dialog decides what happens.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			quitApp();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Offers three choices. Yes opens MoreGamesActivity with the QuitApp extra and finishes this
	 * activity with no transition animation. No thanks finishes it. Cancel only closes the dialog.
	 */
	public void quitApp()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_quitapp));
		builder.setMessage(getResources().getString(R.string.dialog_quitapp_morequestion));
		// "load more apps"
		builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Log.d(APP_TAG, "load more apps (user clicked yes)");

				// start MoreGamesActivity
				// MoreGamesActivity, more apps, exit app
				Intent intent = new Intent(context, MoreGamesActivity.class);
				intent.putExtra("QuitApp", true);
				startActivity(intent);
				finish();
				// Make "animation None"
				overridePendingTransition(0, 0);
			}
		});
		// Close
		builder.setNeutralButton(getResources().getString(R.string.dialog_button_nothanks), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Log.d(APP_TAG, "quit app");
				finish();
			}
		});
		// Cancel
		builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Log.d(APP_TAG, "cancel quit");
			}
		});
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.defaultmenu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for every item, including unknown ids, so no selection is passed on to
		// super.
		switch (item.getItemId())
		{
		// share
			case R.id.menu_sharefriends:
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink));
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
				break;
			// More apps
			case R.id.menu_moreapps:
				Intent intentGP = new Intent(this, MoreGamesActivity.class);
				startActivity(intentGP);
				break;
			// Rate app
			case R.id.menu_rateapp:
				Intent intentRate = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(getResources().getString(R.string.app_marketlink)));
				startActivity(intentRate);
				break;
			// menu item not found
			default:
				break;
		}

		return true;
	}
}
