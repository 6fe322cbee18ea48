/*
 * Stand-in for the SmartLocation library (not served here): the one chain the app calls,
 * with(context).location().oneFix().start(listener), handing on to Android's LocationManager,
 * whose last known location gives the one fix.
 */
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class SmartLocation {
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl();
    }

    public class LocationControl {
        public LocationControl oneFix() {
            return this;
        }

        /**
         * Reports only the newest last-known location among the enabled providers and never asks
         * for a fresh fix as the library does; with none, the listener is never called.
         */
        public void start(OnLocationUpdatedListener listener) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            try {
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            } catch (SecurityException e) {
                return;
            }
            if (best != null) {
                listener.onLocationUpdated(best);
            }
        }
    }
}
