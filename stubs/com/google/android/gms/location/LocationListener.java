// Stand-in for Google Play services' location listener (play-services-location); see
// LocationServices in this folder.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
