package com.pritaria.eataxidriverapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.pritaria.eataxidriverapp.service.AutoService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/*
 * The host's part for the tests: a fresh stand-in dispatch service on a free port of this machine
 * with the proxy setting that points the fixed company-list hosts at it, the device's grants and
 * sound, running the main looper, and launching what the app asked Android to start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	// The app's background tasks run on real threads; the host counts those started and those
	// still running.
	private static final ExecutorService threads = Executors.newCachedThreadPool();
	private static final AtomicInteger running = new AtomicInteger();
	protected static final AtomicInteger started = new AtomicInteger();

	protected Application app;
	protected int port;
	private Process server;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		port = freePort();
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/server/DispatchServer.java", "" + port, "stubs/server/dispatch.txt")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("localhost", port)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(50);
			}
		}
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			started.incrementAndGet();
			threads.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ app.getPackageName() + "/" + R.raw.vibertone), new ShadowMediaPlayer.MediaInfo(600, 0));
	}

	@After
	public void stopServer() {
		server.destroy();
	}

	protected static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("MyPrefs", 0);
	}

	/* Runs the main looper until the condition holds */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/* Runs the main looper until every web service call has come back */
	protected void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			boolean quiet = running.get() == 0;
			shadowOf(Looper.getMainLooper()).idle();
			if (quiet && running.get() == 0) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/* Lets the clock run on, for the screens' and the service's polling */
	protected void pass(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/* Starts the activity of the next recorded intent */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launchNext() throws Exception {
		Intent next = nextStarted();
		Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, next).setup().get();
		settle();
		return activity;
	}

	/* The screen the launcher starts, once its company list has come back */
	protected LoginActivity launchLogin() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		settle();
		return login;
	}

	protected LoginActivity login(String company, String user, String password) throws Exception {
		LoginActivity login = launchLogin();
		((EditText) login.findViewById(R.id.etCompany)).setText(company);
		((EditText) login.findViewById(R.id.etUsername)).setText(user);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		settle();
		return login;
	}

	/* Anna of ACME Taxi logged in, on the home screen */
	protected HomeActivity home() throws Exception {
		login("ACME Taxi", "anna", "anna-pass");
		return launchNext();
	}

	protected AutoService startAutoService() {
		return Robolectric.buildService(AutoService.class).create().startCommand(0, 1).get();
	}

	/* The dispatcher's side of the stand-in */
	protected void dispatch(String request) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/acme/dispatch/"
				+ request).openConnection();
		c.setRequestMethod("POST");
		if (c.getResponseCode() != 200) throw new AssertionError("dispatch " + request);
		c.disconnect();
	}

	/* A logged-in driver whose service has been offered a job: the new-job screen is asked for */
	protected void jobOffered(String job) throws Exception {
		login("ACME Taxi", "anna", "anna-pass");
		nextStarted();
		dispatch("job?" + job);
		startAutoService();
		waitFor(() -> prefs().getBoolean("job_status", false));
	}
}
