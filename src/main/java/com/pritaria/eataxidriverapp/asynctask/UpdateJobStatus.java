/*
 * Sends a job status change for a driver to a SOAP web service, saves job details from the reply
 * in the "MyPrefs" shared preferences, and passes the resulting status code to one of three
 * activities. The constructor resets isDriverFinished to false before the task runs.
 * doInBackground sends the driver id and the job status, then parseXmlResponse reads the reply,
 * writes the preferences and returns the status. onPostExecute closes the dialog, sends the result
 * to the activity chosen by the flags, and for a finished job sets isDriverFinished to true when
 * the result is not 0.
 */
package com.pritaria.eataxidriverapp.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriverapp.FinishedActivity;
import com.pritaria.eataxidriverapp.NewJobActivity;
import com.pritaria.eataxidriverapp.PositiveActivity;
import com.pritaria.eataxidriverapp.R;
import com.pritaria.eataxidriverapp.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateJobStatus extends AsyncTask<Integer, Integer, Integer> {

    private final String TAG = "Update Job Status";

    private Context context;
    private ProgressDialog pd;

    private final String SOAP_ACTION = "http://tempuri.org/UpdateJobStatus";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "UpdateJobStatus";
    private String URL = null;

    /**
     * Stays 0 when the call or the parse throws, which is the failure value onPostExecute checks.
     */
    private int wsResponse = 0;
    private Activity mActivity;

    private boolean isNewJob = false;
    private boolean isPositive = false;
    private boolean isFinished = false;
    private boolean isAccepted = false;
    /**
     * The "MyPrefs" preferences, written in the constructor, in parseXmlResponse and in
     * onPostExecute.
     */
    private SharedPreferences sp;

    /**
     * Only the first true flag, in the order isNewJob, isPositive, isFinished, decides which
     * activity gets the result, and parent must be that type.
     */
    public UpdateJobStatus(Context _context, String _url, Activity parent, boolean isNewJob, boolean isPositive, boolean isFinished) {
        this.context = _context;
        mActivity = parent;
        this.URL = _url;
        sp = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Cleared up front so that a true value left by an earlier run does not remain if this
        // update fails.
        sp.edit().putBoolean("isDriverFinished", false).apply();
        this.isNewJob = isNewJob;
        this.isPositive = isPositive;
        this.isFinished = isFinished;
        Log.d("Update_Job_Status WS", _url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.dialog_update_status_text));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // The task must be executed with two arguments, the driver id first and the job status
        // second.
        Log.d("intDriver", "" + params[0]);
        Log.d("Job Status", "" + params[1]);
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("strCode", "YOUR_STR_CODE");
        request.addProperty("intDriver", params[0]);
        request.addProperty("intJobStatus", params[1]);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 encode the request the way .NET SOAP services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE ht = new HttpTransportSE(URL);
        List<HeaderProperty> headers = new ArrayList<>();
        // Asks the server to close the connection after this single call.
        headers.add(new HeaderProperty("Connection", "close"));
        try {
            ht.call(SOAP_ACTION, envelope, headers);
            // Inside this block the local name sp refers to the SOAP reply, not to the preferences
            // field.
            SoapPrimitive sp = (SoapPrimitive) envelope.getResponse();
            Log.d("Web Service Response", sp.toString());

            // The parse also writes the preferences, so that happens on the background thread.
            wsResponse = parseXmlResponse(sp.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return wsResponse;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if (pd != null && pd.isShowing())
            pd.dismiss();
        // When none of the three flags is set, the result is dropped after the dialog closes.
        if (isNewJob)
            ((NewJobActivity) mActivity).statusUpdated(integer);
        else if (isPositive)
            ((PositiveActivity) mActivity).statusUpdated(integer);
        else if (isFinished) {
            // The flag is set only when the update went through; 0 is a failure.
            if (integer != 0)
                sp.edit().putBoolean("isDriverFinished", true).apply();
            ((FinishedActivity) mActivity).statusUpdated(integer);
        }
    }

    /**
     * Collects the trimmed text of the job detail elements and fkDriverStatus, matched without
     * regard to case; a later element with the same name overwrites an earlier value.
     */
    private int parseXmlResponse(String response) throws XmlPullParserException, IOException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(new StringReader(response));
        int eventType = xpp.getEventType();
        String addressName = null, address1 = null, comments = null, customerType = null, telephone = null;
        int jobType = 0;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                Log.d(TAG, "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equalsIgnoreCase("addressName")) {
                    addressName = xpp.nextText().trim();
                }

                if (tag.equalsIgnoreCase("address1")) {
                    address1 = xpp.nextText().trim();
                }

                // For an empty <comments/> element, comments stays null instead of becoming an
                // empty string.
                if (tag.equalsIgnoreCase("comments") && !xpp.isEmptyElementTag()) {
                    comments = xpp.nextText().trim();
                }

                if (tag.equalsIgnoreCase("customerType")) {
                    customerType = xpp.nextText().trim();
                }

                if (tag.equalsIgnoreCase("telephone1")) {
                    telephone = xpp.nextText().trim();
                }
                if (tag.equalsIgnoreCase("fkDriverStatus")) {
                    // Text that is not a number throws here; doInBackground catches it, so nothing
                    // is saved and the task reports 0.
                    jobType = Integer.parseInt(xpp.nextText().trim());
                }

            }
            eventType = xpp.next();
        }

        SharedPreferences.Editor editor = sp.edit();
        // No driver status in the response: store the job details and treat it as accepted
        if (jobType == 0) {
            editor.putString("addressName", addressName);
            editor.putString("telephone", telephone);
            editor.putString("comments", comments);
            editor.putString("address1", address1);
            editor.putString("customer_type", customerType);
            // Both a missing fkDriverStatus and an explicit 0 take this branch and return the
            // ACCEPTED code instead of 0.
            jobType = Utils.Status.ACCEPTED.getStatus();
        }
        // Saved for every successful parse; for example fkDriverStatus 3 stores 3 and leaves the
        // saved job details as they were.
        editor.putInt("current_driver_status", jobType);
        // commit writes synchronously, which is acceptable here because this runs on the
        // background thread.
        editor.commit();
        return jobType;
    }
}
