package com.beltara.hoood.geo;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A geofence the server asked for: a circle, or a polygon of "lat,lng" points tracked inside its
 * circle. Polygon points are kept in order; in the stored set each point carries its place
 * ("index:lat,lng") so that the order survives the unordered string set.
 */
public class BeltaraGeofence {

    private static final String INDEX_SEPARATOR = ":";

    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final long mExpirationDuration;
    private final int mTransitionType;
    private List<String> mPolygon = new ArrayList<>();

    public BeltaraGeofence(String id, double latitude, double longitude, float radius, long expirationDuration,
                           int transitionType) {
        this(id, latitude, longitude, radius, expirationDuration, transitionType, null);
    }

    public BeltaraGeofence(String id, double latitude, double longitude, float radius, long expirationDuration,
                           int transitionType, ArrayList<String> polygon) {
        mId = id;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpirationDuration = expirationDuration;
        mTransitionType = transitionType;
        setPolygon(polygon);
    }

    public String getId() {
        return mId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public long getExpirationDuration() {
        return mExpirationDuration;
    }

    public int getTransitionType() {
        return mTransitionType;
    }

    /**
     * A polygon needs at least three "lat,lng" points; other values make a circular geofence.
     */
    public boolean isPolygon() {
        return getPolygonLatLng().size() >= 3;
    }

    /**
     * Points as given, or as read back from getPolygonSet (then put back in their stored order).
     */
    public void setPolygon(ArrayList<String> polygon) {
        List<String> points = new ArrayList<>();
        if (polygon != null) points.addAll(polygon);
        Collections.sort(points, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Integer.compare(indexOf(a), indexOf(b));
            }
        });
        mPolygon = points;
    }

    public Set<String> getPolygonSet() {
        Set<String> set = new LinkedHashSet<>();
        for (int i = 0; i < mPolygon.size(); i++) {
            set.add(i + INDEX_SEPARATOR + pointText(mPolygon.get(i)));
        }
        return set;
    }

    public List<BeltaraGeofencePolygonUtils.LatLng> getPolygonLatLng() {
        List<BeltaraGeofencePolygonUtils.LatLng> points = new ArrayList<>();
        for (String point : mPolygon) {
            String[] latLng = pointText(point).split("\\s*,\\s*");
            if (latLng.length != 2) continue;
            try {
                points.add(new BeltaraGeofencePolygonUtils.LatLng(Double.parseDouble(latLng[0]),
                        Double.parseDouble(latLng[1])));
            } catch (NumberFormatException e) {
                // not a point
            }
        }
        return points;
    }

    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(mId)
                .setCircularRegion(mLatitude, mLongitude, mRadius)
                // The server sends 0 for a geofence that does not expire.
                .setExpirationDuration(mExpirationDuration > 0 ? mExpirationDuration : Geofence.NEVER_EXPIRE)
                .setTransitionTypes(mTransitionType)
                .build();
    }

    private static int indexOf(String point) {
        int separator = point.indexOf(INDEX_SEPARATOR);
        if (separator <= 0) return Integer.MAX_VALUE;
        try {
            return Integer.parseInt(point.substring(0, separator));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static String pointText(String point) {
        return indexOf(point) == Integer.MAX_VALUE ? point : point.substring(point.indexOf(INDEX_SEPARATOR) + 1);
    }
}
