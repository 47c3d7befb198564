/*
 * Fetches the company list from three fixed servers, trying them in turn across successive tasks.
 * An int named counter in the MyPrefs SharedPreferences chooses the server in doInBackground.
 * After a parsed reply, onPostExecute resets counter to 0. Otherwise it increments counter and
 * starts a new GetCompany, so a failing server hands off to the next one. After the third server
 * fails, counter goes back to 0 and a retry toast appears. The parsed companies reach
 * LoginActivity through updateCompanyList, and only when the list is not empty.
 */
package com.pritaria.eataxidriverapp.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriverapp.LoginActivity;
import com.pritaria.eataxidriverapp.R;
import com.pritaria.eataxidriverapp.model.CModel;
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

public class GetCompany extends AsyncTask<Void, List<CModel>, List<CModel>> {

    private final String TAG = "Get Company";
    private final String URL_01 =
            "http://primary.example/webService/Service.asmx";
    private final String URL_02 =
            "http://secondary.example/webService/Service.asmx";
    private final String URL_03 =
            "http://tertiary.example/webService/Service.asmx";
    private final String SOAP_ACTION =
            "http://tempuri.org/GetCompanyList";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "GetCompanyList";
    /**
     * Stays null if the request or the parsing throws; onPostExecute reads null as a failure of
     * the current server.
     */
    private List<CModel> dataList;
    private Context context;
    private LoginActivity mActivity;
    private ProgressDialog pd;
    /**
     * Holds counter, which this task shares with the follow-up tasks it launches.
     */
    private SharedPreferences sp;

    /*
    Class Constructor.
     */
    public GetCompany(Context context, LoginActivity mActivity) {
        sp = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        this.mActivity = mActivity;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.pleaseWait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected List<CModel> doInBackground(Void... params) {

        // Creating web service request.
        SoapObject soapRequest =
                new SoapObject(NAMESPACE, METHOD_NAME);

        // Creating web service envelope.
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        // Creating HTTP request; the stored counter selects the server to try.
        HttpTransportSE httpTransport = null;
        // Counter value 0 selects URL_01, 1 selects URL_02 and 2 selects URL_03.
        if (sp.getInt("counter", 0) == 0) {
            httpTransport =
                    new HttpTransportSE(URL_01);
        } else if (sp.getInt("counter", 0) == 1) {
            httpTransport =
                    new HttpTransportSE(URL_02);
        } else if (sp.getInt("counter", 0) == 2) {
            httpTransport =
                    new HttpTransportSE(URL_03);
        }

        ArrayList<HeaderProperty> headerList =
                new ArrayList<>();
        headerList.add(new HeaderProperty("Connection", "close"));

        try {
            httpTransport.call(SOAP_ACTION, envelope, headerList);
            SoapPrimitive soapResponse = (SoapPrimitive) envelope
                    .getResponse();
            // The reply carries XML as text, which parseXmlResponse reads into CModel objects.
            dataList = parseXmlResponse(soapResponse.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showLog(TAG, e.getLocalizedMessage());
        }
        // Logs the counter that chose this server, before onPostExecute changes it.
        Utils.showLog(TAG, "Counter =" + sp.getInt("counter", 0));
        return dataList;
    }

    @Override
    protected void onPostExecute(List<CModel> cModelList) {
        super.onPostExecute(cModelList);
        pd.dismiss();
        // A non-null list means the server answered and its reply parsed, even if it listed no
        // companies.
        if (cModelList != null) {
            if (cModelList.size() > 0) {
                mActivity.updateCompanyList(cModelList);
            }
            // Success resets the counter, so the next fetch starts again with the first server.
            sp.edit().putInt("counter", 0).apply();
        } else {
            // Move on to the next server and retry; after the last one, stop and say so.
            if (sp.getInt("counter", 0) == 2) {
                sp.edit().putInt("counter", 0).apply();
                Utils.showToast(context, context.getString(R.string.try_again_text));
            } else {
                // Trace: a failure at counter 0 stores 1 and the new task calls URL_02; a second
                // failure stores 2 and URL_03 is tried. A third failure takes the branch above,
                // which resets to 0 instead of launching again, so one fetch runs at most three
                // tasks.
                sp.edit().putInt("counter", sp.getInt("counter", 0) + 1).apply();
                // A new instance is needed because an AsyncTask can run only once. The thread pool
                // executor runs it alongside other tasks rather than queuing it behind them.
                new GetCompany(context, mActivity)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Builds one CModel for each table element. The table start tag creates the object,
     * companyName and WebServiceURL fill it, and the table end tag appends it. Tags are matched
     * case-insensitively. For example, two <Table> blocks give a two-item list in document order.
     */
    private List<CModel> parseXmlResponse(String xmlString) throws XmlPullParserException,
            IOException {

        Log.d(TAG, xmlString);
        List<CModel> cModelList = null;
        CModel cModel = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xmlString));
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                // The parser reports START_DOCUMENT first, so the list exists before any element.
                // A reply with no table elements therefore yields an empty list, not null.
                cModelList = new ArrayList<>();
                Log.d(TAG, "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equalsIgnoreCase("table")) {
                    // New company obj.
                    cModel = new CModel();
                } else if (tag.equalsIgnoreCase("companyName")) {
                    cModel.setCompanyName(xpp.nextText());
                } else if (xpp.getName().equalsIgnoreCase("WebServiceURL")) {
                    cModel.setCompanyURL(xpp.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                Log.d(TAG, xpp.getName());
                if (xpp.getName().equalsIgnoreCase("table")) {
                    cModelList.add(cModel);
                }
            }
            eventType = xpp.next();
        }
        return cModelList;
    }
}
