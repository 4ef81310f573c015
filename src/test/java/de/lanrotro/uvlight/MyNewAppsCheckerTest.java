/*
 * Runs MainActivity's second start against a local HTTP server that answers at the port and path
 * of the app_newjson address with a chosen status and body, counting requests. secondStart seeds
 * the last-check time, starts the activity, waits for the background check, then idles the main
 * looper so the post-execute step runs. The tests check the stored last-check time, the dialog,
 * the opened link, and that no request goes out within a day of the last check. tearDown stops the
 * server after each test so the port is free for the next.
 */
package de.lanrotro.uvlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The new-apps check as MainActivity starts it, against a server of the test's own at app_newjson. */
@RunWith(RobolectricTestRunner.class)
public class MyNewAppsCheckerTest
{
	/**
	 * Seconds since the epoch, fixed once when the class loads, so every test computes its times
	 * from the same instant.
	 */
	private static final int NOW = (int) (System.currentTimeMillis() / 1000);

	private HttpServer server;
	/**
	 * Counts requests that reach the server, which shows whether the activity asked at all.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
	}

	private void serve(int status, String body) throws Exception
	{
		URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.app_newjson));
		// Binds the loopback address on the URL's port, so the check reaches this server only if
		// app_newjson names this machine with an explicit port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
		server.createContext(url.getPath(), exchange -> {
			requests.incrementAndGet();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count, not the string length.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	/** The second start, the last check at lastCheck; waits until the check is done. */
	private static MainActivity secondStart(int lastCheck) throws Exception
	{
		MainActivityTest.prefs().edit().putInt("appLastNewMsg", lastCheck).commit();
		MainActivity activity = MainActivityTest.start(1, true).get();
		// the checker's task runs on AsyncTask's serial executor: this one runs after it
		FutureTask<Void> after = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		// Waits up to 20 s, longer than the checker's 10 s connect and read timeouts. If the check
		// is still running after that, get throws a TimeoutException and the test fails.
		after.get(20, TimeUnit.SECONDS);
		// onPostExecute is posted to the main looper, so idling runs showNewApp before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String json(int time)
	{
		return "{\"time\": " + time + ", \"message\": \"A new app\", \"link\": \"market://details?id=de.lanrotro.newapp\"}";
	}

	@Test
	public void aNewerMessageIsShownAndItsYesOpensTheLink() throws Exception
	{
		serve(200, json(NOW - 3600));
		// The last check was two days ago and the notice is one hour old, so its time is newer and
		// the dialog shows. The last check then moves to now.
		MainActivity activity = secondStart(NOW - 2 * 86400);

		assertTrue(MainActivityTest.prefs().getInt("appLastNewMsg", 0) >= NOW);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new app", shadowOf(dialog).getMessage());
		MainActivityTest.click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=de.lanrotro.newapp", intent.getDataString());
	}

	@Test
	public void aMessageOlderThanTheLastCheckIsNotShown() throws Exception
	{
		// A three-day-old notice against a check two days ago gives one request and an advanced
		// last check, but no dialog.
		serve(200, json(NOW - 3 * 86400));
		secondStart(NOW - 2 * 86400);

		assertEquals(1, requests.get());
		assertTrue(MainActivityTest.prefs().getInt("appLastNewMsg", 0) >= NOW);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aServerErrorStoresNothing() throws Exception
	{
		// A 500 status makes getInputStream throw, so the task returns null and showNewApp, the
		// only writer of the time, never runs.
		serve(500, json(NOW));
		secondStart(NOW - 2 * 86400);

		assertEquals(1, requests.get());
		assertEquals(NOW - 2 * 86400, MainActivityTest.prefs().getInt("appLastNewMsg", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noRequestWithinADayOfTheLastCheck() throws Exception
	{
		serve(200, json(NOW));
		// A check one hour ago is within a day, so the start sends no request at all.
		secondStart(NOW - 3600);

		assertEquals(0, requests.get());
	}
}
