/*
 * Shows the driver's jobs for one day, fetched through JobReports for a date string in Utils.sdf
 * format, together with completed, negative and cancelled counts. Startup requests today's date,
 * and picking a date in the dialog fragment requests that day. updateReports copies the fetched
 * jobs into the list backing ReportAdapter and recounts the totals from their status strings. The
 * chosen day, month and year are kept in fields and handed to the picker, so it reopens on the
 * last chosen date.
 */
package com.pritaria.eataxidriverapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pritaria.eataxidriverapp.asynctask.JobReports;
import com.pritaria.eataxidriverapp.model.ReportModel;
import com.pritaria.eataxidriverapp.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReportActivity extends FragmentActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private static final String TAG = "ReportActivity";

    private ListView lvReports;
    private List<ReportModel> reportList;

    private Button btnDate;

    private SharedPreferences sp;
    private TextView tvEmpty;
    private TextView tvCompleted;
    private TextView tvNegative;
    private TextView tvCancelled;
    /**
     * Per-day totals that updateReports rebuilds from zero on every call.
     */
    private int completed_jobs = 0;
    private int negative_jobs = 0;
    private int cancelled_jobs = 0;

    /**
     * Zero means nothing has been picked yet; DatePickerFragment uses the day for this test,
     * because a real day of the month is never 0.
     */
    private int selected_month = 0;
    private int selected_year = 0;
    private int selected_day = 0;
    private ReportAdapter mAdapter;
    private LinearLayout llReport;
    private String selectDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_reports);

        bindComponents();
        init();
        addListeners();

        // Resets the three selection keys in the shared prefs file to 0 on each start; every write
        // is committed synchronously.
        sp.edit().putInt("selected_month",0).commit();
        sp.edit().putInt("selected_year",0).commit();
        sp.edit().putInt("selected_day",0).commit();

        initializeDate();
    }

    /*
    Initialize the date by running the JobReports web service.
     */
    private void initializeDate() {
        // The button label doubles as the query value, so the request uses exactly the text the
        // driver sees.
        btnDate.setText(Utils.sdf.format(Calendar.getInstance().getTime()));

        callReportWS(btnDate.getText().toString());
    }

    /*
    Call the web service which returns Driver job details for the given date
     */
    private void callReportWS(String selectDate) {
        JobReports jobReports = new JobReports(ReportActivity.this, sp.getString("login_url", null),
                ReportActivity.this);
        // Both parameters go in as strings, the date text and the driver id, which is 0 when
        // "driver" is absent.
        jobReports.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectDate, String.valueOf(sp.getInt("driver",0)));
    }

    private void bindComponents() {
        btnDate = findViewById(R.id.btnSelectDate);
        lvReports = findViewById(R.id.lvReportList);
        llReport = findViewById(R.id.reportLayout);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvCancelled = findViewById(R.id.tvCancelledJobs);
        tvCompleted = findViewById(R.id.tvCompletedJobs);
        tvNegative = findViewById(R.id.tvNegativeJobs);
    }

    private void init() {
        sp=getSharedPreferences("MyPrefs",MODE_PRIVATE);
        reportList = new ArrayList<>();
        // The adapter reads reportList directly, so the list must be filled in place and
        // notifyDataSetChanged called after each change.
        mAdapter = new ReportAdapter();
        lvReports.setAdapter(mAdapter);

        // Shows zero totals until the first response arrives.
        updateStatus(0, 0, 0);
    }


    private void addListeners() {
        btnDate.setOnClickListener(this);
    }

    /**
     * The argument order is completed, cancelled, negative, which differs from the order the
     * labels are set in, so callers must follow the signature.
     */
    private void updateStatus(int completed_status, int cancelled_status, int negative_status) {

        tvCompleted.setText(getString(R.string.completed_jobs, completed_status));
        tvNegative.setText(getString(R.string.negative_jobs, negative_status));
        tvCancelled.setText(getString(R.string.cancelled_jobs, cancelled_status));
    }


    /**
     * The counts match statuses without regard to case: "Completed" and "Negative" have their own
     * totals and any other value counts as cancelled. For example, statuses Completed, negative,
     * Cancelled and NoShow give 1, 1 and 2.
     */
    public void updateReports(List<ReportModel> reportList) {
        cancelled_jobs = 0;
        negative_jobs = 0;
        completed_jobs = 0;

        if (reportList != null) {
            Utils.showLog(TAG, "Reports is not null");
            if (reportList.size() > 0) {
                tvEmpty.setVisibility(View.GONE);
                lvReports.setVisibility(View.VISIBLE);
                // The list is replaced in place instead of reassigned, so the adapter keeps
                // pointing at the same object.
                if (this.reportList.size() > 0)
                    this.reportList.clear();

                this.reportList.addAll(reportList);
                mAdapter.notifyDataSetChanged();

                for (int i = 0; i < this.reportList.size(); i++) {

                    ReportModel report = this.reportList.get(i);
                    if (report.getJobStatus().equalsIgnoreCase("Completed")) {
                        completed_jobs++;
                    } else if (report.getJobStatus().equalsIgnoreCase("Negative")) {
                        negative_jobs++;
                    } else
                        cancelled_jobs++;
                }
            } else {

                // For an empty or null result the empty-state text replaces the list, and the
                // totals are shown as zero.
                tvEmpty.setVisibility(View.VISIBLE);
                lvReports.setVisibility(View.GONE);
            }
        } else {
            Utils.showLog(TAG, "Reports is null");
            tvEmpty.setVisibility(View.VISIBLE);
            lvReports.setVisibility(View.GONE);
        }

        updateStatus(completed_jobs, cancelled_jobs, negative_jobs);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        selected_day = day;
        // DatePicker months start at 0, as Calendar.set expects, so the month is stored and passed
        // on unchanged.
        selected_month = month;
        selected_year = year;

        Calendar cal = Calendar.getInstance();
        // Only year, month and day are set; the time of day stays at the current time, which the
        // formatted date text does not need.
        cal.set(year, month, day);

        String date = Utils.sdf.format(cal.getTime());

        btnDate.setText(date);
        callReportWS(btnDate.getText().toString());

        Utils.showLog(TAG, date);

    }

    @Override
    public void onClick(View view) {

        try {
            if (view == btnDate) {

                // The current selection goes to the picker as fragment arguments.
                Bundle bundle = new Bundle();
                bundle.putInt("selected_day", selected_day);
                bundle.putInt("selected_month", selected_month);
                bundle.putInt("selected_year", selected_year);

                DialogFragment newFragment = new DatePickerFragment();
                newFragment.setArguments(bundle);
                newFragment.show(getSupportFragmentManager(), "datepicker");
            }
        }
        catch (Exception e){
            // Any failure while opening the picker is logged and the tap is ignored.
            Log.e("report activity",e.getMessage());
        }
    }


    /**
     * Static, as fragments need to be re-created by the system; it reaches its host only through
     * getActivity().
     */
    public static class DatePickerFragment extends DialogFragment {


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            Calendar c = Calendar.getInstance();
            int year;
            int month;
            int day;

            Bundle bundle = getArguments();
            // A stored day of 0 means no earlier pick, so the dialog opens on today's date.
            if (bundle.getInt("selected_day") != 0) {
                month = bundle.getInt("selected_month");
                year = bundle.getInt("selected_year");
                day = bundle.getInt("selected_day");
            } else {
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), (ReportActivity) getActivity(), year, month, day);
        }
    }

    /**
     * Binds each ReportModel to one reports_row view.
     */
    private class ReportAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return reportList.size();
        }

        @Override
        public Object getItem(int position) {

            // An item is represented by its created text, not by the model object.
            return reportList.get(position).getCreated();
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so row ids cannot tell items apart.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            // Recycled rows are reused, and only missing ones are inflated; every field is reset
            // below, so old values never show through.
            if (convertView == null) {

                LayoutInflater layoutInflater = getLayoutInflater();
                convertView = layoutInflater.inflate(R.layout.reports_row, viewGroup, false);
            }

            TextView tvCommentResult = convertView.findViewById(R.id.tvCommentsResult);
            tvCommentResult.setText(reportList.get(i).getJobComments());

            TextView tvStatusResult = convertView.findViewById(R.id.tvStatusResult);
            tvStatusResult.setText(reportList.get(i).getJobStatus());

            TextView tvDateResult = convertView.findViewById(R.id.tvCreatedResult);
            tvDateResult.setText(reportList.get(i).getCreated());

            TextView tvAddressResult = convertView.findViewById(R.id.tvAddressResult);
            tvAddressResult.setText(reportList.get(i).getAddress());

            TextView tvNameResult = convertView.findViewById(R.id.tvAddressNameResult);
            tvNameResult.setText(reportList.get(i).getAddressName());

            TextView tvCustomerTypeResult = convertView.findViewById(R.id.tvGengerResult);
            tvCustomerTypeResult.setText(reportList.get(i).getCustomerType());

            return convertView;
        }
    }
}
