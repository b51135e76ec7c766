// Stand-in for Google Maps Android API v2 GoogleMap, not the real library: keeps the markers and camera it is given; my location is the device's GPS fix.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	/**
	 * Not part of the real GoogleMap API; every added marker stays here until clear.
	 */
	public final List<Marker> markers = new ArrayList<Marker>();
	private final LocationManager locationManager;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
	private Location myLocation;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private OnCameraChangeListener onCameraChangeListener;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			if (onMyLocationChangeListener != null) {
				onMyLocationChangeListener.onMyLocationChange(location);
			}
		}
	};

	GoogleMap(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled) {
			myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// Listens to GPS only; the real layer also draws the location dot and a my-location
			// button.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		} else {
			myLocation = null;
			locationManager.removeUpdates(locationListener);
		}
	}

	public Location getMyLocation() {
		return myLocation;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		// The plain view takes no clicks.
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = new CameraPosition(update.target, Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom);
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	public void animateCamera(CameraUpdate update) {
		// Jumps at once, unlike the real map, which animates; listeners get a single change.
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** Removes every marker from the map. */
	public void clear() {
		markers.clear();
	}
}
