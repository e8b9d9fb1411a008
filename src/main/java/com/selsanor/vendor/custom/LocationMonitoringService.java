/*
 * A started Android service that follows the device's location through LocationManager and, for a
 * logged-in user, sends each fix to Firebase and to a web backend. onStartCommand waits
 * default_delay_time, then startListening retries until GPS is enabled and GetLocation registers a
 * LocationUpdaterListener. Each fix is copied into the Global coordinates, written to
 * users/<uid>/location, appended under projects/<job_id>/driver_location while job_detail is set,
 * and posted as an update_vendor_location request at most once per
 * location_update_delay_for_user_location. While is_run is true and a user_id is cached, the
 * listener unregisters after each fix and re-registers after default_delay_time, so fixes arrive
 * in cycles. The public static flags are shared with other code and steer which of these steps
 * run.
 */
package com.selsanor.vendor.custom;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.selsanor.vendor.firebase.users.FirebaseUserLocations;
import com.selsanor.vendor.firebase.users.driverLocationArray;
import com.selsanor.vendor.fragments.JobDetailFragment;

import org.json.JSONObject;

public class LocationMonitoringService extends Service {

    /**
     * When true, each handled fix is also appended to the current job's driver_location list in
     * Firebase.
     */
    public static Boolean job_detail = false;
    /**
     * Throttle gate for the backend update: it is cleared when a request is built and set back to
     * true location_update_delay_for_user_location ms later.
     */
    public static Boolean updateHomeLocation = true;
    /**
     * When false, fixes only refresh the Global coordinates and JobDetailFragment. It also decides
     * whether onDestroy schedules another startListening.
     */
    public static Boolean is_run=false;

    /**
     * Starts at 5000 ms and is replaced in onCreate by the cached "location_update_interval" when
     * that parses as an integer. Being static, the value carries over to later service instances.
     */
    private static int location_update_delay_for_user_location =5000;
    /**
     * Used as the start delay, the GPS retry and restart delay, and the minTime passed to
     * requestLocationUpdates.
     */
    private int default_delay_time=7000;

    /**
     * ref points at the database root's "projects" child and ref_users at its "users" child.
     */
    private com.google.firebase.database.DatabaseReference ref,ref_users;
    private LocationManager mLocationManager;
    private LocationUpdaterListener mLocationListener;
    private static WebService mWebService;

