/*
 * Runs a foreground service that, while the saved login flag is true, calls a SOAP web service
 * every 4000 ms with the driver id and the latest coordinates. Coordinates come from a
 * GoogleApiClient built and connected in onCreate: onConnected and each location callback copy the
 * last known fix into lat and lon, which the polling Runnable reads. Each poll starts an
 * AutoUpdate task, whose XML reply yields a driver status plus queue and job counts that are
 * stored in the "MyPrefs" preferences. When the status turns to assigned and no job is marked
 * active, the task marks a job active and opens NewJobActivity. onStartCommand starts the loop,
 * and it ends when the login flag is false or the service is destroyed.
 */
package com.pritaria.eataxidriverapp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pritaria.eataxidriverapp.NewJobActivity;
import com.pritaria.eataxidriverapp.R;
import com.pritaria.eataxidriverapp.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.StringReader;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The service is its own connection, failure and location listener, so every GoogleApiClient
 * callback and location update arrives on this instance.
 */
public class AutoService extends Service implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, LocationListener {

        private final static String TAG = "AutoService";

        // Location
        private Location mLocation;
        private GoogleApiClient mGoogleApiClient;
        private LocationRequest mLocationRequest;
        /**
         * Both coordinates start at 0.0, the default for double fields, and are sent as 0.0 until
         * a first fix is read.
         */
        private double lat, lon = 0;

        /**
         * Created while the service is constructed on the main thread, so the handler and the
         * polling Runnable use the main looper, and only the network call moves to AutoUpdate.
         */
        private Handler handler = new Handler();

        private SharedPreferences sp;

        private Context ctx;

        /**
         * Holds the last nonzero status returned by the web service; the starting value 1 matches
         * the default used when reading "current_driver_status" from preferences.
         */
        private int current_driver_status = 1;

        /**
         * Snapshot of the "job_status" preference taken before each poll, checked in onPostExecute
         * so an assignment opens NewJobActivity only while no job is marked active.
         */
        private boolean jobStatus = false;
        public static String CHANNEL_ID = "channel_009";
        @Override
        public void onCreate() {
            super.onCreate();

            // Run as a foreground service on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later a started service must promptly go to the foreground, and
                // getNotification uses NotificationChannel, which only exists from that level, so
                // both sit behind the version check.
                startForeground(12345678, getNotification());
            }

            ctx = this;
            Log.d(TAG, "Service Created");

            // One preference file carries the login flag, server URL and driver id read by the
            // poll, and everything the poll writes back.
            sp = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

