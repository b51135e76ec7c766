// Stand-in for the Google Maps v1 add-on MapView, not the real library: only the type of an unused field.
package com.google.android.maps;

public class MapView {
}
