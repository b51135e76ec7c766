// Stand-in for Google Maps Android API v2 Marker, not the real library: a title, a position, an icon and whether its info window shows.
package com.google.android.gms.maps.model;

public final class Marker {

	private final String title;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private boolean infoWindowShown;

	/**
	 * The real Marker has no public constructor; markers come only from GoogleMap.addMarker.
	 */
	public Marker(MarkerOptions options) {
		title = options.title;
		position = options.position;
		icon = options.icon;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	/** The icon it was given, or null for the default one. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
