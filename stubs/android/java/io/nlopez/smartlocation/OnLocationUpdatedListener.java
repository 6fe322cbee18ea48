/* Stand-in for the SmartLocation library's listener (the library is not served here). */
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
