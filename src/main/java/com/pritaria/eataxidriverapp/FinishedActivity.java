/*
 * Holds the driver on the screen shown once a job is under way, until the job is finished or
 * handed back. A runnable polls the "MyPrefs" shared preferences every three seconds. Once
 * current_driver_status reads as ACTIVE, it clears job_status and returns to HomeActivity. The
 * back button sends the ACCEPT job status. The finish button sends FINISH after a Yes/No
 * confirmation. Both go through UpdateJobStatus with the stored login_url and driver id, and
 * statusUpdated then acts on the result code it receives. Every exit path removes the handler's
 * pending posts before the activity closes.
 */
package com.pritaria.eataxidriverapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.pritaria.eataxidriverapp.asynctask.UpdateJobStatus;
import com.pritaria.eataxidriverapp.utils.Utils;

public class FinishedActivity extends Activity implements
		View.OnClickListener {

	private Button finish, back;
	private SharedPreferences sp;
	private final long REFRESH_EVERY_THREE_SECONDS = 3000;
	private Handler handler = new Handler();
	/**
	 * Reposts itself every 3000 ms until the stored status equals ACTIVE; a missing
	 * current_driver_status is read as 1.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (sp.getInt("current_driver_status", 1) == Utils.Status.ACTIVE.getStatus()) {
				// commit writes synchronously, so job_status is already false when HomeActivity
				// starts.
				sp.edit().putBoolean("job_status", false).commit();
				
				if (handler != null) {
					// Drops any pending post so the poll cannot fire again after finish.
					handler.removeCallbacksAndMessages(null);
				}
				
				Intent intent = new Intent(FinishedActivity.this,
						HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				setResult(RESULT_OK);
				finish();
			} else {
				handler.postDelayed(runnable, REFRESH_EVERY_THREE_SECONDS);
			}
		}
	};
	private int result_status = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finish);
		bindComponents();
		init();
		addListeners();

		// The first check runs three seconds after creation, not at once; init has already
		// assigned sp, which the runnable reads.
		handler.postDelayed(runnable, REFRESH_EVERY_THREE_SECONDS);

	}

	private void addListeners() {
		finish.setOnClickListener(FinishedActivity.this);
		back.setOnClickListener(FinishedActivity.this);
	}

	private void init() {
		sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
	}

	private void bindComponents() {
		finish = findViewById(R.id.btnFinished);
		back = findViewById(R.id.btnGoBack);
	}

	@Override
	public void onClick(View v) {
		// Both buttons need a network; without one only a toast is shown and no status is sent. A
		// missing driver id is sent as 0.
		if (v == back) {
			if (Utils.isNetworkAvailable(FinishedActivity.this)) {
				new UpdateJobStatus(FinishedActivity.this, sp.getString("login_url", null),
						FinishedActivity.this, false, false, true).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						sp.getInt("driver", 0),
						Utils.JobStatus.ACCEPT.getJobStatus());
			} else {
				Utils.showToast(FinishedActivity.this,
						getString(R.string.no_network_found));
			}
		}
		if (v == finish) {
			if (Utils.isNetworkAvailable(FinishedActivity.this)) {
				showFinishDialog(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new UpdateJobStatus(FinishedActivity.this, sp.getString("login_url", null),
								FinishedActivity.this, false, false, true).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								sp.getInt("driver", 0),
								Utils.JobStatus.FINISH.getJobStatus());
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

			} else {
				Utils.showToast(FinishedActivity.this,
						getString(R.string.no_network_found));
			}
		}
	}

	private void showFinishDialog(DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure?").setTitle(null)
				.setPositiveButton("Yes", positiveListener)
				.setNegativeButton("No", negativeListener).create().show();
	}

	/**
	 * An ACTIVE code goes home with a toast and stops polling. An ACCEPTED code only closes this
	 * screen with RESULT_OK. Any other code leaves the screen open and polling.
	 */
	public void statusUpdated(int result_code) {
		result_status = result_code;
		if (result_code == Utils.Status.ACTIVE.getStatus()) {
			Intent intent = new Intent(FinishedActivity.this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			Utils.showToast(FinishedActivity.this, getString(R.string.status_updated_text));
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			setResult(RESULT_OK);
			finish();
		} 
		
		if (result_code == Utils.Status.ACCEPTED.getStatus()) {
			setResult (RESULT_OK);
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		// Stops the poll when the activity is destroyed by another path, so the runnable never
		// runs against a destroyed activity.
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

	}

}
