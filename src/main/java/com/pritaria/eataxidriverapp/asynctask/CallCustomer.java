/*
 * Sends a driver number to the CallCustomer SOAP operation on a worker thread and reports the
 * outcome to PositiveActivity. The steps follow AsyncTask order. onPreExecute shows a spinner on
 * the UI thread, then doInBackground builds and posts the request and reduces the reply to one
 * integer through parseXmlResponse. onPostExecute then closes the spinner and either calls
 * callUpdated or shows a retry toast. The wsResponse field carries the result out of the worker
 * thread and stays 0 when the call or the parsing throws.
 */
package com.pritaria.eataxidriverapp.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriverapp.PositiveActivity;
import com.pritaria.eataxidriverapp.R;
import com.pritaria.eataxidriverapp.utils.Utils;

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

public class CallCustomer extends AsyncTask<Integer, Integer, Integer> {

    private final String TAG = "Call Customer";
    private final String SOAP_ACTION =
            "http://tempuri.org/CallCustomer";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "CallCustomer";
    private String URL = null;
    /**
     * Starts at 0, so an exception anywhere in doInBackground leaves a value that onPostExecute
     * treats as failure.
     */
    private int wsResponse = 0;
    private Context context;
    private ProgressDialog pd;

    // Activity notified when the call has been made.
    private PositiveActivity mActivity;

    /*
    Class Constructor.
     */
    public CallCustomer(Context context, String URL, PositiveActivity mActivity) {
        this.context = context;
        this.mActivity = mActivity;
        this.URL = URL;
        Log.d("Call Customer WS URL", URL);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.dialog_call_customer_text));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The back key and outside taps cannot close the dialog; only onPostExecute dismisses it.
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // params[0] is the driver number; the caller must pass at least one value, or this index
        // throws before any request is built.
        Log.d("intDriver", "" + params[0]);

        // Creating web service request.
        SoapObject soapRequest =
                new SoapObject(NAMESPACE, METHOD_NAME);
        soapRequest.addProperty("strCode", "API_CODE_PLACEHOLDER");
        soapRequest.addProperty("intDriver", params[0]);

        // Creating web service envelope.
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // With dotNet set, ksoap2 writes the request in the form ASMX services expect, with the
        // parameters qualified by the service namespace.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        // Creating HTTP request.
        HttpTransportSE httpTransport =
                new HttpTransportSE(URL);
        ArrayList<HeaderProperty> headerList =
                new ArrayList<>();
        // Asks the server to close the connection after replying, so every task opens its own
        // connection.
        headerList.add(new HeaderProperty("Connection", "close"));

        try {
            // Blocks this worker thread until the reply arrives; any exception here, from the cast
            // below, or from parsing drops to the catch, and the method returns wsResponse
            // unchanged.
            httpTransport.call(SOAP_ACTION, envelope, headerList);
            SoapPrimitive soapResponse = (SoapPrimitive) envelope
                    .getResponse();
            Log.d("Web Service Response", soapResponse.toString());
            // The SOAP reply carries XML as plain text, so that text is parsed a second time here.
            wsResponse = parseXmlResponse(soapResponse.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wsResponse;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // pd is created in onPreExecute; checking isShowing avoids dismissing a dialog that is
        // already closed.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // The reply names the driver when the call was made; 0 is a failure.
        if (integer > 0) {
            mActivity.callUpdated();
        } else {
            Utils.showToast(context, context.getString(R.string.try_again_text));
        }
    }

    /**
     * Walks the XML events in order and returns the trimmed integer text of the last intDriver
     * element, matched case-insensitively, or 0 if there is none. For example, <r><intDriver> 42
     * </intDriver></r> gives 42. A non-numeric value throws NumberFormatException, which the catch
     * in doInBackground turns into a result of 0.
     */
    private int parseXmlResponse(String xmlString) throws XmlPullParserException, IOException {
        int driver = 0;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xmlString));
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                Log.d("Call Customer", "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                if (xpp.getName().equalsIgnoreCase("intDriver")) {
                    // nextText moves the parser to the matching end tag, so the next() call below
                    // continues after this element.
                    driver = Integer.parseInt(xpp.nextText().trim());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                Log.d("Call Customer", xpp.getName());
            }
            eventType = xpp.next();
        }
        return driver;
    }

}
