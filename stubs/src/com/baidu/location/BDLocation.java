// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location): one fix as LocationClient
// reports it, built from an android.location.Location. What Android does not give (address,
// country, city, POIs, operator) reads as null, empty or 0.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    public static final int GPS_ACCURACY_GOOD = 1;
    public static final int GPS_ACCURACY_BAD = 3;
    public static final int USER_INDOOR_UNKNOW = -1;

    private int locType;
    private long time;
    private double latitude;
    private double longitude;
    private float radius;
    private float speed;
    private float direction = -1;
    private double altitude;
    private boolean hasAltitude;
    private int satelliteNumber;

    /** A failed fix of the given type. */
    public BDLocation(int locType) {
        this.locType = locType;
        this.time = System.currentTimeMillis();
    }

    /** A fix from Android: GPS fixes are GPS locations, any other provider a network location. */
    public BDLocation(Location location) {
        this.locType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? TypeGpsLocation : TypeNetWorkLocation;
        this.time = location.getTime();
        // Latitude and longitude are copied as Android gives them, whereas the Baidu SDK reports
        // coordinates in the coordinate type set on its LocationClientOption, such as GCJ-02 or
        // BD-09.
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.radius = location.getAccuracy();
        this.speed = location.getSpeed() * 3.6f;
        if (location.hasBearing()) {
            this.direction = location.getBearing();
        }
        this.hasAltitude = location.hasAltitude();
        this.altitude = location.getAltitude();
        if (location.getExtras() != null) {
            this.satelliteNumber = location.getExtras().getInt("satellites", 0);
        }
    }

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        switch (locType) {
            case TypeGpsLocation:
                return "GPS location successful";
            case TypeNetWorkLocation:
                return "network location successful";
            case TypeOffLineLocation:
                return "offline location successful";
            case TypeCriteriaException:
                return "no location provider or permission";
            default:
                return "location failed";
        }
    }

    /** Time of the fix as "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }

    /** Speed in km/h. */
    public float getSpeed() {
        return speed;
    }

    /** Bearing in degrees, -1 when unknown. */
    public float getDirection() {
        return direction;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public int getGpsAccuracyStatus() {
        return locType == TypeGpsLocation && radius <= 30 ? GPS_ACCURACY_GOOD : GPS_ACCURACY_BAD;
    }

    /**
     * This always gives unknown, while the SDK can report whether the user is indoors or outdoors.
     */
    public int getUserIndoorState() {
        return USER_INDOOR_UNKNOW;
    }

    public int getOperators() {
        return 0;
    }

    public String getCountryCode() {
        return null;
    }

    public String getCountry() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getAddrStr() {
        return null;
    }

    public String getLocationDescribe() {
        return null;
    }

    public List<Poi> getPoiList() {
        return new ArrayList<>();
    }
}
