/*
 * Tests the options screen, opened from the home screen's options button, as it changes the driver
 * status. In the first test, choosing the Occupied status closes the screen, stores 3 under
 * current_driver_status and shows the status-updated toast, and a later run of the auto service
 * keeps that status. In the second test, a refused update leaves the screen open, and choosing the
 * status already held just closes it.
 */
package com.pritaria.eataxidriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OptionsTest extends HostTest {

	/**
	 * The start the home screen already made is taken first with nextStarted(), so launchNext()
	 * picks up the screen the click opens.
	 */
	private OptionsActivity options() throws Exception {
		HomeActivity home = home();
		nextStarted();
		home.findViewById(R.id.btnOptions).performClick();
		return launchNext();
	}

	@Test
	public void changesStatusThroughTheService() throws Exception {
		OptionsActivity options = options();
		Button busy = options.findViewById(R.id.btnBusy);
		assertEquals("Occupied", busy.getText().toString());
		busy.performClick();
		settle();
		assertTrue(options.isFinishing());
		// The default 1 differs from the expected 3, so this only passes if the status was
		// written.
		assertEquals(3, prefs().getInt("current_driver_status", 1));
		assertEquals(app.getString(R.string.status_updated_text), ShadowToast.getTextOfLatestToast());

		startAutoService();
		settle();
		assertEquals(3, prefs().getInt("current_driver_status", 1));
		// The auto update must keep the busy status rather than overwrite it, and it reports queue
		// position 0.
		assertEquals("0", prefs().getString("queue_pos", null));
	}

	@Test
	public void currentStatusOnlyClosesAndRefusedUpdateKeepsIt() throws Exception {
		OptionsActivity options = options();
		// Driver 99 makes the service refuse the status update, so the stored status stays at 1.
		prefs().edit().putInt("driver", 99).commit();
		options.findViewById(R.id.btnRecess).performClick();
		settle();
		assertFalse(options.isFinishing());
		assertEquals(1, prefs().getInt("current_driver_status", 1));
		assertEquals(app.getString(R.string.unable_update), ShadowToast.getTextOfLatestToast());

		// Active is the status already held, so the screen only closes.
		options.findViewById(R.id.btnActive).performClick();
		assertTrue(options.isFinishing());
	}
}
