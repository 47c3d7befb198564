/*
 * Main screen for a logged-in driver: shows status, driver number and queue position, and leads to
 * the options, reports, photo and logout flows. On creation it asks for overlay permission on API
 * 23+ and for fine location. It then requires GPS to be on before starting AutoService. That start
 * also begins a five-second loop that refreshes the queue and location text from the "MyPrefs"
 * preferences. onResume either fetches the status with GetDriverStatus or, when get_options is
 * false, renders the cached status through updateStatus, which also redirects to FinishedActivity
 * or PositiveActivity for job states. Logout runs the Logout task, and showResponse wipes the
 * preferences except the login credentials before opening LoginActivity.
 */
package com.pritaria.eataxidriverapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pritaria.eataxidriverapp.asynctask.GetDriverStatus;
import com.pritaria.eataxidriverapp.asynctask.Logout;
import com.pritaria.eataxidriverapp.service.AutoService;
import com.pritaria.eataxidriverapp.utils.Utils;

import java.io.File;

public class HomeActivity extends Activity implements View.OnClickListener {

	private String TAG = "HomeActivity";
	/**
	 * Bound from the home layout, except btnCurrentLoc and btnJobReports, which come from the
	 * status dialog and stay null until showInfoDialog has run.
	 */
	private Button option, logout, driverInfo, currentStatus, driverNo,
			btnCurrentLoc, driverQueue, jobReports, btnJobReports;
	private SharedPreferences sp;
	private String username, co_name, password;
	private Handler handler = new Handler();
	private static final int PICK_IMAGE_REQUEST_CODE = 101;
	/**
	 * Assigned by showInfoDialog and kept after dismissal; the refresh loop treats non-null as
	 * proof that btnCurrentLoc has been bound.
	 */
	private Dialog dialog = null;
	public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
	/**
	 * Holds the int default 0, and that value is used both to request the location permission and
	 * to match its result.
	 */
	private int FINE_LOC_PERMISSION_REQUEST_CODE;
	private static final int GPS_REQUEST_CODE = 202;
	
