// Stand-in for a Google Play services API handle (play-services-base), here only the marker that
// LocationServices.API is. See GoogleApiClient in this folder.
package com.google.android.gms.common.api;

public final class Api {
}
