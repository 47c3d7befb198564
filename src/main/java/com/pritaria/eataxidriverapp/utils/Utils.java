package com.pritaria.eataxidriverapp.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.pritaria.eataxidriverapp.R;
import com.pritaria.eataxidriverapp.service.AutoService;

import java.text.SimpleDateFormat;
import java.util.Locale;

/*
 * Shared helpers: status codes of the web service, checks of the device,
 * messages to the driver, the notification and the driver photo folder.
 */

public class Utils {

	/*
	 * Driver status codes, sent as intDriverStatus and received as fkDriverStatus
	 */
	public enum Status {
		ACTIVE(1), INACTIVE(2), BUSY(3), PROBLEMS(4), BREAK(5), RECESS(6),
		ASSIGNED(7), ACCEPTED(8), POSITIVE(9);

		private final int status;

		Status(int status) {
			this.status = status;
		}

		public int getStatus() {
			return status;
		}
	}

	/*
	 * Job status codes, sent as intJobStatus
	 */
	public enum JobStatus {
		ACCEPT(1), BUSY(2), POSITIVE(3), FINISH(4);

		private final int jobStatus;

		JobStatus(int jobStatus) {
			this.jobStatus = jobStatus;
		}

		public int getJobStatus() {
			return jobStatus;
		}
	}

	// Driver photos, in the app's own folder of the external storage
	public static final String IMAGE_DIRECTORY = Environment.getExternalStorageDirectory()
			+ "/Android/data/com.pritaria.eataxidriverapp/files/Pictures/";

	// Date of the job reports, shown on the date button and sent as strDate
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	// Location request intervals of AutoService
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 4000;
	public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 1000;

	private static final int NOTIFICATION_ID = 1;

	/*
	 * Check if a network connection is up
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/*
	 * Check if the GPS provider is switched on
	 */
	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/*
	 * Check if AutoService is running
	 */
	public static boolean checkAutoService(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (AutoService.class.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLog(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	/*
	 * Alert with an OK button; the title may be null
	 */
	public static void showAlertDialog(Context context, String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	/*
	 * Show the "logged in" notification
	 */
	public static void showNotification(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(AutoService.CHANNEL_ID,
					context.getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription(context.getString(R.string.channel_description));
			nm.createNotificationChannel(channel);
			builder = new Notification.Builder(context, AutoService.CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.logged_in))
				.setOngoing(true);
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	public static void cancelNotification(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}

	/*
	 * File path of a picked image, read from the media store
	 */
	public static String getImagePath(Context context, Uri uri) {
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/*
	 * Play the sound of a cancelled job
	 */
	public static void startCancelledMusic(Context context) {
		MediaPlayer mp = MediaPlayer.create(context, R.raw.vibertone);
		if (mp != null) {
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
		}
	}
}