            // Without Play services no client is built, so lat and lon stay 0.0, yet the poll loop
            // still runs once onStartCommand posts it.
            if (checkPlayServices()) {
                // Building the GoogleApi client
                buildGoogleApiClient();
                // creating the Location Request
                createLocationRequest();
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                }
            } else {
                Utils.showLog(TAG, "Upgrade Google Play Services");
            }
        }
        private Notification getNotification(){
            String NOTIFICATION_CHANNEL_ID = "channel_01";
            String channelName = "EA Taxi";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(chan);
            Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            return  notificationBuilder.setAutoCancel(true).build();
        }
        // Handler for Job Status Update
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Polling continues only while login_result is true; once it turns false the
                // service stops itself and removes its foreground notification instead of
                // rescheduling.
                if (sp.getBoolean("login_result", false)) {
                    if (Utils.isNetworkAvailable(ctx)){
                        // Re-read on every tick, so a job_status value cleared in preferences lets
                        // a later assignment open NewJobActivity again.
                        jobStatus = sp.getBoolean("job_status", false);
                        // Job status Update Service.
                        new AutoUpdate(sp.getString("login_url", null)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(sp.getInt("driver", 0)),
                                String.valueOf(lat), String.valueOf(lon));

                    } else {
                        Utils.showToast(ctx, "No Network Available,Try Again");
                    }

                    // Rescheduled even with no network, so polling continues every 4000 ms until
                    // logout. A start command replaces the pending copy, so only one loop runs.
                    handler.postDelayed(this, 4000L);
                } else {
                    stopSelf();
                    stopForeground(true);
                }
            }
        };

        /**
         * Only registers this service for connection and failure callbacks on the location API;
         * connect() is called afterwards in onCreate.
         */
        protected synchronized void buildGoogleApiClient() {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }

        @SuppressWarnings("deprecation")
        private boolean checkPlayServices() {
            // Every result other than SUCCESS, recoverable or not, is only logged and returns
            // false, so the service goes on without location updates.
            int resultCode = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    Utils.showLog(TAG,
                            "Something went wrong with error code :"
                                    + resultCode);
                } else {
                    Utils.showLog(TAG, "This device is not supported.");
                }
                return false;
            }
            return true;
        }

        protected void createLocationRequest() {
            // Asks for high-accuracy fixes at the Utils interval, and the fastest-interval ceiling
            // caps how often updates may arrive when other apps request faster ones.
            mLocationRequest = new LocationRequest();
            mLocationRequest
                    .setInterval(Utils.UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest
                    .setFastestInterval(Utils.FAST_INTERVAL_CEILING_IN_MILLISECONDS);
        }

        public void startLocationUpdates() {
            Utils.showLog(TAG, "Starting Location Updates");
            // Needs a connected client, which holds because the only shown caller is onConnected.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }

        public void stopLocationUpdates() {
            Utils.showLog(TAG, "Stopping Location Updates");
            if (mGoogleApiClient != null) {
                // Removal and disconnect each happen only while the client is connected, so a call
                // before connection, or a second call, leaves the client untouched.
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(
                            mGoogleApiClient, this);
                }
                if (mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }
            }
            stopSelf();
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Only started, never bound: returning null refuses binding.
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Removing before posting keeps one pending copy of run for each start command, and
            // the first tick runs at once; START_STICKY makes the system restart the service after
            // a kill and call this again with a null intent, which is never read here.
            handler.removeCallbacks(run);
            handler.post(run);
            return START_STICKY;
        }


        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

        }

        @Override
        public void onConnected(Bundle bundle) {
            Utils.showLog(TAG, "Connected");
            // Seeds lat and lon from the last known fix before periodic updates begin, so the
            // first poll can send a real position.
            updateLocation();
            startLocationUpdates();
        }

        private void updateLocation() {
            mLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);
            if (mLocation != null) {
                lat = mLocation.getLatitude();
                lon = mLocation.getLongitude();
                Utils.showLog(TAG, "" + lat);
                Utils.showLog(TAG, "" + lon);
            } else {
                Utils.showLog(TAG, "No Last Location Found");
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            // Reconnects at once; the onConnected that follows reads the fix again and requests
            // updates again.
            mGoogleApiClient.connect();
        }

        @Override
        public void onLocationChanged(Location location) {
            Utils.showLog(TAG, "onLocationChanged");
            mLocation = location;
            // Coordinates are read through getLastLocation here, and that call also replaces
            // mLocation.
            updateLocation();
        }

        @Override
        public void onDestroy() {
            stopLocationUpdates();
            Log.d(TAG, "Service Destroyed");
            // Removing every pending callback keeps run from firing after the service is gone.
            if(handler != null)
                handler.removeCallbacksAndMessages(null);
            super.onDestroy();
        }
        /**
         * Not called; it would register CHANNEL_ID with high importance.
         */
        private void createNotificationChannel() {
            // Create the NotificationChannel
            int importance = NotificationManager.IMPORTANCE_HIGH;
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        /**
         * An inner non-static class, so each task reads the service's preferences and writes its
         * current_driver_status field; a new task is created for every poll.
         */
        public class AutoUpdate extends AsyncTask<String, Integer, Integer> {

            private final String TAG = "Auto Update Task";
            private final String SOAP_ACTION = "http://tempuri.org/AutoUpdate";
            private final String NAMESPACE = "http://tempuri.org/";
            private final String METHOD_NAME = "AutoUpdate";
            private String URL = null;

            /**
             * Remains 0 when the call or parsing throws, and onPostExecute treats 0 as no update.
             */
            private int wsResponse = 0;

            public AutoUpdate(String url) {
                this.URL = url;
                Log.d("AutoUpdate WS URL", this.URL);
            }

            @Override
            protected Integer doInBackground(String... params) {
                String driver = params[0];
                Log.d("intDriver", driver);
                String latitude = params[1];
                Log.d("Latitude", latitude);
                String longitude = params[2];
                Log.d("Longitude", longitude);

                SharedPreferences.Editor editor = sp.edit();
                editor.putString("lat", latitude);
                editor.putString("lon", longitude);
                // Saves the coordinates being sent under "lat" and "lon" before the call, whether
                // or not the call later succeeds.
                editor.commit();

                SoapObject req = new SoapObject(NAMESPACE, METHOD_NAME);
                req.addProperty("strCode", "YOUR_WEB_SERVICE_CODE");
                req.addProperty("intDriver", Integer.parseInt(driver));
                req.addProperty("latitude", latitude);
                req.addProperty("longitude", longitude);

                SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // The dotNet flag makes ksoap2 encode the parameters in the namespace-qualified
                // form that .NET web services expect.
                env.dotNet = true;
                env.setOutputSoapObject(req);

                HttpTransportSE transport = new HttpTransportSE(URL);
                SoapPrimitive resultString;
                try {
                    transport.call(SOAP_ACTION, env);
                    // The reply is one primitive string holding an XML document, which is parsed
                    // again below; a reply of any other type fails this cast and ends in the
                    // catch.
                    resultString = (SoapPrimitive) env.getResponse();
                    Log.d("Web Service Response", resultString.toString());
                    wsResponse = parseXmlResponse(resultString.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return wsResponse;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // A result of 0 means the call failed or no fkDriverStatus element came back, so
                // no stored value changes.
                if (result != 0) { // If Value Successfully gets Updated.
                    current_driver_status = result;
                    Utils.showLog(TAG, "" + current_driver_status);

                    // Compares with the stored value before overwriting it: stored 1 and result 3
                    // sets status_time to now, while a result of 1 again keeps the old time.
                    if (current_driver_status != sp.getInt("current_driver_status", 1)) { // Update the status time when the status has changed

                        sp.edit().putLong("status_time", System.currentTimeMillis()).commit();
                    }

                    sp.edit().putInt("current_driver_status", current_driver_status).commit();
                    Utils.showLog(TAG, "" + current_driver_status);

                    Utils.showLog(TAG, "" + jobStatus);

                    // Writing job_status as true before launching means the next poll's snapshot
                    // is true, so one assignment does not open a second NewJobActivity.
                    if ((current_driver_status == Utils.Status.ASSIGNED.getStatus()) && (!jobStatus)) {

                        // Start the new job activity
                        sp.edit().putBoolean("job_status", true).commit();

                        Intent i = new Intent(AutoService.this,
                                NewJobActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // NEW_TASK is required to start an activity from a Service context, and
                        // CLEAR_TOP clears the activities above an existing NewJobActivity so it
                        // is reused.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AutoService.this.startActivity(i);
                    }
                }
            }

            /**
             * Getting the status from the webservice
             */
            private int parseXmlResponse(String xmlResponse)
                    throws XmlPullParserException, IOException {

                XmlPullParserFactory factory = XmlPullParserFactory
                        .newInstance();
                factory.setNamespaceAware(true);

                XmlPullParser xmlPullparser = factory.newPullParser();
                xmlPullparser.setInput(new StringReader(xmlResponse));

                int event = xmlPullparser.getEventType();
                // Stays 0 when no fkDriverStatus tag appears; if several appear, the last one
                // wins.
                int status = 0;
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = null;
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            name = xmlPullparser.getName();
                            // With namespace awareness getName returns the local name, so the
                            // prefix is ignored and the match ignores case; for "<fkDriverStatus>
                            // 3 </fkDriverStatus>" nextText gives " 3 ", which trims and parses to
                            // 3.
                            if (name.equalsIgnoreCase("fkDriverStatus")) {
                                status = Integer.parseInt(xmlPullparser.nextText()
                                        .trim());
                            }
                            // Queue position and total are stored as trimmed raw strings, so they
                            // are never parsed.
                            if (name.equalsIgnoreCase("queuePossition")) {
                                String posInQueue = xmlPullparser.nextText().trim();
                                sp.edit().putString("queue_pos", posInQueue).commit();
                            }
                            if (name.equalsIgnoreCase("queueTotal")) {
                                String totalInQueue = xmlPullparser.nextText().trim();
                                sp.edit().putString("queue_total", totalInQueue).commit();
                            }
                            if (name.equalsIgnoreCase("completedJobs")) {
                                // A non-numeric completedJobs value throws out of this method, so
                                // doInBackground returns 0 and the driver status from this reply
                                // is discarded as well.
                                int completedJobs = Integer.parseInt(xmlPullparser.nextText().trim());
                                sp.edit().putInt("completed_jobs", completedJobs).commit();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = xmlPullparser.next();
                }
                return status;
            }
        }


    }
