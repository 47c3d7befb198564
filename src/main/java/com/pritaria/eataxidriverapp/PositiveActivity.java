/*
 * Shows one accepted job's customer details, lets the driver open navigation, ask for a customer
 * call or mark the job positive, and watches for the job being cancelled elsewhere. onCreate fills
 * the labels from the launching intent's extras and then starts a three-second poll of the shared
 * "MyPrefs" file. The poll and the positive button both branch on the stored
 * "current_driver_status": a cancelled job leads to HomeActivity, and a positive status leads to
 * FinishedActivity, whose OK result closes this screen. Every path that leaves through navigation
 * clears the handler's pending posts.
 */
package com.pritaria.eataxidriverapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pritaria.eataxidriverapp.asynctask.CallCustomer;
import com.pritaria.eataxidriverapp.asynctask.UpdateJobStatus;
import com.pritaria.eataxidriverapp.utils.Utils;

public class PositiveActivity extends Activity implements View.OnClickListener {


    /**
     * Log tag; the non-null extras read in onCreate are also written to the log under it.
     */
    private final String TAG = "Positive Activity";
    private Button positive;
    private Button map;
    private Button call;
    private TextView tvAddress;
    private TextView tvAddressName;
    private TextView tvComments;
    private TextView tvTel;
    private TextView tvCustType;
    private SharedPreferences sp;
    private String address;
    private String addressName;
    private String comments;
    private String telephone;
    private String customerType;
    /**
     * Created when the activity is constructed on the main thread, so the poll runnable runs on
     * the UI thread and may touch views and start activities.
     */
    private Handler handler = new Handler();
    /**
     * Poll interval in milliseconds, used for the first post in onCreate and for each re-post in
     * the runnable.
     */
    private final long REFRESH_EVERY_THREE_SECONDS = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the screen appear over the lock screen, wake the device and stay lit
        // while a job is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.positive);

        // The views must be bound before the extras are written into them, and init must set sp
        // before the poll's first run reads it.
        bindComponents();
        init();
        addListeners();

        //check if the intent value has values
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            address = bundle.getString("address1");
            if (address != null) Log.d(TAG, address);
            addressName = bundle.getString("addressname");
            if (addressName != null) Log.d(TAG, addressName);
            telephone = bundle.getString("telephone");
            if (telephone != null) Log.d(TAG, telephone);
            comments = bundle.getString("comments");
            if (comments != null) Log.d(TAG, comments);
            customerType = bundle.getString("customerType");
            if (customerType != null) Log.d(TAG, customerType);

