/*
 * Sends a driver logout request to a SOAP web service off the UI thread and reports the outcome to
 * HomeActivity. onPreExecute shows a spinner dialog the user cannot dismiss. doInBackground sends
 * the driver id from params[0], then turns the XML text that comes back into 1 for logged out or 0
 * otherwise. onPostExecute closes the dialog and passes that number to HomeActivity.showResponse.
 * Because wsResponse starts at 0 and changes only when both the call and the parse succeed, any
 * failure is reported as 0.
 */
package com.pritaria.eataxidriverapp.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriverapp.HomeActivity;
import com.pritaria.eataxidriverapp.R;
import com.pritaria.eataxidriverapp.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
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

public class Logout extends AsyncTask<Integer, Integer, Integer> {
    private final String TAG = "Logout";
    private Context context;
    private ProgressDialog pd;
    private final String SOAP_ACTION = "http://tempuri.org/Logout";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "Logout";
    private String URL = null;

    /**
     * Result of the last call; stays 0 when any step in doInBackground throws.
     */
    private int wsResponse = 0;
    private HomeActivity mActivity;

    /**
     * The context builds the dialog and its text, the parent receives the result, and the URL is
     * the endpoint handed to HttpTransportSE.
     */
    public Logout(Context _context, String _url, HomeActivity parent) {
        this.context = _context;
        mActivity = parent;
        this.URL = _url;
        Log.d("Logout Web Service URL", _url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.dialog_logout_text));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();
        Utils.showLog(TAG, "OnPre Execute Logout");
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        Utils.showLog(TAG, "doIn Background Logout");
        // The task must be executed with the driver id as its first argument; this access sits
        // outside the try block.
        Log.d("intDriver", "" + params[0]);
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("strCode", "YOUR_STR_CODE");
        request.addProperty("intDriver", params[0]);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 encode the request the way .NET SOAP services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE ht = new HttpTransportSE(URL);
        ht.debug = true;
        List<HeaderProperty> headers = new ArrayList<>();
        // Asks the server to close the connection after this one call.
        headers.add(new HeaderProperty("Connection", "close"));
        try {
            ht.call(SOAP_ACTION, envelope, headers);
            // The reply is expected to be a primitive whose text is itself XML; any other type
            // makes the cast throw, which the catch below turns into a result of 0.
            SoapPrimitive sp = (SoapPrimitive) envelope.getResponse();
            Log.d("Web Service Response", sp.toString());
            wsResponse = parseXmlResponse(sp.toString());
        } catch (Exception e) {
            // Only a socket timeout produces an alert; every other failure is just logged.
            if (e instanceof SocketTimeoutException) {
                // This runs on the background thread, so the alert is handed to the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showAlertDialog(context, "Server Time Out,Try Again", null);
                    }
                });
            }
            Utils.showLog(TAG, e.getLocalizedMessage());

        }
        return wsResponse;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if (pd != null && pd.isShowing())
            pd.dismiss();
        Utils.showLog(TAG, "onPostExecute Logout");
        // Receives 1 when the server confirmed the logout and 0 for any other reply or failure.
        mActivity.showResponse(integer);

    }

    /**
     * Walks the parser events and keeps the trimmed text of the last element named Result, matched
     * without regard to case. Only that text equal to "Logged Out", ignoring case, gives 1; for
     * example " logged out " trims to a match and gives 1, while a reply with no Result element
     * gives 0.
     */
    private int parseXmlResponse(String response) throws XmlPullParserException, IOException {
        Log.d(TAG, response);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(new StringReader(response));
        int eventType = xpp.getEventType();
        String result = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                Log.d(TAG, "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                if (xpp.getName().equalsIgnoreCase("Result")) {
                    // nextText leaves the parser on the closing tag, so the next() at the end of
                    // the loop moves past this element.
                    result = xpp.nextText().trim();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                Log.d(TAG, xpp.getName());
            }

            eventType = xpp.next();
        }

        if (result != null && result.equalsIgnoreCase("Logged Out"))
            return 1;
        return 0;
    }

}
