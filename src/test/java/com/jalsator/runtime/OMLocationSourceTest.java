/*
 * Checks how OMLocationSource chooses among the last known fixes when it starts updating, and how
 * it requests and stops live updates. setUp enables the GPS and network providers and attaches the
 * source to native pointer 81. fix stores a last known location of a given age and accuracy, and
 * reportedProvider reads the provider of the location passed in the n-th nativeOnLocationChanged
 * call.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class OMLocationSourceTest {
    private ShadowLocationManager mLocations;
    private OMLocationSource mSource;

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.launch();
        mLocations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        mSource = new OMLocationSource();
        NativeRuntime.attach(mSource, 81);
    }

    /** A fix of the provider, the given seconds old (on the device's clock), accurate to the metres. */
    private void fix(String provider, int secondsOld, float accuracy) {
        final Location location = new Location(provider);
        // The seconds are widened to long before scaling, so for example 600 seconds becomes
        // 600000 ms without any int arithmetic.
        location.setTime(ShadowSystem.currentTimeMillis() - secondsOld * 1000L);
        location.setAccuracy(accuracy);
        mLocations.setLastKnownLocation(provider, location);
    }

    private String reportedProvider(int call) {
        // The location is the second argument; the first is the pointer.
        return ((Location) NativeRuntime.calls("nativeOnLocationChanged").get(call)[1]).getProvider();
    }

    @Test
    public void bestLastFixIsReportedOrItsAbsence() {
        mSource.startUpdating(null, 0, 0);
        // With no last fix from any provider, the source reports the absence, passing only its
        // pointer.
        assertArrayEquals(new Object[] { 81L }, NativeRuntime.calls("nativeOnImmediateLocationUnavailableError").get(0));

        fix(LocationManager.GPS_PROVIDER, 10, 50);
        fix(LocationManager.NETWORK_PROVIDER, 20, 20);
        mSource.startUpdating(null, 0, 0);
        // The network fix is 10 s older than the GPS fix but accurate to 20 m instead of 50 m, and
        // it wins: a slightly older but more accurate fix is preferred here.
        assertEquals(LocationManager.NETWORK_PROVIDER, reportedProvider(0));

        fix(LocationManager.NETWORK_PROVIDER, 600, 5);
        mSource.startUpdating(null, 0, 0);
        // A 600 s old network fix loses to the 10 s old GPS fix despite its 5 m accuracy, so at
        // that age staleness outweighs accuracy; index 1 because this is the second report.
        assertEquals(LocationManager.GPS_PROVIDER, reportedProvider(1));
    }

    @Test
    public void updatesAreRequestedWithCriteriaUntilStopped() {
        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        mSource.startUpdating(criteria, 1000, 5);
        // Fine accuracy criteria produce one update request, made on the GPS provider.
        assertEquals(1, mLocations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());

        mLocations.simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        // Idling the main looper delivers the simulated location to the registered listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationManager.GPS_PROVIDER, reportedProvider(0));
        mSource.stopUpdating();
        // stopUpdating removes the GPS request.
        assertTrue(mLocations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
