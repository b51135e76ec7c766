// Stand-in for Google Maps Android API v2 BitmapDescriptor, not the real library: an opaque marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	/** The drawable it was made from, or 0 for a default marker. */
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
