/*
 * Route map: shows the library's place, handed over by Contacts as the lat and lng extras, on a
 * Google map with a marker there and the camera on it.
 */
package ua.zp.zounb.readersroom;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class PathMap extends Activity {

	private static final float ZOOM = 16;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.path_map);

		LatLng library = new LatLng(getIntent().getDoubleExtra("lat", 0),
				getIntent().getDoubleExtra("lng", 0));
		GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		map.addMarker(new MarkerOptions().position(library).title("Библиотека"));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(library, ZOOM));
	}
}