	/**
	 * Shared scratch fields: findDifference fills them and showInfoDialog reads them straight
	 * after, instead of using return values.
	 */
	private long difference, diffHours, diffMinutes, diffSeconds;
	private int diffInDays;
	/**
	 * Shows "pos of total" only once queue_pos is stored. It updates the location line only after
	 * the dialog has bound btnCurrentLoc, since that button is null before then. All values are
	 * read from preferences, not computed here. The runnable reposts itself every 5000 ms until
	 * onDestroy removes it.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			String pos = sp.getString("queue_pos", null);
			if (pos != null) {
				driverQueue.setText(sp.getString("queue_pos", "0") + " of "
						+ sp.getString("queue_total", "0"));
			}
			if (dialog != null) {
				btnCurrentLoc.setText(getString(R.string.current_loc,
						sp.getString("lat", "0.0"), sp.getString("lon", "0.0")));
			}
			handler.postDelayed(runnable, 5 * 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		checkPermission();
		bindComponents();
		addListeners();
		init();
		// If fine location is not granted yet, the GPS check and service start wait for
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(HomeActivity.this, new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					}, FINE_LOC_PERMISSION_REQUEST_CODE);
		}
		// Below API 23 neither the overlay nor the runtime-permission path runs, so GPS is checked
		// directly here.
		if (Build.VERSION.SDK_INT < 23) {
			if (!Utils.isGpsEnabled(HomeActivity.this)) {
				showGpsDialog();
				boolean isService = Utils.checkAutoService(HomeActivity.this);
				if (isService) {
					stopService(new Intent(HomeActivity.this,
							AutoService.class));
				}
			} else {
				startAutoService();
			}
		}
	}

	/**
	 * On API 23+, a missing overlay permission opens its settings screen, and onActivityResult
	 * calls this again until it is granted. Only with the permission in place does the GPS check
	 * run. Below API 23 the method does nothing.
	 */
	public void checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				startActivityForResult(
						new Intent(
								Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + getPackageName())),
						ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
			} else {
				if (!Utils.isGpsEnabled(HomeActivity.this)) {
					// With GPS off, a running AutoService is stopped and the dialog keeps
					// returning through settings until GPS is on or the user exits.
					showGpsDialog();
					boolean isService = Utils
							.checkAutoService(HomeActivity.this);
					if (isService) {
						stopService(new Intent(HomeActivity.this,
								AutoService.class));
					}
				} else {
					startAutoService();
				}
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == FINE_LOC_PERMISSION_REQUEST_CODE) {
			// Only a granted first result goes on to the GPS check; a denial leaves AutoService
			// unstarted.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (!Utils.isGpsEnabled(HomeActivity.this)) {
					showGpsDialog();
					boolean isService = Utils
							.checkAutoService(HomeActivity.this);
					if (isService) {
						stopService(new Intent(HomeActivity.this,
								AutoService.class));
					}
				} else {
					startAutoService();
				}
			}
		}

	}

	/**
	 * AutoService is started only when Utils reports it is not running. The refresh loop is posted
	 * on every call, so the queue text updates right away.
	 */
	private void startAutoService() {
		boolean isService = Utils.checkAutoService(HomeActivity.this);
		if (!isService) {
			startService(new Intent(HomeActivity.this, AutoService.class));
		} else {
			Utils.showLog(TAG, "Already Running");
		}
		handler.post(runnable);
	}

	private void showInfoDialog() {

		String time;

		// status_time defaults to 0 when unset, which makes the difference the whole current epoch
		// time.
		findDifference(sp.getLong("status_time", 0), System.currentTimeMillis());
		// Chooses the label from the split fields. Example: 65,000 ms gives 0 h, 1 min, 5 s, so "1
		// minutes and 5 seconds". 3,725,000 ms takes the hours branch and gives "1 Hours 2 Minutes
		// and 5 Seconds".
		if (diffHours == 0 && diffMinutes > 0) {
			time = diffMinutes + " minutes and " + diffSeconds + " seconds";
		}else if (diffHours == 0 && diffMinutes == 0) {
			time = diffSeconds + " seconds";
		}
		else if (diffHours > 0) {
			time = diffHours + " Hours " + diffMinutes
					+ " Minutes and " + diffSeconds
					+ " Seconds";
		} else {
			time = null;
		}

		dialog = new Dialog(HomeActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.status_info);
		// Binding btnCurrentLoc here lets the refresh loop keep this dialog's location line
		// current.
		btnCurrentLoc = dialog.findViewById(R.id.btnCurrentLocation);
		btnCurrentLoc.setText(getString(R.string.current_loc,
				sp.getString("lat", "0.0"), sp.getString("lon", "0.0")));
		btnJobReports = dialog.findViewById(R.id.btnJobReports);
		btnJobReports.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a network the tap does nothing and shows no message; the same holds for
				// the home screen's reports button.
				if (Utils.isNetworkAvailable(HomeActivity.this)) {
					Intent intent = new Intent(HomeActivity.this,
							ReportActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
		Button btnLastStatus = dialog.findViewById(R.id.btnLastStatus);
		// For codes that getCurrentStatus does not name, it returns null, and the concatenation
		// prints that as "null".
		btnLastStatus.setText(getString(R.string.last_status,
				getCurrentStatus(sp.getInt("current_driver_status", 1))+": "+time));
		Button btnAddPhoto = dialog.findViewById(R.id.btnAddPhoto);
		btnAddPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The dialog closes at once; the chosen image comes back in onActivityResult.
				startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
				dialog.dismiss();
			}
		});
		Button btnOk = dialog.findViewById(R.id.btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});
		dialog.show();

	}

	private void init() {
		sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		currentStatus.setText("");
	}

	/**
	 * Renders the stored current_driver_status. Labels come from preference keys, with string
	 * resources as fallback; BREAK and RECESS both show the "recess" label, and INACTIVE always
	 * uses the resource. POSITIVE opens FinishedActivity, and ACCEPTED opens PositiveActivity with
	 * the stored job details. Setting get_options to false makes later resumes render this cached
	 * status instead of fetching.
	 */
	public void updateStatus() {
		sp.edit().putBoolean("get_options", false).commit();
		if (sp.getInt("current_driver_status", 1) == Utils.Status.ACTIVE.getStatus()) {
			currentStatus.setText(sp.getString("active",
					getString(R.string.active)));
		} else if( sp.getInt("current_driver_status", 1)==Utils.Status.BUSY.getStatus())
		{
			currentStatus.setText(sp.getString("busy",
					getString(R.string.busy)));
		}
		else if( sp.getInt("current_driver_status", 1)==Utils.Status.BREAK.getStatus())
		{
			currentStatus.setText(sp.getString("recess",
					getString(R.string.recess)));
		}
		 else if (sp.getInt("current_driver_status", 1) == Utils.Status.RECESS.getStatus()) {

			currentStatus.setText(sp.getString("recess",
					getString(R.string.recess)));
		} else if (sp.getInt("current_driver_status", 1) == Utils.Status.PROBLEMS.getStatus()) {
			currentStatus.setText(sp.getString("problems",
					getString(R.string.problem)));
		} else if (sp.getInt("current_driver_status", 1) == Utils.Status.INACTIVE.getStatus()) {
			currentStatus.setText(getString(R.string.inactive));
		} else if (sp.getInt("current_driver_status", 1) == Utils.Status.POSITIVE.getStatus()) {
			Intent intent = new Intent(this, FinishedActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (sp.getInt("current_driver_status", 1) == Utils.Status.ACCEPTED.getStatus()) {
			Intent i = new Intent(this, PositiveActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("address1", sp.getString("address1", null));
			i.putExtra("telephone", sp.getString("telephone", null));
			i.putExtra("comments", sp.getString("comments", null));
			i.putExtra("addressname", sp.getString("addressName", null));
			i.putExtra("customerType", sp.getString("customer_type", null));
			startActivity(i);
		}
		// Runs on every call, even after another activity was started above, with "0" when no
		// username is stored.
		driverNo.setText(getString(R.string.driver_no,
				sp.getString("username", "0")));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// get_options defaults to true, so the first resume after preferences are cleared fetches
		// status through GetDriverStatus.
		if (sp.getBoolean("get_options", true))
			new GetDriverStatus(HomeActivity.this, sp.getString("login_url",
					null), HomeActivity.this).execute();
		else
			updateStatus();
		if (handler == null) {
			handler.post(runnable);
		}
		// Redirects using whatever status is already stored, even while a GetDriverStatus fetch
		// started above is still running.
		if (sp.getInt("current_driver_status", 1) == Utils.Status.ACCEPTED.getStatus()) {
			Intent i = new Intent(this, PositiveActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("address1", sp.getString("address1", null));
			i.putExtra("telephone", sp.getString("telephone", null));
			i.putExtra("comments", sp.getString("comments", null));
			i.putExtra("addressname", sp.getString("addressName", null));
			i.putExtra("customerType", sp.getString("customer_type", null));
			startActivity(i);
		}

	}

	private void addListeners() {
		option.setOnClickListener(HomeActivity.this);
		logout.setOnClickListener(HomeActivity.this);
		driverInfo.setOnClickListener(HomeActivity.this);
		jobReports.setOnClickListener(HomeActivity.this);
		driverNo.setOnClickListener(HomeActivity.this);
	}

	private void bindComponents() {
		driverInfo = findViewById(R.id.btnDriverStatus);
		option = findViewById(R.id.btnOptions);
		logout = findViewById(R.id.btnLogout);
		currentStatus = findViewById(R.id.btnCurrentStatus);
		driverNo = findViewById(R.id.btnDriverNo);
		driverQueue = findViewById(R.id.btnDriverQueue);
		jobReports = findViewById(R.id.btnReports);
	}

	@Override
	public void onClick(View v) {
		if (v == driverNo) {
			// The driver photo path is IMAGE_DIRECTORY, then the driver id (0 when unset), then
			// ".png". If the file exists it is shown read-only with new_image false; otherwise an
			// alert is shown.
			final String path = Utils.IMAGE_DIRECTORY + sp.getInt("driver", 0)
					+ ".png";
			String fileName = sp.getInt("driver", 0) + ".png";
			File file = new File(path);
			if (file.exists()) {
				Intent intent = new Intent(HomeActivity.this,
						ImageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("image_path", path);
				intent.putExtra("image_name", fileName);
				intent.putExtra("new_image", false);
				startActivity(intent);
			} else {
				Utils.showAlertDialog(HomeActivity.this,
						getString(R.string.no_image_found), null);
			}
		}
		if (v == jobReports) {
			if (Utils.isNetworkAvailable(HomeActivity.this)) {
				Intent intent = new Intent(HomeActivity.this,
						ReportActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		if (v == option) {
			Intent intent = new Intent(HomeActivity.this, OptionsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		if (v == logout) {
			showLogoutDialog();
		}
		if (v == driverInfo) {
			showInfoDialog();
		}
	}

	/**
	 * Receives the logout result; 1 means success, and any other code only shows a retry toast.
	 * Username, company name and password are read before clear() and written back one commit
	 * each; login stores no password, so only username and company name survive.
	 */
	public void showResponse(int result_code) {
		if (result_code == 1) {
			username = sp.getString("username", null);
			co_name = sp.getString("company_name", null);
			password = sp.getString("password", null);
			sp.edit().clear().commit();
			sp.edit().putString("username", username).commit();
			sp.edit().putString("company_name", co_name).commit();
			sp.edit().putString("password", password).commit();
			// Stops the location service so nothing runs after logout.
			boolean isService = Utils.checkAutoService(HomeActivity.this);
			if (isService) {
				stopService(new Intent(HomeActivity.this, AutoService.class));
			}
			HomeActivity.this.finish();
			// finish has already been called, but startActivity still works from the finishing
			// activity.
			newActivity(HomeActivity.this);
			Utils.cancelNotification(this);
		} else {
			Utils.showToast(HomeActivity.this,
					getString(R.string.try_again_text));
		}
	}

	private void newActivity(HomeActivity homeActivity) {
		Intent intent = new Intent(homeActivity, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * The dialog cannot be cancelled, so the user must open location settings or exit, and exit
	 * finishes this activity.
	 */
	private void showGpsDialog() {
		AlertDialog.Builder gpsDialog = new AlertDialog.Builder(this);
		gpsDialog.setTitle(getString(R.string.gps_disabled_text));
		gpsDialog.setMessage(getString(R.string.enable_gps));
		gpsDialog.setCancelable(false);
		gpsDialog.setPositiveButton(getString(R.string.settings_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// On return from settings, onActivityResult matches GPS_REQUEST_CODE and
						// checks GPS again.
						startActivityForResult(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS),
								GPS_REQUEST_CODE);
					}
				});
		gpsDialog.setNegativeButton(getString(R.string.exit_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						HomeActivity.this.finish();
					}
				});
		gpsDialog.create().show();
	}

	private void showLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.logout_text));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.yes_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (Utils.isNetworkAvailable(HomeActivity.this)) {
							// Sends the stored driver id (0 when unset) on the thread pool;
							// without a network only a toast is shown.
							new Logout(HomeActivity.this, sp.getString(
									"login_url", null), HomeActivity.this)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											sp.getInt("driver", 0));

						} else {
							Utils.showToast(HomeActivity.this,
									getString(R.string.no_network_found));
						}

					}
				});
		builder.setNegativeButton(getString(R.string.no_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If GPS is still off the dialog opens again; otherwise the service and refresh loop
		// start.
		if (requestCode == GPS_REQUEST_CODE) {
			if (!Utils.isGpsEnabled(HomeActivity.this)) {
				showGpsDialog();
			} else {
				startAutoService();
			}
		}
		// Runs only after a successful pick. The content URI string takes the place of a file
		// path, the name follows the driver id, and new_image true marks the image as newly
		// chosen.
		if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
			Uri mImageUri = data.getData();
			Intent intent = new Intent(HomeActivity.this, ImageActivity.class);
			intent.putExtra("image_path", mImageUri.toString());
			intent.putExtra("image_name", sp.getInt("driver", 0) + ".png");
			intent.putExtra("new_image", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Sends the user back to overlay settings for as long as the permission is still
				// missing, and on to the GPS check once it is granted.
				checkPermission();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Removes only the refresh runnable, which otherwise would keep reposting against a
			// destroyed activity.
			handler.removeCallbacks(runnable);
		}
	}

	/**
	 * Splits end minus start, in milliseconds, into seconds and minutes within their units, plus
	 * total hours and whole days. Example: 3,725,000 ms gives 5 s, 2 min, 1 h and 0 days. Hours
	 * are not reduced modulo 24, so 26 hours stays 26.
	 */
	private void findDifference(long start_date, long end_date) {
		try {
			// in milliseconds
			difference = 0;
			difference = end_date - start_date;
			diffSeconds = difference / 1000 % 60;
			diffMinutes = difference / (60 * 1000) % 60;
			diffHours = difference / (60 * 60 * 1000);
			diffInDays = (int) (difference / (1000 * 60 * 60 * 24));

			Log.d(TAG, "Difference in days :" + diffInDays);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a status code to an English label for the info dialog; returns null for codes it does
	 * not name, such as POSITIVE or ACCEPTED.
	 */
	private String getCurrentStatus(int status) {
		if (status == Utils.Status.ACTIVE.getStatus()) {
			return "Active";
		} else if (status == Utils.Status.INACTIVE.getStatus()) {
			return "InActive";
		} else if (status == Utils.Status.BUSY.getStatus()) {
			return "Busy";
		} else if (status == Utils.Status.PROBLEMS.getStatus()) {
			return "Problems";
		} else if (status == Utils.Status.BREAK.getStatus()) {
			return "Break";
		} else if (status == Utils.Status.RECESS.getStatus()) {
			return "Recess";
		}
		return null;
	}
}