            // Missing extras show as "NA" inside each label's format string instead of a null
            // value.
            tvAddress.setText(getString(R.string.addressLabel, address != null ? address : "NA"));
            tvAddressName.setText(getString(R.string.addressnameLabel, addressName != null ? addressName : "NA"));
            tvComments.setText(getString(R.string.commentLabel, comments != null ? comments : "NA"));
            tvCustType.setText(getString(R.string.customerLabel, customerType != null ? customerType : "NA"));
            // Only the number's last four characters are shown, not the full telephone number.
            tvTel.setText(getString(R.string.TelLabel, telephone != null ? getLast4Digits(telephone) : "NA"));

        }

        // The first check runs three seconds after creation; the runnable then re-posts itself
        // until it sees a cancelled job.
        handler.postDelayed(runnable, REFRESH_EVERY_THREE_SECONDS);

    }

    /**
     * Returns the last four characters for any string of length 4 or more, e.g. "0412345678" gives
     * substring(6, 10) = "5678"; "123" gives "NA".
     */
    private String getLast4Digits(String telNo) {

        if (telNo.length() > 3) {
            return telNo.substring(telNo.length() - 4, telNo.length());
        }

        return "NA";
    }

    private void addListeners() {
        positive.setOnClickListener(this);
        map.setOnClickListener(this);
        call.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    /*
    Check every 3 seconds if current driver status is active
    If yes, job got cancelled and display job cancelled message
    */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // A missing status key reads as 1, so whether an absent value counts as active depends
            // on the numeric value of Utils.Status.ACTIVE.
            if (sp.getInt("current_driver_status", 1)
                    == Utils.Status.ACTIVE.getStatus()) {
                // commit() writes synchronously, so the cleared job flag is stored before
                // HomeActivity starts.
                sp.edit().putBoolean("job_status", false).commit();
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);

                // The cancelled toast and sound are skipped when "isDriverFinished" is set, so a
                // job that finished normally is not announced as cancelled.
                if (!sp.getBoolean("isDriverFinished", false)) {
                    Utils.showToast(PositiveActivity.this, getString(R.string.job_cancelled));
                    Utils.startCancelledMusic(PositiveActivity.this);
                }

                Intent i = new Intent(PositiveActivity.this, HomeActivity.class);
                // CLEAR_TOP returns to an existing HomeActivity rather than stacking a new one
                // above this screen.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                finish();

            } else {
                // No cancellation yet, so the check is scheduled again; each run posts at most one
                // follow-up.
                handler.postDelayed(runnable, REFRESH_EVERY_THREE_SECONDS);
            }
        }
    };

    private void init() {

        // Other screens read and write the same "MyPrefs" file.
        sp=getSharedPreferences("MyPrefs",MODE_PRIVATE);

    }

    private void bindComponents() {
        positive = findViewById(R.id.btnPositive);
        map = findViewById(R.id.btnMap);
        call = findViewById(R.id.btnCall);
        tvAddress = findViewById(R.id.tvAddress);
        tvAddressName = findViewById(R.id.tvAddressName);
        tvComments = findViewById(R.id.tvComments);
        tvTel = findViewById(R.id.tvTelephone);
        tvCustType = findViewById(R.id.tvCustomerType);
    }

    @Override
    public void onClick(View view) {

        if (view == map) {
            //viewmap
            Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(
                    "http://maps.google.com/maps?daddr=" + Uri.encode(address != null ? address : "")));
            // The explicit component limits the intent to the Google Maps app; the resolveActivity
            // check means the tap does nothing when that app is absent.
            navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            if (navigation.resolveActivity(getPackageManager()) != null) {
                startActivity(navigation);
            }
        }
        if (view == call) {


            AlertDialog.Builder builder = new AlertDialog.Builder(PositiveActivity.this);
            builder.setMessage(getString(R.string.prompt_call_customer));
            builder.setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The request uses the stored "login_url" and driver id (0 when absent) and
                    // runs only after the driver confirms the dialog.
                    CallCustomer asyncTask = new CallCustomer(PositiveActivity.this,
                            sp.getString("login_url", null),
                            PositiveActivity.this);
                    asyncTask.execute(sp.getInt("driver",0));

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog ad = builder.create();
            ad.show();
        }

        if (view == positive) {

            // If the status is already positive, a second tap skips the network request and goes
            // straight to the finish screen.
            if (sp.getInt("current_driver_status", 1)
                    == Utils.Status.POSITIVE.getStatus()) {
                //mark as finished
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);

                Intent i = new Intent(PositiveActivity.this, FinishedActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, 101);

            } else if (!Utils.isNetworkAvailable(PositiveActivity.this)) {

                Utils.showToast(PositiveActivity.this, getString(R.string.no_network_found));
                return;
            }

            //change status to positive
            else {
                // This activity is passed in twice, once as the context and once as a further
                // argument.
                UpdateJobStatus asyncTask = new UpdateJobStatus(PositiveActivity.this,
                        sp.getString("login_url", null),
                        PositiveActivity.this, false, true, false);
                // The thread-pool executor lets this request run in parallel with other AsyncTasks
                // instead of waiting on the serial executor.
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        sp.getInt("driver",0),
                        Utils.JobStatus.POSITIVE.getJobStatus());
            }
        }
    }

    /**
     * Any status other than POSITIVE is reported as a failed update, and the driver stays on this
     * screen.
     */
    public void statusUpdated(int status) {

        if (status == Utils.Status.POSITIVE.getStatus()) {
            Utils.showToast(PositiveActivity.this, getString(R.string.status_updated_text));
            Intent i = new Intent(PositiveActivity.this, FinishedActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 101);
        } else
            Utils.showToast(PositiveActivity.this, getString(R.string.unable_update));
    }

    public void callUpdated() {
        call.setText(getString(R.string.call_again));
    }

    /**
     * Request code 101 belongs to both launches of FinishedActivity; only an OK result closes this
     * screen, and any other result leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing every pending post stops the poll from firing on a destroyed activity.
        super.onDestroy();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }
}
