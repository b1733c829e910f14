/*
 * Feeds device location to the native runtime. startUpdating, when given criteria, registers this
 * object for live updates on the main thread. It then picks the best last known fix from the
 * enabled providers and reports it, or reports that none is available. Live fixes and that
 * immediate fix both reach the native side through onLocationChanged, which forwards only once
 * setNativePtr has stored a nonzero handle; stopUpdating unregisters on the main thread.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * OMLocationSource handles delegating to the native runtime on Android
 * location info updates.
 */
public class OMLocationSource implements LocationListener {

    /**
     * Native handle; zero until setNativePtr stores one, and while it is zero onLocationChanged
     * forwards nothing.
     */
    @SuppressWarnings("unused")
    private long mNativePtr;

    private LocationManager mLocationManager;

    @SuppressWarnings("unused")
    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    OMLocationSource() {
        mNativePtr = 0;
        mLocationManager = (LocationManager)OMApplication.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private native void nativeOnLocationChanged(long nativePtr, Location location);
    private native void nativeOnImmediateLocationUnavailableError(long nativePtr);
    
    void startUpdating(final Criteria criteria, final long minTime, final float minDistance)
    {
        if (criteria != null){
            // The registration is only posted, so it may run after the last known fix below has
            // already been reported.
            OMApplication.runOnMainThread(new Runnable() {
                public void run() {
                    try {
                        // A null looper argument delivers callbacks on the calling thread's
                        // looper, which here is the main thread.
                        mLocationManager.requestLocationUpdates(minTime, minDistance, criteria, OMLocationSource.this, null);
                    } catch (IllegalArgumentException e) {
                        Log.w("jalsator", "Starting Location Updates failed : " + e);
                    }
                }
            });
        }
        
        final List<String> providers = mLocationManager.getProviders(true);
        // With no enabled providers the method returns without any native call, so the native side
        // hears nothing from this call.
        if (providers.size() == 0) {
            // No enabled providers.
            return;
        } else {
            ArrayList<Location> locs = new ArrayList<Location>();
            final long now = System.currentTimeMillis();
            
            Location loc = null;
            for(String p : providers) {
                loc = mLocationManager.getLastKnownLocation(p);
                if(loc != null) {
                    locs.add(loc);
                }
            }
            
            // Prefer the more accurate of two recent fixes, otherwise the newer one
            loc = null;
            // Selection goes pair by pair. When both the kept fix and the candidate are under two
            // minutes old, the smaller accuracy radius wins; otherwise the newer timestamp wins.
            // For example, fixes 30 s old at 50 m and 60 s old at 10 m give the 10 m one, but a 5
            // minute old 5 m fix loses to a 30 s old 50 m fix in either order.
            for(Location l: locs) {
                if(loc == null) {
                    loc = l;
                } else if((now-l.getTime() < TWO_MINUTES ) && (now-loc.getTime()<TWO_MINUTES)) {
                    if(loc.getAccuracy() > l.getAccuracy()) {
                        loc = l;
                    }
                } else if (l.getTime() > loc.getTime()) {
                    loc = l;
                }
            }
            
            if(loc != null) {
                this.onLocationChanged(loc);
            } else {
                // Reached when at least one provider is enabled but none of them has a last known
                // fix.
                this.nativeOnImmediateLocationUnavailableError(mNativePtr);
            }           
        }
    }
    
    void stopUpdating()
    {
        OMApplication.runOnMainThread(new Runnable() {
            public void run() {
                mLocationManager.removeUpdates(OMLocationSource.this);
            }
        });
    }
    
    // From LocationListener
    @Override
    public void onLocationChanged(Location location)
    {
        Log.i("jalsator", "onLocationChanged: " + location);
        if(mNativePtr != 0)
            nativeOnLocationChanged(mNativePtr, location);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Log.i("jalsator", "onProviderDisabled: " + provider); 
    }
    
    @Override
    public void onProviderEnabled(String provider)
    {
        Log.i("jalsator", "onProviderEnabled: " + provider); 
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        Log.i("jalsator", "onStatusChanged: " + provider + ", status: " + status);
    }
    
    private static final long TWO_MINUTES = 1000 * 60 * 2;
}
