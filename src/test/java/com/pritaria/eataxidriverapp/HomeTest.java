/*
 * Exercises the home screen: the status, driver and queue buttons, the status dialog with its
 * elapsed-time text, and the screens opened for stored statuses. It also covers the overlay,
 * location and GPS checks that must pass before AutoService starts, and logout. Some cases reach
 * the screen through home(), which logs in and launches the recorded intent. The others set
 * get_options to false and build HomeActivity directly, without logging in. Logout goes through a
 * confirm dialog and a web call, so those cases settle before asserting.
 */
package com.pritaria.eataxidriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Button;

import com.pritaria.eataxidriverapp.service.AutoService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Collections;

public class HomeTest extends HostTest {

	private String text(HomeActivity home, int id) {
		return ((Button) home.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the status dialog with a click each time, so every read comes from a freshly shown
	 * dialog.
	 */
	private String lastStatus(HomeActivity home) {
		home.findViewById(R.id.btnDriverStatus).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((Button) dialog.findViewById(R.id.btnLastStatus)).getText().toString();
	}

	@Test
	public void showsStatusDriverQueueAndStartsAutoService() throws Exception {
		HomeActivity home = home();
		assertEquals("Free", text(home, R.id.btnCurrentStatus));
		assertEquals("Driver: anna", text(home, R.id.btnDriverNo));
		// Opening the screen is enough for it to ask Android to start AutoService.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AutoService.class.getName(), service.getComponent().getClassName());

		startAutoService();
		settle();
		// Five seconds let the screen's own polling show the queue position and total that the
		// service stored.
		pass(5);
		assertEquals("1 of 1", text(home, R.id.btnDriverQueue));
		assertTrue(lastStatus(home).startsWith("Last status: Active: "));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// No GPS fix was simulated, so both coordinates read 0.0.
		assertEquals("Location: 0.0, 0.0",
				((Button) dialog.findViewById(R.id.btnCurrentLocation)).getText().toString());
	}

	@Test
	public void statusDialogSaysHowLongAgo() throws Exception {
		prefs().edit().putBoolean("get_options", false).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		long now = System.currentTimeMillis();
		// Each elapsed time sits half a second past a whole second, so the milliseconds between
		// writing and reading cannot drop a second: 5500 ms shows as 5 seconds.
		prefs().edit().putLong("status_time", now - 5500).commit();
		assertEquals("Last status: Active: 5 seconds", lastStatus(home));
		prefs().edit().putLong("status_time", now - 65500).commit();
		// 65500 ms is 65 s, which is 1 minute and 5 seconds.
		assertEquals("Last status: Active: 1 minutes and 5 seconds", lastStatus(home));
		prefs().edit().putLong("status_time", now - 3725500).commit();
		// 3725500 ms is 3725 s, that is 3600 + 120 + 5, so 1 hour, 2 minutes and 5 seconds.
		assertEquals("Last status: Active: 1 Hours 2 Minutes and 5 Seconds", lastStatus(home));
	}

	@Test
	public void eachStoredStatusShowsItsLabelOrScreen() throws Exception {
		prefs().edit().putBoolean("get_options", false).putString("recess", "Pause").commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The codes follow Utils.Status: BUSY 3, BREAK 5, RECESS 6, PROBLEMS 4, INACTIVE 2. With
		// the recess label set to Pause, codes 5 and 6 both show Pause.
		String[] labels = { "Busy", "Pause", "Pause", "Problems", "Inactive" };
		{
			int[] codes = { 3, 5, 6, 4, 2 };
			for (int i = 0; i < codes.length; i++) {
				prefs().edit().putInt("current_driver_status", codes[i]).commit();
				home.updateStatus();
				assertEquals(labels[i], text(home, R.id.btnCurrentStatus));
			}
		}
		// Drops the intents recorded so far, so the next read is the screen opened for status 9.
		shadowOf(app).clearNextStartedActivities();
		// Status 9 (POSITIVE) opens the finished-job screen. Status 8 (ACCEPTED) opens the
		// positive screen, which gets the stored address as an extra.
		prefs().edit().putInt("current_driver_status", 9).commit();
		home.updateStatus();
		assertEquals(FinishedActivity.class.getName(), nextStarted().getComponent().getClassName());
		prefs().edit().putInt("current_driver_status", 8).putString("address1", "1 High Street").commit();
		home.updateStatus();
		Intent positive = nextStarted();
		assertEquals(PositiveActivity.class.getName(), positive.getComponent().getClassName());
		assertEquals("1 High Street", positive.getStringExtra("address1"));
	}

	@Test
	public void asksForOverlayLocationAndGpsBeforeStartingAutoService() throws Exception {
		prefs().edit().putBoolean("get_options", false).commit();
		// Without overlay permission the screen asks for it and does not start AutoService yet.
		ShadowSettings.setCanDrawOverlays(false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent overlay = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
		assertNull(shadowOf(app).getNextStartedService());
		ShadowSettings.setCanDrawOverlays(true);
		// The service starts once the setting allows overlays, even though the result code is a
		// cancel.
		shadowOf(home).receiveResult(overlay, Activity.RESULT_CANCELED, null);
		assertEquals(AutoService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Next, fine location is denied and GPS is off. The screen requests the permission, alerts
		// that GPS is disabled, and starts nothing.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
				shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(app.getString(R.string.gps_disabled_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Granting the permission with GPS now on starts the service.
		home.onRequestPermissionsResult(0, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(AutoService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void logoutKeepsOnlyLoginFieldsAndStopsEverything() throws Exception {
		HomeActivity home = home();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, AutoService.class);
		// Lists AutoService as running, so Utils.checkAutoService finds it and logout stops it.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		home.findViewById(R.id.btnLogout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		// Logout clears every other key, leaving exactly these two.
		assertEquals(2, prefs().getAll().size());
		assertEquals("anna", prefs().getString("username", null));
		assertEquals("ACME Taxi", prefs().getString("company_name", null));
		assertEquals(AutoService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertTrue(home.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void logoutTimingOutSaysSoOnTheScreen() throws Exception {
		HomeActivity home = home();
		// The socket is bound but never answers, so the logout call waits until it times out. It
		// stays open until settle has returned.
		try (ServerSocket silent = new ServerSocket(0)) {
			prefs().edit().putString("login_url",
					"http://localhost:" + silent.getLocalPort() + "/acme/Service.asmx").commit();
			home.findViewById(R.id.btnLogout).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
		}
		// A failed logout shows the time-out alert and a toast, and the driver stays logged in.
		assertEquals("Server Time Out,Try Again",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(app.getString(R.string.try_again_text), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("logged_in", false));
	}
}
