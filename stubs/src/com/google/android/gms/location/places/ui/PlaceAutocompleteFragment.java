// Stand-in for Google Places' PlaceAutocompleteFragment: an empty place-search fragment.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;

public class PlaceAutocompleteFragment extends Fragment {
}
