/*
 * Wraps a one-shot Android location lookup in an RxJava Observable that emits a single
 * LocationInfo with latitude and longitude and then completes. Each subscription picks its source
 * in order: the network provider through a single update, else the last known GPS fix, else live
 * GPS updates. It fails with LBSError when neither provider can be used. Fixes from updates arrive
 * through one listener on the main looper, which stops its own updates after the first fix, and
 * unsubscribing early removes the listener as well.
 */
package com.netease.bluebox.nearby;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

import unnamed.LocationInfo;
import unnamed.Logger;

public class LBSDataSource {

    private Context context;

    public LBSDataSource(Context context) {
        this.context = context;
    }

    public Observable<LocationInfo> getLocation() {
        // Observable.create defers all work until subscribe, so each subscriber gets its own
        // LocationManager lookup and its own listener, and nothing is shared between
        // subscriptions.
        return Observable.create(new Observable.OnSubscribe<LocationInfo>() {

            @SuppressWarnings("ResourceType")
            @Override
            public void call(final Subscriber<? super LocationInfo> subscriber) {
                subscriber.onStart();

                final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                final LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Logger.log("Location changed");
                        LocationInfo info = new LocationInfo();
                        info.latitude = location.getLatitude();
                        info.longitude = location.getLongitude();
                        // Updates are removed before emitting because the GPS path asks for
                        // repeated updates; without this the listener would keep firing and call
                        // onNext after onCompleted.
                        locationManager.removeUpdates(this);

                        subscriber.onNext(info);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        Logger.log(provider + " status change: " + status);
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        Logger.log(provider + " enabled");
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        Logger.log(provider + " disabled");
                    }
                };

                if (locationManager != null) {
                    // Unsubscribing before a fix arrives stops the updates and lets the listener go.
                    subscriber.add(Subscriptions.create(new Action0() {
                        @Override
                        public void call() {
                            locationManager.removeUpdates(locationListener);
                        }
                    }));
                }

                // The network provider is tried first, and requestSingleUpdate delivers at most
                // one fix, to the listener on the main looper.
                if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Logger.log("Network Provider");
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
                } else if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Logger.log("GPS Provider");
                    // A cached GPS fix is emitted at once and no listener is registered; live
                    // updates are requested only when no cached fix exists.
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        LocationInfo info = new LocationInfo();
                        info.latitude = location.getLatitude();
                        info.longitude = location.getLongitude();
                        subscriber.onNext(info);
                        subscriber.onCompleted();
                    } else {
                        // Asks for updates every 1000 ms or 10 m, but the listener removes itself
                        // on its first fix, so one value is emitted.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, locationListener, Looper.getMainLooper());
                    }
                } else {
                    Logger.log("NoPermission");
                    // Reached when there is no LocationManager or when neither provider is
                    // enabled; subscribers get LBSError through onError and no value.
                    subscriber.onError(new LBSError("No Permission"));
                }
            }
        });
    }

    /**
     * Error signalled by getLocation when no location source can be used.
     */
    public static class LBSError extends Exception {
        public LBSError(String msg) {
            super(msg);
        }
    }
}
