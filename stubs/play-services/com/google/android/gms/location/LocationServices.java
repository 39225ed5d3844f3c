// Stand-in for Google Play services (a program on the phone that no machine here has): only the
// members that LocationInput calls. See the README.
package com.google.android.gms.location;

public class LocationServices {
    /**
     * Names the location API to GoogleApiClient.Builder.addApi; the stand-in needs nothing else.
     */
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
