/*
 * Walks a job through its screens. An offered job opens NewJobActivity, accepting leads to
 * PositiveActivity, its positive button leads to FinishedActivity, and finishing returns home and
 * counts in the report. The helpers newJob, positive and finished each build on the one before:
 * they click, settle for the web call, then launch the intent the app recorded. Each step is
 * checked through the driver status saved in the preferences, using the codes of Utils.Status, and
 * through the screen asked for next.
 */
package com.pritaria.eataxidriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class JobTest extends HostTest {

	/**
	 * The job as the dispatcher sends it. Its comments are empty, and the positive screen shows
	 * them as NA.
	 */
	private static final String JOB = "addressName=Mrs+Smith&address1=1+High+Street&comments="
			+ "&customerType=Regular&telephone1=0123456789";

	private NewJobActivity newJob() throws Exception {
		jobOffered(JOB);
		return launchNext();
	}

	private PositiveActivity positive() throws Exception {
		newJob().findViewById(R.id.btnAccept).performClick();
		settle();
		return launchNext();
	}

	private FinishedActivity finished() throws Exception {
		positive().findViewById(R.id.btnPositive).performClick();
		settle();
		return launchNext();
	}

	/* Call, then Yes, and the reply */
	private void callCustomer(PositiveActivity positive) throws Exception {
		positive.findViewById(R.id.btnCall).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void newJobRingsAndAcceptOpensPositiveWithDetails() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects the shadow of every MediaPlayer created while the offer rings, so each can be
		// made strict below.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		NewJobActivity newJob = newJob();
		// A released player refuses stop, as on a phone
		players.forEach(player -> player.setInvalidStateBehavior(EMULATE));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		newJob.findViewById(R.id.btnAccept).performClick();
		// A second click on Accept must not break the flow; the status still ends at 8 (ACCEPTED).
		newJob.findViewById(R.id.btnAccept).performClick();
		settle();
		assertTrue(newJob.isFinishing());
		assertEquals(8, prefs().getInt("current_driver_status", 1));
		assertFalse(prefs().getBoolean("job_status", true));
		// The empty comments value is not left in the preferences.
		assertNull(prefs().getString("comments", null));
		Intent positive = nextStarted();
		// The positive screen receives the customer name and phone number as extras.
		assertEquals(PositiveActivity.class.getName(), positive.getComponent().getClassName());
		assertEquals("Mrs Smith", positive.getStringExtra("addressname"));
		assertEquals("0123456789", positive.getStringExtra("telephone"));
	}

	@Test
	public void busyHandsTheJobBack() throws Exception {
		NewJobActivity newJob = newJob();
		newJob.findViewById(R.id.btnBusy).performClick();
		settle();
		assertTrue(newJob.isFinishing());
		// Busy gives status 3 (BUSY) and closes the offer.
		assertEquals(3, prefs().getInt("current_driver_status", 1));
	}

	@Test
	public void newJobClosesWhenTheStatusGoesBackToActive() throws Exception {
		NewJobActivity newJob = newJob();
		// Driver 11 is the id the login stores. The cancel puts the status back to 1 (ACTIVE) at
		// the next 4-second poll.
		dispatch("cancel?driver=11");
		pass(4);
		settle();
		assertEquals(1, prefs().getInt("current_driver_status", 0));
		// The new-job screen polls on its own timer; three more seconds let it see ACTIVE, close
		// and open home.
		pass(3);
		assertTrue(newJob.isFinishing());
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void positiveShowsTheJobOpensMapCallsAndGoesOn() throws Exception {
		PositiveActivity positive = positive();
		assertEquals("Address: 1 High Street", text(positive, R.id.tvAddress));
		assertEquals("Name: Mrs Smith", text(positive, R.id.tvAddressName));
		assertEquals("Comments: NA", text(positive, R.id.tvComments));
		assertEquals("Customer: Regular", text(positive, R.id.tvCustomerType));
		// Only the last four digits of the phone number are shown.
		assertEquals("Phone: …6789", text(positive, R.id.tvTelephone));

		// Registers a maps activity so the map intent has one to resolve to. The address goes into
		// daddr URL-encoded, with spaces as %20.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
		positive.findViewById(R.id.btnMap).performClick();
		assertEquals("http://maps.google.com/maps?daddr=1%20High%20Street", nextStarted().getDataString());

		callCustomer(positive);
		// After a successful call the button switches to its call-again label.
		assertEquals(app.getString(R.string.call_again), text(positive, R.id.btnCall));

		positive.findViewById(R.id.btnPositive).performClick();
		settle();
		// The positive button gives status 9 (POSITIVE) and opens the finished-job screen.
		assertEquals(9, prefs().getInt("current_driver_status", 1));
		assertEquals(FinishedActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void positiveShowsJobCancelledByTheDispatcher() throws Exception {
		PositiveActivity positive = positive();
		// A cancel after acceptance reaches the positive screen through its own polling, which
		// shows the cancelled toast and goes home.
		dispatch("cancel?driver=11");
		pass(4);
		settle();
		pass(3);
		assertEquals(app.getString(R.string.job_cancelled), ShadowToast.getTextOfLatestToast());
		assertTrue(positive.isFinishing());
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void positiveRefusedCallAndUpdateStay() throws Exception {
		PositiveActivity positive = positive();
		// As driver 99, both the call and the status update are refused, so the screen stays where
		// it is.
		prefs().edit().putInt("driver", 99).commit();
		callCustomer(positive);
		assertEquals(app.getString(R.string.call_text), text(positive, R.id.btnCall));
		assertEquals(app.getString(R.string.try_again_text), ShadowToast.getTextOfLatestToast());

		positive.findViewById(R.id.btnPositive).performClick();
		settle();
		assertEquals(app.getString(R.string.unable_update), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void phoneShowsLastFourDigitsOrNA() {
		// A number with fewer than four digits and a missing number both show NA.
		Intent intent = new Intent(app, PositiveActivity.class).putExtra("telephone", "123");
		PositiveActivity positive = Robolectric.buildActivity(PositiveActivity.class, intent).setup().get();
		assertEquals("Phone: …NA", text(positive, R.id.tvTelephone));
		intent = new Intent(app, PositiveActivity.class).putExtra("address1", "1 High Street");
		positive = Robolectric.buildActivity(PositiveActivity.class, intent).setup().get();
		assertEquals("Phone: …NA", text(positive, R.id.tvTelephone));
	}

	@Test
	public void finishEndsTheJobAndItIsReportedToday() throws Exception {
		FinishedActivity finished = finished();
		// Finish asks for confirmation. Yes ends the job, returns RESULT_OK, sets status 1
		// (ACTIVE) and opens home.
		finished.findViewById(R.id.btnFinished).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(finished.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(finished).getResultCode());
		assertEquals(1, prefs().getInt("current_driver_status", 0));
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());

		// The report screen, built with no extras, counts the job just finished as one completed.
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
		settle();
		assertEquals("Completed: 1", text(report, R.id.tvCompletedJobs));
	}

	@Test
	public void goBackReturnsTheJobToAccepted() throws Exception {
		FinishedActivity finished = finished();
		// Go Back reverts to status 8 (ACCEPTED) and closes with RESULT_OK.
		finished.findViewById(R.id.btnGoBack).performClick();
		settle();
		assertEquals(8, prefs().getInt("current_driver_status", 1));
		assertTrue(finished.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(finished).getResultCode());
	}
}
