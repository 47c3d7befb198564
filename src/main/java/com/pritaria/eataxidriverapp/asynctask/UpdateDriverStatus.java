/*
 * Sends a new driver status to a SOAP web service off the UI thread and passes 1 or 0 to
 * OptionsActivity.statusUpdated. onPreExecute shows a spinner dialog the user cannot dismiss.
 * doInBackground sends the driver id and the status code from its two arguments and parses the XML
 * text that comes back. onPostExecute closes the dialog and hands over the number. wsResponse
 * starts at 0 and changes only after a successful call and parse.
 */
package com.pritaria.eataxidriverapp.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriverapp.OptionsActivity;
import com.pritaria.eataxidriverapp.R;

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

public class UpdateDriverStatus extends AsyncTask<Integer,Integer,Integer> {

    private final String TAG = "Update Driver Status";

    private Context context;
    private ProgressDialog pd;

    private final String SOAP_ACTION = "http://tempuri.org/UpdateDriverStatus";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "UpdateDriverStatus";
    private String URL = null;
    private Activity mActivity;

    /**
     * Returned unchanged, as 0, when the call or the parse throws.
     */
    private int wsResponse = 0;

    /**
     * parent must be an OptionsActivity, because onPostExecute casts it to that type.
     */
    public UpdateDriverStatus(Context _context, String _url, Activity parent) {
        this.context = _context;
        mActivity = parent;
        this.URL = _url;
        Log.d("UpdateDriver Status WS", _url);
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
        // The task must be executed with two arguments, the driver id first and the new status
        // second.
        Log.d("intDriver", "" + params[0]);
        Log.d("Driver Status","" + params[1]);
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("strCode", "YOUR_STR_CODE");
        request.addProperty("intDriver", params[0]);
        request.addProperty("intDriverStatus",params[1]);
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
            // The reply text is itself XML; a reply that is not a SoapPrimitive fails the cast and
            // ends up in the catch block.
            SoapPrimitive sp = (SoapPrimitive) envelope.getResponse();
            Log.d("Web Service Response", sp.toString());

            wsResponse = parseXmlResponse(sp.toString());

        } catch (Exception e) {
            // Any failure, whether network, cast or parse, is only printed, so the task reports 0.
            e.printStackTrace();
        }
        return wsResponse;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if (pd != null && pd.isShowing())
            pd.dismiss();
        ((OptionsActivity) mActivity).statusUpdated(integer);

    }

    /**
     * Keeps the trimmed text of the last Result element, matched without regard to case, and
     * returns 1 only when it reads "Status Updated" ignoring case. For example "status updated"
     * gives 1, while any other text or no Result element gives 0.
     */
    private int parseXmlResponse(String response) throws XmlPullParserException, IOException {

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
                if(xpp.getName().equalsIgnoreCase("Result")) {
                    result = xpp.nextText().trim();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                Log.d(TAG, xpp.getName());
            }

            eventType = xpp.next();
        }
        if(result != null && result.equalsIgnoreCase("Status Updated"))
            return 1;
        return 0;
    }
}
