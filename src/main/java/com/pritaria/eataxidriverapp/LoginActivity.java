package com.pritaria.eataxidriverapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pritaria.eataxidriverapp.asynctask.GetCompany;
import com.pritaria.eataxidriverapp.asynctask.Login;
import com.pritaria.eataxidriverapp.model.CModel;
import com.pritaria.eataxidriverapp.service.AutoService;
import com.pritaria.eataxidriverapp.utils.Utils;

import java.util.List;

/*
 * This will be the first activity that will be called when the app launches.
 * If the user is already logged in previously, this activity will be finish and 
 * HomeActivity will be shown to the user. It shows company name, 
 * username and password input fields.
 * 
 */

public class LoginActivity extends Activity implements View.OnClickListener{

	private Button login;
	private EditText etUsername;
	private EditText etPassword;
	private EditText etCompany;
	private SharedPreferences sp;
	private List<CModel> companyList;
	private String selectedURL = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!checkLogin()) {
			setContentView(R.layout.login);
			
			bindComponents();
			init();
			addListeners();
			
			// Get all the company list
			new GetCompany(this, this)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}		
	}

	/*
	 * Stop AutoService if it is running
	 */
	private void init() {
		if (Utils.checkAutoService(this)) {
			stopService(new Intent(this, AutoService.class));
		}
	}
	
	/*
	 * Check if the user is already been logged in previously or not.
	 */
	private boolean checkLogin() {
		sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		boolean status = sp.getBoolean("logged_in", false);
		if (status) {
			Intent i = new Intent(this, HomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
		return status;
	}

	/*
	 * attach Event Listeners
	 */
	private void addListeners() {
		login.setOnClickListener(this);
	}

	/*
	 * Bind all views or fragments etc. with their ids
	 */
	private void bindComponents() {
		login = findViewById(R.id.btnLogin);
		
		etUsername = findViewById(R.id.etUsername);
		etPassword = findViewById(R.id.etPassword);
		etCompany = findViewById(R.id.etCompany);
	}

	/*
	 * updating company list after retrieving it
	 */
	public void updateCompanyList(List<CModel> list){
		companyList = list;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (sp.getString("username", null) != null) {
			etUsername.setText(sp.getString("username", null));
			etCompany.setText(sp.getString("company_name", null));
			etPassword.setText(sp.getString("password", null));
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		
		if (TextUtils.isEmpty(etUsername.getText().toString())) {
			
			etUsername.setError(getString(R.string.prompt_user_name));
			etUsername.requestFocus();
			
		}else if (TextUtils.isEmpty(etPassword.getText().toString())) {
			
			etPassword.setError(getString(R.string.prompt_user_password));
			etPassword.requestFocus();
			
		}else{
			
			selectedURL = null;
			for (int i = 0; companyList != null && i < companyList.size(); i++) {
				if (etCompany.getText().toString().trim().equalsIgnoreCase
						(companyList.get(i).getCompanyName())) {
					
					selectedURL = companyList.get(i).getCompanyURL();

					break;
				}
			}

			if (selectedURL != null) {
				
				// Send the login request
				if (Utils.isNetworkAvailable(this)) {
					new Login(this,selectedURL,this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
									etUsername.getText().toString(), 
									etPassword.getText().toString());
				}else{
					Utils.showToast(this, getString(R.string.no_network_found));
				}
				
			}else{
				Utils.showToast(this, getString(R.string.invalid_company_name));
			}
			
		}
		
	}

	/*
	 * 
	 * Show user login response result from the server
	 */
	public void loginResponse(int driver_id) {
		
		if (driver_id > 0) {
			
			sp.edit().putBoolean("login_result", true).commit();
			sp.edit().putString("login_url", selectedURL).commit();
			sp.edit().putString("username", etUsername.getText().toString()).commit();
			sp.edit().putString("company_name", etCompany.getText().toString()).commit();
			// The password is not kept on the phone
			sp.edit().remove("password").commit();
			sp.edit().putInt("driver", driver_id).commit();
			sp.edit().putBoolean("logged_in", true).commit();
			sp.edit().putInt("current_driver_status", 1).commit();
			
			// Store status change timestamp
			sp.edit().putLong("status_time", System.currentTimeMillis()).commit();
			
			// Show notification
			Utils.showNotification(this);
			
			Intent i = new Intent(this, HomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			
			Utils.showToast(this, getString(R.string.logged_in));
			
		}else{
			
			sp.edit().putBoolean("login_result", false).commit();
			Utils.showAlertDialog(this, getString(R.string.invalid_username_password), 
									getString(R.string.login_failed));
		}
		
	}
	
}
