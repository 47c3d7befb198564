/*
 * Downloads the driver status codes from the GetDriverStatusCodes SOAP operation and stores them
 * in the MyPrefs SharedPreferences under active, problems, recess and busy. onPreExecute shows a
 * spinner. doInBackground sends the request, and parseXmlResponse writes the trimmed text of each
 * matching element straight to preferences. onPostExecute closes the spinner and calls
 * updateStatus on the activity, which must be a HomeActivity for the cast to succeed. updateStatus
 * runs whether or not the request succeeded, so it sees whatever values are stored at that moment.
 */
package com.pritaria.eataxidriverapp.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriverapp.HomeActivity;
import com.pritaria.eataxidriverapp.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetDriverStatus extends AsyncTask<Integer, Void, Integer> {

    private final String TAG = "GetDriverStatus";
    private final String SOAP_ACTION =
            "http://tempuri.org/GetDriverStatusCodes";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "GetDriverStatusCodes";
    private String URL = null;
    /**
     * 1 after a parsed reply, 0 if the call or the parsing threw; onPostExecute does not read it.
     */
    private int wsResponse = 0;
    private Context context;
    private ProgressDialog pd;
    private SharedPreferences sp;

    // Activity notified once the status codes are stored.
    private Activity mActivity;

    /*
    Class Constructor.
     */
    public GetDriverStatus(Context context, String URL, Activity mActivity) {
        this.context = context;
        sp = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        this.mActivity = mActivity;
        this.URL = URL;
        Log.d("GetDriverStatus WS", URL);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.dialog_getting_options));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Integer... params) {

        // Creating web service request.
        SoapObject soapRequest =
                new SoapObject(NAMESPACE, METHOD_NAME);
        // The request carries only this fixed strCode; doInBackground reads no params.
        soapRequest.addProperty("strCode", "API_CODE_PLACEHOLDER");

        // Creating web service envelope.
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        // Creating HTTP request.
        HttpTransportSE httpTransport =
                new HttpTransportSE(URL);
        ArrayList<HeaderProperty> headerList =
                new ArrayList<>();
        headerList.add(new HeaderProperty("Connection", "close"));

        try {
            httpTransport.call(SOAP_ACTION, envelope, headerList);
            SoapPrimitive soapResponse = (SoapPrimitive) envelope
                    .getResponse();
            Log.d("Get Driver Status", soapResponse.toString());
            // parseXmlResponse either returns true or throws, so the value is 1 unless an
            // exception skipped this assignment.
            wsResponse = parseXmlResponse(soapResponse.toString()) ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wsResponse;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        ((HomeActivity) mActivity).updateStatus();
    }

    /**
     * Writes each code to SharedPreferences as soon as its element is read, each with its own
     * apply. Values parsed before an exception therefore stay stored. Tags are matched
     * case-insensitively, and an element that appears more than once keeps its last value. A code
     * missing from the reply keeps whatever value was stored before.
     */
    private boolean parseXmlResponse(String xmlString) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xmlString));
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                Log.d("GetDriverStatus", "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equalsIgnoreCase("Active")) {
                    // apply updates the in-memory preferences at once and saves to disk in the
                    // background, so reads in updateStatus see the new value.
                    sp.edit().putString("active", xpp.nextText().trim()).apply();
                } else if (tag.equalsIgnoreCase("Problems")) {
                    sp.edit().putString("problems", xpp.nextText().trim()).apply();
                } else if (tag.equalsIgnoreCase("Recess")) {
                    sp.edit().putString("recess", xpp.nextText().trim()).apply();
                } else if (tag.equalsIgnoreCase("Busy")) {
                    sp.edit().putString("busy", xpp.nextText().trim()).apply();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                Log.d("GetDriverStatus", xpp.getName());
            }
            eventType = xpp.next();
        }
        return true;
    }

}
