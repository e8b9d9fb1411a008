/*
 * Activity that shows a map and writes the position at its centre into Global.user_latitude and
 * Global.user_longitude, showing the reverse-geocoded address in lbl_address. onCreate applies the
 * cached language and then calls InitMap. InitMap starts the MapView 100 ms later and initializes
 * Maps on a worker thread, which signals MyHandler. MyHandler's onMapReady sets up the map and
 * places the first pin, from a GPS fix, the stored position or fixed coordinates. From then on,
 * each camera move updates the globals and starts a geocoding thread. These threads are chained
 * through the static th and report back through ResponseHandler on the main thread.
 */
package com.selsanor.vendor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.views.AutofitTextViewWithFont;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AddressViewController extends Activity implements LocationListener {

    private TextView lbl_address;
    private AutofitTextViewWithFont txt_heading;
    private ImageView btn_right, btn_left;
    private RelativeLayout layout_main_map;
    private MapView mMapView;
    /**
     * Static, so shared by every instance. Assigned only in onMapReady and null until then;
     * AddPinOnMap and ChangeLocationButtonPosition read it.
     */
    public static GoogleMap googleMap;
    public static float zoom = 13f;
    public static Geocoder geocoder;
    public static List<Address> addresses;
    /**
     * The most recent geocoding thread, kept so the next GetLocationName call can join it before
     * starting its own lookup.
     */
    public static Thread th;
    public static Runnable locationRunnable;
    private LocationManager locationManager;
    /**
     * Created with no looper, so it runs on the thread that builds the activity. Only message 1
     * from the InitMap worker thread is handled; it moves map setup back onto that thread.
     */
    public Handler MyHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Everything below needs googleMap, so it all waits for this callback rather than
                // running in onCreate.
                mMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap mMap) {
                        googleMap = mMap;
                        Global.ShowLog("onMapReady");
                        try {
                            googleMap.setIndoorEnabled(true);
                            googleMap.getUiSettings().setAllGesturesEnabled(true);
                            googleMap.getUiSettings().setMapToolbarEnabled(false);
                            googleMap.getUiSettings().setTiltGesturesEnabled(false);
                            googleMap.getUiSettings().setScrollGesturesEnabled(true);
                            googleMap.getUiSettings().isIndoorLevelPickerEnabled();

                            // The my-location layer and the GPS fix need a location permission.
                            // Without one the button layout, both listeners and the initial pin
                            // below still run.
                            boolean mLocationPermitted = ActivityCompat.checkSelfPermission(AddressViewController.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(AddressViewController.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                            try {
                                if (mLocationPermitted) {
                                    googleMap.setMyLocationEnabled(true);
                                }

                            } catch (Exception ex) {
                                Global.ShowLog("error-mylocation_button = " + ex.getMessage());
                            }
                            try {
                                // Enabled whatever the permission, in its own try so a failure in
                                // the previous block does not skip it.
                                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                            } catch (Exception ex) {
                                Global.ShowLog("error-mylocation_button2 = " + ex.getMessage());
                            }
                            // Must follow the googleMap assignment, because it sets the map type;
                            // its own exceptions are caught and logged inside it.
                            ChangeLocationButtonPosition();
                            try {
                                // Returning true consumes the click, so the map's default move to
                                // the my-location dot does not happen. A GPS fix is requested
                                // instead, and only when the GPS provider is on; GetLocation does
                                // its own permission check.
                                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                                    @Override
                                    public boolean onMyLocationButtonClick() {
                                        Global.ShowLog("onMyLocationButtonClick");
                                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                        boolean mGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                        if (mGPSEnabled) {
                                            GetLocation();
                                        }
                                        return true;
                                    }
                                });
                            } catch (Exception ex) {
                            }
                            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            boolean mGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            // Example: GPS on but no permission goes to the else branch, so the
                            // stored or fixed position is pinned without waiting for a fix.
                            if (mGPSEnabled && mLocationPermitted) {
                                GetLocation();
                            } else {
                                // A stored position counts unless both coordinates are zero (none
                                // stored). Then the fixed coordinates below are used.
                                if (Global.user_latitude != 0 || Global.user_longitude != 0) {
                                    AddPinOnMap(AddressViewController.this);
                                } else {
                                    Global.user_latitude = 21.543486;
                                    Global.user_longitude = 39.172989;
                                    AddPinOnMap(AddressViewController.this);
                                }
                            }


                            // Every camera change, whether from a gesture or from the camera
                            // animation in AddPinOnMap, overwrites the stored position with the
                            // map centre.
                            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                @Override
                                public void onCameraChange(CameraPosition position) {

                                    LatLng moveLocation = googleMap.getCameraPosition().target;
                                    Global.user_latitude = moveLocation.latitude;
                                    Global.user_longitude = moveLocation.longitude;
                                    // Reverse geocoding is long-running and synchronous.
                                    // Run it on a background thread.
                                    GetLocationName(AddressViewController.this);
                                }
                            });
                        } catch (Exception ex) {
                        }
                    }
                });
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Message 1 comes from the geocoding thread. The label is set here because views may only be
     * changed on the thread that created them; an empty location_name clears the label.
     */
    public Handler ResponseHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    lbl_address.setText(Global.location_name);
                } catch (Exception ex) {
                }
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Handles only the first back press, not key repeats. It releases global memory, finishes and
     * fades if enabled; returning true stops the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            Global.ReleaseMemoryOnBackButton();
            finish();
            if (Global.isAnimatedSwitching) {
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the default locale as well as the resource configuration. GetLocationName later builds
     * its Geocoder with Locale.getDefault(), so the cached language also sets the language of the
     * geocoding results.
     */
    private void UpdateResources(Locale locale) {
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Removes location updates before the global cleanup, so no later fix calls AddPinOnMap on a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        StopLocationListner();
        Global.ReleaseMemoryOnDestory();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app_language is used twice: for the locale just below and, later, to choose the side of
        // the map buttons in ChangeLocationButtonPosition.
        Global.app_language = Global.ReadFileFromAppCache(AddressViewController.this, "app_language");
        Global.default_language_id = Global.ReadFileFromAppCache(AddressViewController.this, "default_language_id");
        Global.language_id = Global.ReadFileFromAppCache(AddressViewController.this, "language_id");
        // Runs before setContentView so the layout inflates with resources for the new locale.
        UpdateResources(new Locale(Global.app_language));
        setContentView(R.layout.activiey_address);
        Global.controllerName = "AddressViewController";
        lbl_address = (TextView) findViewById(R.id.lbl_address);
        btn_left = (ImageView) findViewById(R.id.btn_nav_left);
        btn_right = (ImageView) findViewById(R.id.btn_nav_right);
        txt_heading = (AutofitTextViewWithFont) findViewById(R.id.txt_heading);
        layout_main_map = (RelativeLayout) findViewById(R.id.layout_main_map);
        mMapView = (MapView) findViewById(R.id.map);

        txt_heading.setText(Global.keyValue(AddressViewController.this, "hint_address"));

        Global.SetView(AddressViewController.this, txt_heading, true);
        Global.SetView(AddressViewController.this, lbl_address, true);

        // Both nav buttons behave exactly like the back key in onKeyDown.
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.ReleaseMemoryOnBackButton();
                finish();
                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                }
            }
        });

        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.ReleaseMemoryOnBackButton();
                finish();
                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                }
            }
        });

        // The saved state is handed on to MapView.onCreate inside the delayed runnable.
        InitMap(savedInstanceState);
    }

    /**
     * Looks up a MapFragment under the same id as mMapView and removes it if one is found; a
     * failed cast or lookup is swallowed.
     */
    public void removeMapFragment() {
        try {

            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                getFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
        } catch (Exception ex) {
        }
    }

    public void InitMap(final Bundle savedInstanceState) {
        Global.ShowLog("InitMap");
        try {
            // The delayed runnable runs on this thread's looper, so the MapView lifecycle calls
            // below happen on the main thread after a 100 ms delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeMapFragment();

                    try {
                        // MapView needs its host to forward lifecycle calls; onCreate must come
                        // before onResume.
                        mMapView.onCreate(savedInstanceState);
                        mMapView.onResume();

                        // If initialize throws, the exception is only printed and message 1 is
                        // still sent, so getMapAsync is attempted anyway.
                        Runnable aTimeConsumingTask = new Runnable() {
                            public void run() {
                                try {
                                    MapsInitializer.initialize(getApplicationContext());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                Message msg = new Message();
                                msg.what = 1;
                                MyHandler.sendMessage(msg);
                            }
                        };
                        new Thread(null, aTimeConsumingTask, "thread").start();
                    } catch (Exception ex) {
                        Global.ShowLog("InitMap-error = " + ex.getMessage());
                    }
                }
            }, 100);
        } catch (Exception ex) {
        }
    }

    /**
     * Requests updates from the GPS provider, which callers check is enabled, at most every
     * 60000 ms and 1000 m. The first fix removes the listener, so this gives at most one fix per
     * call.
     */
    public void GetLocation() {
        Global.ShowLog("GetLocation");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_LOW);
        criteria.setSpeedAccuracy(Criteria.ACCURACY_LOW);
        criteria.setBearingAccuracy(Criteria.ACCURACY_LOW);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        // Without either location permission it returns silently: no fix arrives and the current
        // pin stays.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Requested from the main thread without a looper, so onLocationChanged is delivered on
        // the main thread, where AddPinOnMap can touch the map.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 1000, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        Global.ShowLog("GetLocation-onLocationChanged");
        Global.user_longitude = location.getLongitude();
        Global.user_latitude = location.getLatitude();
        AddPinOnMap(AddressViewController.this);
        StopLocationListner();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Global.ShowLog("GetLocation-onStatusChanged");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Global.ShowLog("GetLocation-onProviderEnabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Global.ShowLog("GetLocation-onProviderDisabled");
    }


    /**
     * Called after the first fix and from onDestroy. If the map never became ready,
     * locationManager is still null; the exception that follows is caught and ignored.
     */
    public void StopLocationListner() {
        Global.ShowLog("StopLocationListner");
        try {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.removeUpdates(this);
        } catch (Exception ex) {
        }

    }

    /**
     * Clears every marker, places a transparent marker and animates to the stored position at the
     * current zoom (13 unless changed). Geocoding below still runs when googleMap is null, as long
     * as a position is stored (not both coordinates zero).
     */
    public void AddPinOnMap(Context mContext) {
        Global.ShowLog("AddPinOnMap-user_latitude = " + Global.user_latitude + " , user_longitude = " + Global.user_longitude);
        try {
            if ((Global.user_latitude != 0 || Global.user_longitude != 0) && googleMap != null) {
                googleMap.clear();
                LatLng latLng = new LatLng(Global.user_latitude, Global.user_longitude);
                googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.img_transparent)));

                // zoom is static, so a change to it applies to every later pin placement.
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(zoom).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        } catch (Exception ex) {
            Global.ShowLog("AddPinOnMap-error = " + ex.getMessage());
        }
        // Checked apart from the map, so the label can be filled even before onMapReady.
        if (Global.user_latitude != 0 || Global.user_longitude != 0) {
            GetLocationName(mContext);
        }
    }

    /**
     * Each call starts a new thread, which waits for the one before it, so the lookups finish in
     * call order and the last call decides the label. location_name is reset to "" first.
     */
    public void GetLocationName(final Context mContext) {
        // The previous thread is captured before th is replaced, so the new runnable joins the
        // right thread.
        final Thread previous = th;
        locationRunnable = null;
        th = null;
        Global.location_name = "";
        locationRunnable = new Runnable() {
            public void run() {
                try {
                    if (previous != null) {
                        // If the wait is interrupted, the lookup is skipped but message 1 is still
                        // sent.
                        previous.join();
                    }
                    geocoder = new Geocoder(mContext, Locale.getDefault());
                    // The coordinates are read when the thread runs, not when it was started. If
                    // the camera moved meanwhile, this lookup already uses the newer position. At
                    // most one result is requested.
                    addresses = geocoder.getFromLocation(Global.user_latitude, Global.user_longitude, 1);
                    // the geocoder may return null when nothing matches
                    if (addresses != null && addresses.size() > 0) {

                        String user_actual_address = addresses.get(0).getAddressLine(0);
                        String sub_locality = addresses.get(0).getLocality();

                        try {
                            // A null locality throws here and is caught, so sub_locality stays
                            // null. Example: address line "12 Main St" with a null locality is
                            // joined as "12 Main Stnull", and the replace below strips that to "12
                            // Main St".
                            if (sub_locality.isEmpty() || sub_locality.contains("null")) {
                                sub_locality = "";
                            } else {
                                sub_locality = ", " + sub_locality;
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            // If the address line contains "null" anywhere, the whole line is
                            // dropped, leaving only ", locality" (or "" with no locality).
                            if (user_actual_address.contains("null")) {
                                user_actual_address = "";
                            }
                        } catch (Exception ex) {
                        }
                        Global.location_name = user_actual_address + sub_locality;

                    } else {
                        Global.location_name = "";
                    }
                    try {
                        // contains("") holds for any non-null string, so the replace always runs.
                        // It removes every "null" substring left by joining null parts.
                        if (Global.location_name.contains("")) {
                            Global.location_name = Global.location_name.replace("null", "");
                        }
                    } catch (Exception ex) {
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
                // Sent on every path, including failures, so the label always reflects
                // location_name.
                Message msg = new Message();
                msg.what = 1;
                ResponseHandler.sendMessage(msg);
            }
        };

        th = new Thread(null, locationRunnable, "thread");
        th.start();
    }

    /**
     * Resizes the built-in my-location button and moves it to the top corner: right when
     * app_language is "en", left for any other value. A map-type toggle is added just below it.
     * Any failure, such as a missing view or different layout params, is logged and skips the
     * rest, including the toggle.
     */
    public void ChangeLocationButtonPosition() {
        try {
            // 40 dp in pixels. It is the width and height of both buttons and the toggle's extra
            // top margin.
            Integer radius = Global.dpToPx(40);
            //ChangeMyLocationButtonPosition
            RelativeLayout.LayoutParams map_type_params = new RelativeLayout.LayoutParams(radius, radius);

            // Views are found by the numeric ids 1 and 2, the second among the first one's
            // siblings.
            View mapView = mMapView.findViewById(Integer.parseInt("1"));
            View locationButton = ((View) mapView.getParent()).findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams locationButtonLayoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();


            locationButtonLayoutParams.width = radius;
            locationButtonLayoutParams.height = radius;


            // Setting a rule to 0 removes it, so these calls drop bottom and centre alignment
            // before ALIGN_PARENT_TOP is added.
            locationButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            locationButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            locationButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            locationButtonLayoutParams.setMargins(30, 30, 30, 30);

            if (Global.app_language.equalsIgnoreCase("en")) {
                locationButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                map_type_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            } else {
                locationButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                map_type_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            }

            map_type_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            map_type_params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            map_type_params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            // Margins are in pixels. Example: if radius is 120, the location button spans 30 to
            // 150 from the top, and the toggle's top margin of 150 starts it just below.
            map_type_params.setMargins(30, 30 + radius, 30, 30 + radius);
            ImageView mapViewButton = new ImageView(this);
            mapViewButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mapViewButton.setImageResource(R.drawable.img_map_satellite);
            mapViewButton.setLayoutParams(map_type_params);
            // Starting on the normal type matches the initial tag "map".
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapViewButton.setTag("map");
            mapViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the toggle state, switching between "map" and "setlite" along
                    // with the map type.
                    if (v.getTag().toString().equalsIgnoreCase("map")) {
                        v.setTag("setlite");
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    } else {
                        v.setTag("map");
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
            });

            // Added to layout_main_map, not to the map's own view tree, so it stays in the
            // activity's layout.
            layout_main_map.addView(mapViewButton);
        } catch (Exception ex) {
            Global.ShowLog("ChangeLocationButtonPosition-error = " + ex.getMessage());
        }
    }
}
