package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import jp.velberia.kmsplus.AppConfig;

public class LocationHelper {
    private Context context = null;
    private LocationManager locationManager = null;
    /**
     * Its only job is to make the provider produce a fix; the fix itself is read later through
     * getLastKnownLocation.
     */
    private LocationListener locationListener = new LocationUpdateListener();
    private boolean searchDone = false;

    class LocationUpdateListener implements LocationListener {

        public LocationUpdateListener(){}

        @Override
        public void onLocationChanged(Location location) {
            Log.d("Location", "onLocationChanged");
            Log.d("Location", "onLocationChanged Latitude" + location.getLatitude());
            Log.d("Location", "onLocationChanged location" + location.getLongitude());
            // Unregisters after the first fix, so updates stop once one position is cached.
            locationManager.removeUpdates(locationListener);
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status , Bundle extras) {

        }
    };

    public LocationHelper(Context context) {
        this.context = context;
        // Updates start at construction, which gives them a head start before fetchLocation polls.
        startLocationUpdates();
    }

    private void startLocationUpdates() {
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        try {

            // Both fine and coarse permissions are required. If either is missing, no updates are
            // requested and fetchLocation will likely find nothing.
            boolean denied = false;
            // 需要同时拥有精确和粗略定位权限
            if ((ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")) != PackageManager.PERMISSION_GRANTED
                    || (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") ) != PackageManager.PERMISSION_GRANTED){
                denied = true;
            }

            if (denied) {
                Log.d("PhoneLocationInfo", "no location permission");
                return;
            }

            try {
                // The network provider is preferred whenever it is enabled; GPS is used only
                // otherwise.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Log.d("PhoneLocationInfo", "request update network provider");
                    if ( AppConfig.isEditionGroupA() ) {
                        // Group A delivers callbacks on the main looper and uses a 5-second
                        // interval for network.
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 5000, 0, locationListener, Looper.getMainLooper());
                    } else {
                        // Without a Looper argument, the calling thread must have its own Looper.
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
                    }
                } else {
                    Log.d("PhoneLocationInfo", "request update gps provider");
                    if ( AppConfig.isEditionGroupA() ) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, 500, 0, locationListener, Looper.getMainLooper());
                    } else {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
                    }
                }

            } catch (SecurityException e) {
                Log.d("PhoneLocationInfo", e.getMessage());
            }
        } catch (IllegalArgumentException e) {
            Log.d("PhoneLocationInfo", e.getMessage());
        }
    }

    public LocationResult fetchLocation() {
        LocationResult loc = new LocationResult();
        // Polls once a second for at most 10 tries, about 10 seconds, until a last-known location
        // appears.
        boolean denied = false;
        Location location = null;

        // 等待重试次数
        int int_item = 0;

        // 如果未找到好的位置。每一秒进行循环检测
        while (true && (int_item < 10))
        {
            if (searchDone == true)
            {
                break;
            }

            // Despite the name, this is true when the network provider is enabled, matching the
            // provider choice in startLocationUpdates.
            boolean isGPSProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            try {
                if (isGPSProvider) {
                    denied = false;
                    if ((ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")) != PackageManager.PERMISSION_GRANTED
                            || (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") ) != PackageManager.PERMISSION_GRANTED){
                        denied = true;
                    }

                    if (!denied) {
                        // May return a cached fix from before this request, as the later log text
                        // notes.
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    if (location != null) {
                        Log.d("PhoneLocationInfo", "network Latitude: "+ location.getLatitude());
                        Log.d("PhoneLocationInfo", "network Longitude: "+ location.getLongitude());
                        break;
                    }
                } else {
                    denied = false;
                    if ((ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")) != PackageManager.PERMISSION_GRANTED
                            || (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") ) != PackageManager.PERMISSION_GRANTED){
                        denied = true;
                    }

                    if (!denied) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    if (location != null) {
                        Log.d("PhoneLocationInfo", "gps Latitude: "+ location.getLatitude());
                        Log.d("PhoneLocationInfo", "gps Longitude: "+ location.getLongitude());
                        break;
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Interruption is swallowed; the loop continues and still counts the try.
                e.printStackTrace();
            }
            int_item ++;
        }

        locationManager.removeUpdates(locationListener);

        // 将找到的位置写入结果
        if (location != null) {
            // Left null when no fix was found; the caller treats empty or null as failure.
            loc.latitude = String.valueOf(location.getLatitude());
            loc.longitude = String.valueOf(location.getLongitude());
            Log.d("PhoneLocationInfo", String.format("not current location. latitude %s, longitude %s",
                    loc.latitude, loc.longitude));
        }

        return loc;
    }

    /**
     * Non-static inner class, so it needs a LocationHelper instance, which fetchLocation supplies.
     */
    public class LocationResult {
        public String latitude;
        public String longitude;
        public LocationResult() {

        }
    }

}
