// Stand-in for Google Places' Places: the Places APIs a GoogleApiClient adds.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api GEO_DATA_API = new Api(), PLACE_DETECTION_API = new Api();
}
