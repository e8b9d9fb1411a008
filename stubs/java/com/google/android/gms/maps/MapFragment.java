// Stand-in for Google Maps' MapFragment: a framework fragment that would hold a map; no rendering.
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {
}
