// Stand-in for Google Play services (a program on the phone that no machine here has): only the
// members that LocationInput calls. See the README.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
