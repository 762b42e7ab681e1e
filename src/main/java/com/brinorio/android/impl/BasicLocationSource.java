package com.brinorio.android.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brinorio.log.Logger;

/**
 * Provides device location from the GPS and cell tower locations.
 */
public class BasicLocationSource implements LocationListener {
	/**
	 * Reports the last known network and GPS fixes first, then requests live updates from both
	 * providers.
	 */
	public static final Logger log = Logger.get("BasicLocationSource");

	private LocationManager locationManager;
	private Context context;
	private Looper mServiceLooper;
	private Handler handler;
	private LocationListener listener;

	/**
	 * Constructs the location source with the specified Android context.
	 * 
	 * @param context
	 *            The Android Context
	 */
	public BasicLocationSource(Context context) {
		this.context = context;
		// The Handler binds to the looper of the constructing thread, so the constructor must run
		// on a thread that has a looper.
		handler = new Handler();
		mServiceLooper = handler.getLooper();
	}

	/**
	 * Starts delivering location updates to the given listener.
	 */
	public synchronized void activate(LocationListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener may not be null");
		}
		this.listener = listener;
		// Calling this again while already active only swaps the listener; resumeLocationSearch
		// does nothing then.
		resumeLocationSearch();
	}

	/**
	 * Stops delivering location updates.
	 */
	public synchronized void deactivate() {
		pauseLocationSearch();
	}

	/**
	 * Stops listening for updates from the location service.
	 */
	public synchronized void pauseLocationSearch() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			// Cleared so that a later resume requests updates afresh.
			locationManager = null;
		}
	}

	/**
	 * Starts listening for updates from the location service.
	 */
	public synchronized void resumeLocationSearch() {
		if (locationManager == null) {
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// Cached fixes are delivered asynchronously, keeping their original times. Null fixes
			// are skipped in locationReceived.
			final Location[] initialLocations = new Location[] {
					locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
					locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) };
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (Location location : initialLocations) {
						locationReceived(location, false);
					}
				}
			});
			try {
				// Asks for an update at most every 5 s with no minimum distance. A missing
				// provider is logged and does not stop the other.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 5000, 0, this,
						mServiceLooper);
			} catch (Exception e) {
				log.warn("GPS provider not available", e);
			}
			try {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 5000, 0, this,
						mServiceLooper);
			} catch (Exception e) {
				log.warn("Network location not available", e);
			}

		}
	}

	/**
	 * Handles a new location coming in from the location services.
	 * 
	 * @param location
	 *            The location received.
	 * @param fixTime
	 *            True if the time should be adjusted to now
	 */
	private void locationReceived(Location location, boolean fixTime) {
		// The listener is read once, so it is checked and used as the same value.
		LocationListener observer = this.listener;
		if (observer != null && location != null) {
			if (fixTime) {
				// Live fixes are stamped with the wall clock time when they are received.
				location.setTime(System.currentTimeMillis());
			}
			notifyLocationUpdate(location);
		}
	}

	/**
	 * Notifies the observer.
	 * 
	 * @param location
	 *            The updated location.
	 */
	protected void notifyLocationUpdate(Location location) {
		listener.onLocationChanged(location);
	}

	/**
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public final synchronized void onLocationChanged(Location location) {
		locationReceived(location, true);
	}

	/**
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String provider) {
		// Ignored
	}

	/**
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String provider) {
		// Ignored
	}

	/**
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String,
	 *      int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Ignored
	}

}
