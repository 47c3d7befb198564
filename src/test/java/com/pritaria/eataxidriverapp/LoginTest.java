/*
 * Covers the login screen that the launcher opens. It checks the fields, matches the company
 * against the list fetched at start, runs the web login, and falls over between the company-list
 * servers. A successful login stores the driver id and service URL, shows one notification,
 * finishes and opens home. A failed one leaves the screen open.
 */
package com.pritaria.eataxidriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends HostTest {

	@Test
	public void launcherLogsInOpensHomeAndShowsNotification() throws Exception {
		LoginActivity login = login("ACME Taxi", "anna", "anna-pass");
		assertTrue(login.isFinishing());
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(11, prefs().getInt("driver", 0));
		// The stored URL points at the local dispatch server on the port HostTest picked.
		assertEquals("http://localhost:" + port + "/acme/Service.asmx", prefs().getString("login_url", null));
		// The password is not kept in the preferences.
		assertNull(prefs().getString("password", null));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void driverAlreadyLoggedInGoesStraightHome() {
		prefs().edit().putBoolean("logged_in", true).commit();
		// A stored logged_in flag skips the form: create alone finishes the screen and opens home.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		assertTrue(login.isFinishing());
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void fieldsAreCheckedBeforeLoggingIn() throws Exception {
		LoginActivity login = launchLogin();
		EditText company = login.findViewById(R.id.etCompany);
		EditText user = login.findViewById(R.id.etUsername);
		EditText password = login.findViewById(R.id.etPassword);
		login.findViewById(R.id.btnLogin).performClick();
		// The username is checked first, then the password, then the company against the fetched
		// list.
		assertEquals(app.getString(R.string.prompt_user_name), user.getError().toString());

		user.setText("anna");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(app.getString(R.string.prompt_user_password), password.getError().toString());

		password.setText("anna-pass");
		company.setText("Nowhere Cabs");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(app.getString(R.string.invalid_company_name), ShadowToast.getTextOfLatestToast());

		// Case and surrounding spaces in the company name are ignored, since the check gets past
		// the company to the network test.
		company.setText(" acme taxi ");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the login stops with a toast, and the screen stays.
		shadowOf(cm).setActiveNetworkInfo(null);
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(app.getString(R.string.no_network_found), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsLoginFailed() throws Exception {
		// This company with the same credentials fails: the login-failed alert shows and logged_in
		// stays false.
		LoginActivity login = login("City Cabs", "anna", "anna-pass");
		assertFalse(login.isFinishing());
		assertEquals(app.getString(R.string.login_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(prefs().getBoolean("logged_in", false));
	}

	@Test
	public void companyListFallsOverToTheNextServerAndStopsAfterTheLast() throws Exception {
		// Every server down: each of the three is asked once, then the screen says so
		System.setProperty("http.proxyPort", "" + freePort());
		int before = started.get();
		Robolectric.buildActivity(LoginActivity.class).setup();
		settle();
		// Only three background calls are started, and afterwards the counter is back at 0.
		assertEquals(3, started.get() - before);
		assertEquals(app.getString(R.string.try_again_text), ShadowToast.getTextOfLatestToast());
		assertEquals(0, prefs().getInt("counter", -1));

		// The first server failed before: the list comes from the second
		System.setProperty("http.proxyPort", "" + port);
		prefs().edit().putInt("counter", 1).commit();
		assertTrue(login("ACME Taxi", "anna", "anna-pass").isFinishing());
		// A successful fetch resets counter to 0.
		assertEquals(0, prefs().getInt("counter", -1));
	}
}
