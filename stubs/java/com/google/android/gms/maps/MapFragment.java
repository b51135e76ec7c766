// Stand-in for Google Maps Android API v2 MapFragment, not the real library: a plain view holding one GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private GoogleMap map;

	public static MapFragment newInstance() {
		return new MapFragment();
	}

	/**
	 * Never null here; the real getMap can return null before the map is ready.
	 */
	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap(getActivity());
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.LTGRAY);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
	}
}
