/*
 * Shows the device location on a map that ignores touch and keeps the best recent fix as the
 * widget's value. A location source feeds the listener from construction until onPause, and again
 * from onResume. Each fix goes through updateLocation: a fix that isBetterThan rejects is dropped,
 * and one under two minutes old becomes currentLocation, moves the user overlay and queues the
 * onChange script. Any better fix also moves the map. update writes currentLocation into the
 * binding. The map and overlay exist only after setView, so fixes that arrive earlier change only
 * the value.
 */
package com.brinorio.android.widgets;

import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.impl.BasicLocationSource;
import com.brinorio.android.ui.CustomMapbox;
import com.brinorio.android.ui.InputField;
import com.brinorio.android.ui.JourneyUserLocationOverlay;
import com.brinorio.data.Location;
import com.brinorio.log.Logger;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.GpsItem;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapboxGpsImpl extends InputWidget<GpsItem> {
	public static final Logger log = Logger.get("MapboxGpsImpl");
	
	/**
	 * Null until the first accepted fix; this is what update writes to the binding.
	 */
	private Location currentLocation;
	/**
	 * The first better fix seen with a map present jumps the centre; later fixes animate to it.
	 */
	private boolean firstLocation = true;
	
	private CustomMapbox map;
	private JourneyUserLocationOverlay overlay;
	
	private BasicLocationSource source;
	/**
	 * Only position changes matter; the status and provider callbacks are left empty.
	 */
	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(android.location.Location location) {
			updateLocation(location);
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
	};
	
	public MapboxGpsImpl(WidgetEnvironment environment, GpsItem item) {
		super(environment, item);
		// Updates start here, before any view exists, which is why updateLocation checks for the
		// map.
		source = new BasicLocationSource(getContext());
		source.activate(listener);
	}
	
	@Override
	public void constructView(ViewGroup container) {
		super.constructView(container);
		InputField view = inflateFormComponent(container, R.layout.form_mapbox);
		setView(view);
	}
	
	@Override
	public void setView(View view) {
		super.setView(view);
		map = (CustomMapbox) view.findViewById(R.id.mapview);
		map.setZoom(14);
		// Touch is off, so zoom changes come only from the two buttons below.
		map.setTouchEnabled(false);
		overlay = new JourneyUserLocationOverlay(map);
		map.addOverlay(overlay);
		Button zoomInButton = (Button) view.findViewById(R.id.button_zoom_in);
		Button zoomOutButton = (Button) view.findViewById(R.id.button_zoom_out);
		zoomInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.getController().zoomIn(true);
			}
		});
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.getController().zoomOut(true);
			}
		});
	}
	
	private void updateLocation(android.location.Location l) {
		Location location = fromAndroidLocation(l);
		// The map is recentred for every better fix, even one too old to accept, while the value,
		// overlay and script change only for recent fixes.
		if (location.isBetterThan(currentLocation)) {
			if (isRecentEnough(location)) {
				currentLocation = location;
				updateAndValidate();
				if (map != null && overlay != null) {
					overlay.onLocationChanged(l, null);
				}
				notifyListeners(location);
			}
			if (map != null) { 
				if (firstLocation) {
					map.setCenter(new LatLng(l.getLatitude(), l.getLongitude()));
					firstLocation = false;
				} else {
					map.getController().animateTo(new LatLng(l.getLatitude(), l.getLongitude()));
				}
			}
		}
	}
	
	@Override
	public boolean update(Evaluable scope) throws ScriptError {
		if (isWritable()) {
			scope.evaluate(item.getBinding(), currentLocation);
			return true;
		}
		return false;
	}
	
	private void notifyListeners(Location location) {
		String onChange = item.getOnChange();
		if (onChange != null) {
			// Queued under the "gps" key with the accepted location as the function argument.
			environment.queueOne("gps", new FunctionCall(onChange, location));
		}
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops updates while paused; onResume activates the source again with the same listener.
		source.deactivate();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		source.activate(listener);
	}
	
	private static boolean isRecentEnough(Location location) {
		// For example, a fix stamped 90 s ago gives 90000 < 120000 and is accepted, while one from
		// 150 s ago is rejected.
		return (System.currentTimeMillis() - location.getTimestamp() < 120*1000);
	}
	
	private static Location fromAndroidLocation(android.location.Location location) {
		// A null fix gives null. Missing altitude or accuracy become NaN, the fifth field is
		// always NaN, and the time is the Android fix time.
		return location == null ? null : new Location(
				location.getLatitude(),
				location.getLongitude(),
				location.hasAltitude() ? (float) location.getAltitude() : Float.NaN,
				location.hasAccuracy() ? location.getAccuracy() : Float.NaN,
				Float.NaN,
				location.getTime());
	}
}