    private Context mContext;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        Log.d("tracker-onBind", "tracker-onBind");
        return null;
    }


    @Override
    public void onCreate() {

        Log.d("tracker-onCreate", "tracker-onCreate");
        mContext = this;

        DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReference();
        ref = mFirebaseDatabase.child("projects");
        ref_users= mFirebaseDatabase.child("users");

        // A missing or non-numeric cache value throws, the exception is swallowed, and the
        // previous interval stays in place.
        try {
            location_update_delay_for_user_location =
                    Integer.parseInt(Global.ReadFileFromAppCache(mContext,"location_update_interval")) ;
        }catch (Exception err){}

        // The backend response is only logged; nothing else reads it.
        mCallbackUpdateLocation = new WebService.myCallback()
        {
            @Override
            public void onServiceResponse(String result)
            {
                Log.d("tracker","tracker-responseJson = "+result);
            }
        };


        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("tracker-onStartCommand", "tracker-onStartCommand");

        // This Handler uses the main thread's looper, since onStartCommand runs there. Every call
        // to onStartCommand schedules its own startListening.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startListening();
            }
        }, default_delay_time);


        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }


    @Override
    public void onDestroy()
    {

        Log.d("tracker","tracker-onDestroy-is_run = "+is_run);

        // The restart is posted before the current listener is removed. It runs after
        // default_delay_time, even though the service is being destroyed.
        if(is_run)
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("tracker","tracker-onDestroy-run-postDelayed");
                    startListening();
                }
            }, default_delay_time);
        }
        stopListening();
        super.onDestroy();
    }





    private void startListening() {

        Log.d("tracker","tracker-startListening");
        // Each call creates a new listener and overwrites mLocationListener, so stopListening can
        // only remove the most recent one.
        mLocationListener = new LocationUpdaterListener();
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsIsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        Log.d("tracker","tracker-enabled = "+gpsIsEnabled);

        // Updates are only requested while the GPS provider is enabled. While it is off, this
        // retries every default_delay_time without limit.
        if(gpsIsEnabled) {
            GetLocation();
        }else{
            //retry ..
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startListening();
                }
            }, default_delay_time);

        }

    }



    public void GetLocation(){
        Log.d("tracker","tracker-GetLocation");

        // getBestProvider(criteria, true) below only picks among enabled providers.
        mLocationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedAccuracy(Criteria.ACCURACY_FINE);
        criteria.setBearingAccuracy(Criteria.ACCURACY_FINE);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        // When neither location permission is granted, nothing is registered and no retry is
        // scheduled.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }else{
            // The enabled provider that best meets the criteria, at most one fix every 7000 ms and
            // after at least 10 m of movement.
            mLocationManager.requestLocationUpdates(mLocationManager.getBestProvider(criteria, true), default_delay_time, 10, mLocationListener);

        }

    }


    private void stopListening(){

        Log.d("tracker","tracker-stopListening");

        try {
            // If startListening has never run, mLocationManager is null, and the resulting
            // NullPointerException is swallowed by the catch.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            }else{
                // Remove the listener you previously added
                mLocationManager.removeUpdates(mLocationListener);
            }

        } catch (Exception ex) {
        }

    }



    /**
     * Receives fixes from the provider chosen in GetLocation. Only onLocationChanged and
     * onProviderDisabled do any work.
     */
    public class LocationUpdaterListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            //location parameter is for the last updated location

            Log.d("tracker","tracker-onLocationChanged");


            try {

                // These Global fields hold the latest fix and are the values sent to Firebase and
                // the backend below.
                Global.auto_location_job_longitude=location.getLongitude();
                Global.auto_location_job_latitude=location.getLatitude();
            } catch (Exception err) {}

                /** auto update current location for driver **/
            Log.d("tracker","tracker-is_run = "+is_run);

            try{
                // The fragment is refreshed only when the recorded controller name matches. A null
                // controllerName throws and is ignored.
                if(Global.controllerName.equalsIgnoreCase("JobDetailFragment")){
                    JobDetailFragment.update_driver_current_location();
                }
            }catch (Exception err){}


            // Restores the cycle delay to 7000 ms on every fix.
            default_delay_time=7000;

            if(!is_run){
                //stop

            }else {
                try {

                    // The user_id is reread from the cache on each fix. An empty or "null" value
                    // skips every write and the restart, and the listener stays registered.
                    Global.user_id = Global.ReadFileFromAppCache(mContext, "user_id");
                    Log.d("tracker","tracker-user_id = "+Global.user_id);
                    if (!Global.user_id.equalsIgnoreCase("") && !Global.user_id.equalsIgnoreCase("null")) {


                        Log.d("tracker","tracker-start_job_latitude = "+Global.auto_location_job_latitude);
                        Log.d("tracker","tracker-start_job_longitude = "+Global.auto_location_job_longitude);

                        Log.d("tracker","tracker-location_update_delay_for_user_location = "+location_update_delay_for_user_location);
                        Log.d("tracker","tracker-job_detail = "+job_detail);
                        Log.d("tracker","tracker-updateHomeLocation = "+updateHomeLocation);


                        /**** ensure driver location in firebase ****/

                        try{
                            // firebase_user is cached as JSON with a "uid" field. Any failure here
                            // is logged, and the job and backend steps still run.
                            String firebase_user = Global.ReadFileFromAppCache(mContext, "firebase_user");
                            Log.d("tracker","tracker-firebase_user = "+firebase_user);

                            JSONObject obj = new JSONObject(firebase_user);
                            String uid = obj.getString("uid");
                            Log.d("tracker","tracker-uid = "+uid);

                            // Latitude and longitude are stored as strings, and setValue
                            // overwrites the single location node for this user.
                            FirebaseUserLocations firebaseUserLocations =
                                    new FirebaseUserLocations(""+Global.auto_location_job_latitude,""+Global.auto_location_job_longitude);

                            ref_users.child(uid).child("location").setValue(firebaseUserLocations);

                        }catch (Exception err){
                            Log.d("tracker","tracker-firebase-error = "+err.getMessage());
                        }



                    if (job_detail) {
                        /**** start add driver move location (Firebase) ****/
                            String firebase_location = Global.ReadFileFromAppCache(mContext, "firebase_location");
                            Log.d("tracker","tracker-firebase_location = "+firebase_location);
                            if (firebase_location.contains("job_id")) {

                                JSONObject obj = new JSONObject(firebase_location);
                                String job_id = obj.getString("job_id");

                            try {

                                driverLocationArray driverLocationArray =
                                        new driverLocationArray(Global.auto_location_job_latitude + "," + Global.auto_location_job_longitude);

                                // push() creates a child with a generated key, so each fix adds a
                                // new entry and the entries form a trail of positions.
                                ref.child(job_id).child("driver_location").push().setValue(driverLocationArray);

                            } catch (Exception err) {
                                Log.d("error", "error = " + err.getMessage());
                            }

                            }

                       }


                        /**** periodically update vendor location ****/

                        if (updateHomeLocation) {

                            // Example: with a 30000 ms interval and fixes roughly every 7 s or
                            // more, one request is sent and the following fixes are skipped until
                            // the runnable sets the flag back about 30 s later.
                            updateHomeLocation=false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateHomeLocation=true;
                                }
                            }, location_update_delay_for_user_location);


                            String user_status = Global.ReadFileFromAppCache(mContext, "user_status");
                            Log.d("tracker","tracker-user_status = "+user_status);
                            // The status must equal "active", ignoring case; any other value skips
                            // the request but still consumes the throttle window.
                            if(user_status.toLowerCase().equalsIgnoreCase("active")) {


                                try {


                                    // The request is given a ProgressBar that is never made
                                    // visible.
                                    ProgressBar mProgressBar = new ProgressBar(mContext);
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    String post_obj = "";
                                    JSONObject obj = new JSONObject();
                                    obj.put("action","update_vendor_location");
                                    obj.put("language_id",Global.language_id);
                                    obj.put("default_language_id",Global.default_language_id);
                                    obj.put("vendor_id", Global.user_id);
                                    obj.put("latitude", Global.auto_location_job_latitude);
                                    obj.put("longitude", Global.auto_location_job_longitude);
                                    post_obj = obj.toString();
                                    Log.d("tracker","tracker-obj = "+post_obj);


                                    // Each request replaces the static mWebService, and its
                                    // response goes to mCallbackUpdateLocation.
                                    mWebService = new WebService(mContext, post_obj,
                                            mCallbackUpdateLocation, true, mProgressBar);

                                } catch (Exception err) {
                                }

                            }

                        }

                        // The listener is removed right after handling a fix and re-registered
                        // after default_delay_time, with Global.setLocationService called first.
                        // Each listening cycle therefore usually produces one fix.
                        stopListening();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                Log.d("tracker","tracker---------------------------------------");
                                Global.setLocationService(mContext);

                                startListening();
                            }
                        }, default_delay_time);

                    }

                } catch (Exception err) {
                Log.d("tracker","tracker-error = "+err.getMessage());
                }

            }
        }


        @Override
        public void onProviderDisabled(String provider){
            Log.d("tracker","tracker-onProviderDisabled");

            // The listener is removed here and nothing in this method registers it again; only an
            // already-posted restart would bring it back.
            stopListening();
        }

        @Override
        public void onProviderEnabled(String provider){

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }

    }


    /**
     * Static and assigned in onCreate, so it stays null until a service instance has been created.
     */
    private static WebService.myCallback mCallbackUpdateLocation;

}
