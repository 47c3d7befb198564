/*
 * Drives AutoService against the local dispatch server and checks what each poll leaves in the
 * shared preferences and which screen it asks for. Every case logs in first and starts the
 * service. It then advances the main looper in 4-second steps, matching
 * UPDATE_INTERVAL_IN_MILLISECONDS, and settles so that the poll's web call has come back before
 * anything is asserted.
 */
package com.pritaria.eataxidriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pritaria.eataxidriverapp.service.AutoService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AutoServiceTest extends HostTest {

	private void giveGpsPosition(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	@Test
	public void reportsPositionAndOpensNewJobOnceWhenAssigned() throws Exception {
		login("ACME Taxi", "anna", "anna-pass");
		// Takes the home screen's start request off the queue, so the later nextStarted sees only
		// what the service asks for.
		nextStarted();
		startAutoService();
		settle();
		assertEquals("1", prefs().getString("queue_pos", null));
		assertEquals("1", prefs().getString("queue_total", null));

		giveGpsPosition(51.5, -0.12);
		dispatch("job?addressName=Mrs+Smith&address1=1+High+Street");
		// One 4-second step gives one poll, which reports the GPS fix and picks up the assigned
		// job, status 7 (ASSIGNED).
		pass(4);
		settle();
		assertEquals("51.5", prefs().getString("lat", null));
		assertEquals("-0.12", prefs().getString("lon", null));
		assertEquals(7, prefs().getInt("current_driver_status", 1));
		assertTrue(prefs().getBoolean("job_status", false));
		assertEquals(NewJobActivity.class.getName(), nextStarted().getComponent().getClassName());

		// A second poll with the job still assigned must not ask for the new-job screen again.
		pass(4);
		settle();
		assertNull(nextStarted());
	}

	@Test
	public void statusTimeMovesOnlyWhenTheStatusChanges() throws Exception {
		login("ACME Taxi", "anna", "anna-pass");
		prefs().edit().putLong("status_time", 123).commit();
		startAutoService();
		settle();
		// The first reply leaves the status unchanged, so the stored time stays at 123.
		assertEquals(123, prefs().getLong("status_time", 0));

		dispatch("job?addressName=Mrs+Smith");
		pass(4);
		settle();
		assertTrue(prefs().getLong("status_time", 0) > 123);
	}

	@Test
	public void startedTwicePollsOnce() throws Exception {
		login("ACME Taxi", "anna", "anna-pass");
		// Two start commands on one service instance must still start only one background call per
		// interval.
		Robolectric.buildService(AutoService.class).create().startCommand(0, 1).startCommand(0, 2);
		settle();
		int before = started.get();
		pass(4);
		settle();
		assertEquals(1, started.get() - before);
	}

	@Test
	public void replyWithoutStatusChangesNothing() throws Exception {
		login("ACME Taxi", "anna", "anna-pass");
		// Driver 99 gets a reply with no status, so status 6 stays and, with no GPS fix given, the
		// latitude reads 0.0.
		prefs().edit().putInt("driver", 99).putInt("current_driver_status", 6).commit();
		startAutoService();
		settle();
		assertEquals(6, prefs().getInt("current_driver_status", 1));
		assertEquals("0.0", prefs().getString("lat", null));
	}
}
