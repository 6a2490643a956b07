// Stand-in for the Baidu location SDK (not served here): reports the platform LocationManager's fixes.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Each fix is reported as locType 161, coorType "bd09ll", radius = accuracy, city from Geocoder (else null). */
public class LocationClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private LocationManager manager;
    private boolean started;

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (option.getScanSpan() < 1000 && manager != null) manager.removeUpdates(this);
            report(location);
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption locOption) {
        option = locOption != null ? locOption : new LocationClientOption();
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void start() {
        if (started) return;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        started = true;
        List<String> providers = new ArrayList<>();
        List<String> all = manager.getAllProviders();
        if (option.isOpenGps() && all.contains(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
        if (all.contains(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
        try {
            Location last = null;
            for (String p : providers) {
                last = manager.getLastKnownLocation(p);
                if (last != null) break;
            }
            if (last != null) report(last);
            if (last == null || option.getScanSpan() >= 1000) {
                for (String p : providers) {
                    manager.requestLocationUpdates(p, Math.max(0, option.getScanSpan()), 0f, platformListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            stop();
        }
    }

    public void stop() {
        started = false;
        main.removeCallbacksAndMessages(null);
        if (manager != null) {
            try {
                manager.removeUpdates(platformListener);
            } catch (SecurityException ignored) {
            }
        }
    }

    private void report(Location fix) {
        final BDLocation location = new BDLocation();
        location.setLocType(161);
        location.setCoorType("bd09ll");
        location.setLatitude(fix.getLatitude());
        location.setLongitude(fix.getLongitude());
        location.setRadius(fix.getAccuracy());
        final Runnable deliver = new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                for (BDAbstractLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
            }
        };
        if (!option.isNeedAddress() || !Geocoder.isPresent()) {
            main.post(deliver);
            return;
        }
        Thread geocode = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> found = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) location.setCity(found.get(0).getLocality());
                } catch (Exception ignored) {
                    // no address service: the city stays null
                }
                main.post(deliver);
            }
        }, "LocationClient-geocode");
        geocode.setDaemon(true);
        geocode.start();
    }
}
