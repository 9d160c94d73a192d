// Stand-in for Google Play services location (play-services-location): the served client only
// talks to the Google Play services app, which no host here has. The fused provider is replaced by
// Android's own LocationManager (see FusedLocationProviderApi in this folder).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
