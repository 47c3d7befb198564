package com.pritaria.eataxidriverapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.pritaria.eataxidriverapp.asynctask.UpdateJobStatus;
import com.pritaria.eataxidriverapp.utils.Utils;

/*
 * Activity shown for a new job alert
 */

public class NewJobActivity extends Activity implements View.OnClickListener {

	private Button accept, busy;
	private MediaPlayer mp;
	private AudioManager audio;
	private Vibrator vibrator;
    private SharedPreferences sp;
    
    // every 3 seconds
  	private final long REFRESH_EVERY_THREE_SECONDS = 3000;
  
  	// Handler for this activity
  	private Handler handler = new Handler();
  
  	Runnable runnable = new Runnable() {
  		
  		@Override
  		public void run() {
  			
  			/*
  			 * If the driver status is active again, the alert is stopped and
  			 * HomeActivity is shown. Otherwise it stays in same activity and
  			 * checks the status again after some delay.
  			 */
  			
  			if (sp.getInt("current_driver_status", 1) == 
  					Utils.Status.ACTIVE.getStatus()) {
  				
  				if (mp != null) {
  					mp.stop();
  					mp.release();
  					mp = null;
  				}
  				
  				sp.edit().putBoolean("job_status", false).commit();
  				
  				if (handler != null) {
  					handler.removeCallbacksAndMessages(null);
  				}
  				
  				Intent i = new Intent(NewJobActivity.this, HomeActivity.class);
  				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  				startActivity(i);
  				finish();
  				
  			}else{
  				
  				// schedule another three seconds
  				handler.postDelayed(runnable, REFRESH_EVERY_THREE_SECONDS);
  			}
  			
  		}
  	};
  	
  	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    
		setContentView(R.layout.new_job);
		
		bindComponents();
		addListeners();
		init();
		
		// start executing job detection
		handler.postDelayed(runnable, REFRESH_EVERY_THREE_SECONDS);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	/*
	 * Playing notification music, calls vibration etc.
	 */
	private void init() {
		
		sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audio != null) {
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 
					audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0); 
			mp = MediaPlayer.create(this, R.raw.vibertone);
			mp.start();
		}
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Vibrate for 2000 milliseconds
		if (vibrator != null) {
			vibrator.vibrate(2000);
		}
		
	}
	
	
	/*
	 * add listeners to views, buttons
	 */
	private void addListeners() {
		accept.setOnClickListener(this);
		busy.setOnClickListener(this);
	}
	
	
	/*
	 * bind views to ids or inflating fragments etc. for views here
	 */
	private void bindComponents() {
		accept = findViewById(R.id.btnAccept);
		busy = findViewById(R.id.btnBusy);
	}
	
	
	/*
	 * OnClick event listeners for views
	 */
	@Override
	public void onClick(View v) {
		
		if (v == accept) {
			if (Utils.isNetworkAvailable(this)) {
				new UpdateJobStatus(this, sp.getString("login_url", null), 
									this, true, false, false)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
									sp.getInt("driver", 0), 
									Utils.JobStatus.ACCEPT.getJobStatus());
			}else{
				Utils.showToast(this, getString(R.string.no_network_found));
			}
		}
		
		if (v == busy) {
			if (Utils.isNetworkAvailable(this)) {
				new UpdateJobStatus(this, sp.getString("login_url", null), 
									this, true, false, false)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
									sp.getInt("driver", 0), 
									Utils.JobStatus.BUSY.getJobStatus());
			}else{
				Utils.showToast(this, getString(R.string.no_network_found));
			}
		}
		
	}
	
	/*
	 * Receiving job status update result
	 */
	public void statusUpdated(int status) {
		
		// The player is gone after an earlier reply, a cancelled job or with no audio service
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		
		Utils.showToast(this, getString(R.string.status_updated_text));
		sp.edit().putBoolean("job_status", false).commit();
		
		if (status == Utils.Status.BUSY.getStatus()) {
			finish();
		}else if(status == Utils.Status.ACCEPTED.getStatus()){
			
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			
			Intent i = new Intent(this, PositiveActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("address1", sp.getString("address1", null));
			i.putExtra("telephone", sp.getString("telephone", null));
			i.putExtra("comments", sp.getString("comments", null));
			i.putExtra("addressname", sp.getString("addressName", null));
			i.putExtra("customerType", sp.getString("customer_type", null));
			startActivity(i);
			
			finish();
		}
		
	}
	
	
	/*
	 * Back button press is disabled
	 */
	@Override
	public void onBackPressed() {}
}
