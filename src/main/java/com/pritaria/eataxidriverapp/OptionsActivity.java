/*
 * Lets the driver choose one of four work statuses and records the choice locally only after the
 * server accepts it. Button labels come from preferences, falling back to string resources. A tap
 * sends the driver id and status code through UpdateDriverStatus and remembers the requested
 * status in current_status. statusUpdated then handles the result, and on success updateStatus
 * writes that status and a timestamp to preferences before the activity closes. Choosing the
 * status already stored just closes the activity.
 */
package com.pritaria.eataxidriverapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pritaria.eataxidriverapp.asynctask.UpdateDriverStatus;
import com.pritaria.eataxidriverapp.utils.Utils;

/*
 * The activity provides options to select driver status.
 * It has four status:
 * ACTIVE
 * BUSY
 * PROBLEMS
 * RECESS
 * 
 */
public class OptionsActivity extends Activity implements View.OnClickListener{
	
	private Button active,busy,problems,recess;
	private SharedPreferences sp;
	/**
	 * Status requested by the last tap, kept so updateStatus knows what to store once the server
	 * replies; it is 0 until init copies the stored status.
	 */
	private int current_status = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);
		
		bindComponents();
		addListeners();
		// init runs after bindComponents because showOptionsText writes to the buttons.
		init();
	}

	private void addListeners() {
		//Add Event Listeners
		active.setOnClickListener(this);
		recess.setOnClickListener(this);
		problems.setOnClickListener(this);
		busy.setOnClickListener(this);
	}

	private void init() {
		// sp has to be set here, before showOptionsText reads labels from it.
		sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		showOptionsText();
		// An absent stored status reads as 1, the same default the onClick checks use.
		current_status = sp.getInt("current_driver_status", 1);
	}

	public void showOptionsText(){
		
		// Set the texts of all four status buttons from the preferences
		
		recess.setText(sp.getString("recess", getString(R.string.recess)));
		active.setText(sp.getString("active", getString(R.string.active)));
		problems.setText(sp.getString("problems", getString(R.string.problem)));
		busy.setText(sp.getString("busy", getString(R.string.busy)));
		
	}
	
	private void bindComponents() {
		active = findViewById(R.id.btnActive);
		problems = findViewById(R.id.btnProblem);
		busy = findViewById(R.id.btnBusy);
		recess = findViewById(R.id.btnRecess);
	}
	
	@Override
	public void onClick(View v) {
		
		if (v == active) {
			
			if (Utils.isNetworkAvailable(this)) {
				
				// The check uses the stored status, not current_status, so a status the server
				// hasn't yet confirmed can still be chosen again.
				if (sp.getInt("current_driver_status", 1) != Utils.Status.ACTIVE.getStatus()) {
					// Send active message to the server
					new UpdateDriverStatus(OptionsActivity.this, 
										sp.getString("login_url", null), 
										OptionsActivity.this)
					.execute(sp.getInt("driver", 0),Utils.Status.ACTIVE.getStatus());
					
					// Set before the reply arrives, so a second tap while a request is pending
					// changes which status updateStatus will store.
					current_status = Utils.Status.ACTIVE.getStatus();
				}else{
					finish();
				}
				
			}else{
				// Without a network nothing is sent, and current_status keeps its earlier value.
				Utils.showToast(OptionsActivity.this, getString(R.string.no_network_found));
			}
			
		}
		
		if (v == busy) {
			
			if (Utils.isNetworkAvailable(this)) {
				
				if (sp.getInt("current_driver_status", 1) != Utils.Status.BUSY.getStatus()) {
					// Send busy message to the server
					new UpdateDriverStatus(OptionsActivity.this, 
										sp.getString("login_url", null), 
										OptionsActivity.this)
					.execute(sp.getInt("driver", 0),Utils.Status.BUSY.getStatus());
					
					current_status = Utils.Status.BUSY.getStatus();
				}else{
					finish();
				}
				
			}else{
				Utils.showToast(OptionsActivity.this, getString(R.string.no_network_found));
			}
			
		}
		
		if (v == problems) {
			
			if (Utils.isNetworkAvailable(this)) {
				
				if (sp.getInt("current_driver_status", 1) != Utils.Status.PROBLEMS.getStatus()) {
					// Send problems message to the server
					new UpdateDriverStatus(OptionsActivity.this, 
											sp.getString("login_url", null), 
											OptionsActivity.this)
					.execute(sp.getInt("driver", 0),Utils.Status.PROBLEMS.getStatus());
					
					current_status = Utils.Status.PROBLEMS.getStatus();
				}else{
					finish();
				}
				
			}else{
				Utils.showToast(OptionsActivity.this, getString(R.string.no_network_found));
			}
			
		}
		
		if (v == recess) {
			
			if (Utils.isNetworkAvailable(this)) {
				
				if (sp.getInt("current_driver_status", 1) != Utils.Status.RECESS.getStatus()) {
					// Send recess message to the server
					new UpdateDriverStatus(OptionsActivity.this, 
											sp.getString("login_url", null), 
											OptionsActivity.this)
					.execute(sp.getInt("driver", 0),Utils.Status.RECESS.getStatus());
					
					current_status = Utils.Status.RECESS.getStatus();
				}else{
					finish();
				}
				
				
			}else{
				Utils.showToast(OptionsActivity.this, getString(R.string.no_network_found));
			}
			
		}
		
	}

	/*
	 * Driver status update result from the server
	 */
	public void statusUpdated(int result) {
		
		// Only 1 counts as success; any other result leaves the stored status unchanged and keeps
		// the options on screen.
		if (result == 1) {
			updateStatus();
			Utils.showToast(this, getString(R.string.status_updated_text));
			finish();
		}else{
			Utils.showToast(this, getString(R.string.unable_update));
		}
		
	}
	
	/*
	 * Updating status in application before exiting from the activity
	 */
	private void updateStatus() {
		
		// Each branch stores the very status it tests, so a known current_status is written as is,
		// together with the time of the change; any other value, such as 0, writes nothing.
		if (current_status == Utils.Status.ACTIVE.getStatus()) {
			
			sp.edit().putInt("current_driver_status", Utils.Status.ACTIVE.getStatus()).commit();
			sp.edit().putLong("status_time", System.currentTimeMillis()).commit();
			
		}else if(current_status == Utils.Status.BUSY.getStatus()){
			
			sp.edit().putInt("current_driver_status", Utils.Status.BUSY.getStatus()).commit();
			sp.edit().putLong("status_time", System.currentTimeMillis()).commit();
			
		}else if (current_status == Utils.Status.PROBLEMS.getStatus()) {
			
			sp.edit().putInt("current_driver_status", Utils.Status.PROBLEMS.getStatus()).commit();
			sp.edit().putLong("status_time", System.currentTimeMillis()).commit();
			
		}else if (current_status == Utils.Status.RECESS.getStatus()) {
			
			sp.edit().putInt("current_driver_status", Utils.Status.RECESS.getStatus()).commit();
			sp.edit().putLong("status_time", System.currentTimeMillis()).commit();
			
		}
		
	}

}
