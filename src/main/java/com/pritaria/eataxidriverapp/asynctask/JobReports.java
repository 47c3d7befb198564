/*
 * Requests one driver's job report for a given date from the GetJobsReport SOAP operation and
 * hands the parsed jobs to ReportActivity. The caller passes the date as params[0] and the driver
 * number as a decimal string in params[1]. doInBackground posts the request, and parseXmlResponse
 * turns each Jobs element into a ReportModel. onPostExecute closes the spinner and passes the list
 * to updateReports. The list is null when the call or the parsing threw and empty when the reply
 * had no Jobs elements; updateReports receives it in either case.
 */
package com.pritaria.eataxidriverapp.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.eataxidriverapp.R;
import com.pritaria.eataxidriverapp.ReportActivity;
import com.pritaria.eataxidriverapp.model.ReportModel;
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

public class JobReports extends AsyncTask<String, List<ReportModel>, List<ReportModel>> {

    private final String TAG = "Job Reports";
    private final String SOAP_ACTION =
            "http://tempuri.org/GetJobsReport";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "GetJobsReport";
    private String URL = null;
    /**
     * Null until a reply is parsed, and returned as null if an exception occurs first.
     */
    private List<ReportModel> dataList;
    private Context context;
    private ReportActivity mActivity;
    private ProgressDialog pd;

    /*
    Class Constructor.
     */
    public JobReports(Context context, String URL, ReportActivity mActivity) {
        this.mActivity = mActivity;
        this.context = context;
        this.URL = URL;
        Utils.showLog(TAG, URL);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.dialog_report_text));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected List<ReportModel> doInBackground(String... params) {
        // Creating web service request.
        SoapObject soapRequest =
                new SoapObject(NAMESPACE, METHOD_NAME);
        soapRequest.addProperty("strCode", "API_CODE_PLACEHOLDER");
        // params[1] must be a decimal integer string such as "7", which is sent as 7. This parse
        // runs before the try block below, so its exceptions are not caught there.
        soapRequest.addProperty("intDriver", Integer.parseInt(params[1]));
        // The date string goes to the service unchanged.
        soapRequest.addProperty("strDate", params[0]);
        Utils.showLog(TAG, soapRequest.toString());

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
            // The reply carries XML as text, which parseXmlResponse reads into ReportModel
            // objects.
            dataList = parseXmlResponse(soapResponse.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataList;
    }

    @Override
    protected void onPostExecute(List<ReportModel> reportModelList) {
        super.onPostExecute(reportModelList);
        // String.valueOf logs "null" for a null list rather than throwing.
        Utils.showLog(TAG, String.valueOf(reportModelList));
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        mActivity.updateReports(reportModelList);
    }

    /**
     * Builds one ReportModel for each Jobs element. The start tag creates the object, the child
     * elements AddressName, Address1, Comments, JobStatus, Created and CustomerType fill it, and
     * the end tag appends it. Tags are compared case-insensitively, text is stored untrimmed, and
     * other children are ignored. For example,
     * <Jobs><AddressName>A</AddressName><JobStatus>Done</JobStatus></Jobs> yields one model with
     * those two fields set and the rest left at ReportModel's defaults.
     */
    private List<ReportModel> parseXmlResponse(String xmlString) throws XmlPullParserException,
            IOException {
        List<ReportModel> reportModelList = null;
        ReportModel reportModel = null;

        Log.d(TAG, xmlString);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xmlString));
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                // START_DOCUMENT comes first, so the list exists before any Jobs element is
                // appended, and a reply without jobs gives an empty list.
                reportModelList = new ArrayList<>();
                Log.d(TAG, "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equalsIgnoreCase("Jobs")) {
                    // New report obj.
                    reportModel = new ReportModel();
                } else if (tag.equalsIgnoreCase("AddressName")) {
                    reportModel.setAddressName(xpp.nextText());
                } else if (xpp.getName().equalsIgnoreCase("Address1")) {
                    reportModel.setAddress(xpp.nextText());
                } else if (xpp.getName().equalsIgnoreCase("Comments")) {
                    reportModel.setJobComments(xpp.nextText());
                } else if (xpp.getName().equalsIgnoreCase("JobStatus")) {
                    reportModel.setStatus(xpp.nextText());
                } else if (xpp.getName().equalsIgnoreCase("Created")) {
                    reportModel.setCreated(xpp.nextText());
                } else if (xpp.getName().equalsIgnoreCase("CustomerType")) {
                    reportModel.setCustomerType(xpp.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                Log.d(TAG, xpp.getName());
                if (xpp.getName().equalsIgnoreCase("Jobs")) {
                    reportModelList.add(reportModel);
                }
            }
            eventType = xpp.next();
        }
        return reportModelList;
    }
}
