package com.beltara.hoood.geo;

import static com.beltara.hoood.BeltaraTestSupport.await;
import static com.beltara.hoood.BeltaraTestSupport.body;
import static com.beltara.hoood.BeltaraTestSupport.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.BeltaraTestSupport;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import testsupport.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = BeltaraGeofenceTest.PlayServicesHere.class,
        instrumentedPackages = "com.google.android.gms.common")
public class BeltaraGeofenceTest {
    /** A "C" open to the east: its notch is outside, its arms and spine inside. */
    private static final String C_SHAPE = "[\"45.00,5.00\",\"45.00,5.03\",\"45.01,5.03\",\"45.01,5.01\","
            + "\"45.02,5.01\",\"45.02,5.03\",\"45.03,5.03\",\"45.03,5.00\"]";
    private static final String GEOFENCES = "{\"gl\":[{\"id\":\"g1\",\"c\":[\"48.85, 2.35\"],\"r\":200,\"ed\":0,"
            + "\"p\":[\"1\",\"2\"]},{\"id\":\"g2\",\"c\":[\"45.015,5.015\"],\"r\":3000,\"ed\":0,\"p\":" + C_SHAPE + "}]}";
    private static final String ACTIVITY = "/v1/activity";

    /** Play services as present on a phone (the geofencing service itself is not here). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesHere {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = BeltaraTestSupport.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BeltaraHoood.push().geofence().init("key-1");
    }

    private static Intent transition(int type, String id) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) BeltaraGeofencePrefManager.getGeofence(id).toGeofence()).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>(Collections.singletonList(parcel.marshall()));
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    private void locate(String id, double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        Intent update = new Intent(id).putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location)));
        new BeltaraLocationUpdateBroadcastReceiver().onReceive(app, update);
    }

    @Test
    public void geofencesFromAPushAreStoredAndRemoved() throws Exception {
        BeltaraHoood.notification().onMessageReceived(push(GEOFENCES));
        assertEquals(new HashSet<>(java.util.Arrays.asList("g1", "g2")), BeltaraGeofencePrefManager.getGeofencesIds());
        BeltaraGeofence circle = BeltaraGeofencePrefManager.getGeofence("g1");
        assertEquals(48.85, circle.getLatitude(), 1e-4);
        assertEquals(200f, circle.getRadius(), 0f);
        assertFalse(circle.isPolygon());
        assertTrue(BeltaraGeofencePrefManager.getGeofence("g2").isPolygon());

        BeltaraHoood.notification().onMessageReceived(push("{\"gl\":[{\"id\":\"g1\"}]}"));
        assertEquals(Collections.singleton("g2"), BeltaraGeofencePrefManager.getGeofencesIds());
    }

    @Test
    public void circleTransitionsAreReported() throws Exception {
        BeltaraHoood.notification().onMessageReceived(push(GEOFENCES));
        Intent enter = transition(Geofence.GEOFENCE_TRANSITION_ENTER, "g1");
        new BeltaraGeofenceBroadcastReceiver().onReceive(app, enter);
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(764));

        BeltaraGeofenceTransitionsJobIntentService service =
                Robolectric.setupService(BeltaraGeofenceTransitionsJobIntentService.class);
        try (LocalHttpsServer server = LocalHttpsServer.start().answer(ACTIVITY, 200, "")) {
            service.onHandleWork(enter);
            service.onHandleWork(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "g1"));
            await(() -> body(server, ACTIVITY, 220) != null && body(server, ACTIVITY, 221) != null);
            assertEquals("g1", body(server, ACTIVITY, 220).getString("id"));
            assertEquals("g1", body(server, ACTIVITY, 221).getString("id"));
        }
    }

    @Test
    public void polygonEnterIsReportedOnlyInsideThePolygon() throws Exception {
        BeltaraHoood.notification().onMessageReceived(push(GEOFENCES));
        try (LocalHttpsServer server = LocalHttpsServer.start().answer(ACTIVITY, 200, "")) {
            Robolectric.setupService(BeltaraGeofenceTransitionsJobIntentService.class)
                    .onHandleWork(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "g2"));
            locate("g2", 45.015, 5.02);
            locate("g2", 45.025, 5.04);
            Thread.sleep(300);
            assertNull(body(server, ACTIVITY, null));
            locate("g2", 45.015, 5.005);
            await(() -> body(server, ACTIVITY, 220) != null);
            JSONObject enter = body(server, ACTIVITY, 220);
            assertEquals("g2", enter.getString("id"));
        }
    }

    @Test
    public void transitionErrorIsNotReported() throws Exception {
        try (LocalHttpsServer server = LocalHttpsServer.start().answer(ACTIVITY, 200, "")) {
            Robolectric.setupService(BeltaraGeofenceTransitionsJobIntentService.class)
                    .onHandleWork(new Intent().putExtra("gms_error_code", 1000));
            Thread.sleep(200);
            assertNull(body(server, ACTIVITY, null));
        }
        assertEquals("Geofence service is not available now.", BeltaraGeofenceError.getErrorString(app, 1000));
    }
}
