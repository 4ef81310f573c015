/*
 * Robolectric run that takes MainActivity through setup, renders its decor view into an ARGB
 * bitmap, saves it as a PNG under target, and prints the size and the title and message of the
 * latest alert dialog.
 */
package de.lanrotro.uvlight;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would (README: mvn -B test -Dtest=AppStart), writes what its window
 * shows to target/screen.png and prints the dialog that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		View window = activity.getWindow().getDecorView();
		// After setup the decor view has its laid-out size, so the bitmap matches the window. A
		// zero width or height would make createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");

		// Only the most recent dialog is printed. With none shown, this is null and nothing is
		// printed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null)
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
	}
}
