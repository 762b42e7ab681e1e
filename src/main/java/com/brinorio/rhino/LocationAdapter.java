/*
 * Exposes a Location to scripts as a read-only object whose six data properties, plus toString,
 * are computed from the wrapped Location on every read; writes and deletes do nothing.
 */
package com.brinorio.rhino;

import com.brinorio.data.Location;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * javascript adapter for Location objects
 */
public class LocationAdapter extends ScriptableObject {

	private Location location;
	
	public LocationAdapter(Scriptable scope, Location location) {
		super(scope, null);
		this.location = location;
	}
	
	@Override
	public String getClassName() {
		return "Location";
	}
	
	public Location getLocation() {
		return location;
	}	

	@Override
	public Object get(String name, Scriptable start) {
		// Each read goes back to the wrapped Location, so nothing is cached here; timestamp
		// becomes a new script Date built from the Location's millisecond value on every access,
		// and any name not listed gives undefined.
		return name.equals("latitude") ? location.getLatitude() : 
			name.equals("longitude") ? location.getLongitude() :
			name.equals("altitude") ? location.getAltitude() : 
			name.equals("horizontal_accuracy") ? location.getHorizontalAccuracy() :
			name.equals("vertical_accuracy") ? location.getVerticalAccuracy() : 
			name.equals("timestamp") ? Environment.dateToJs(getParentScope(), new Date(location.getTimestamp())) : 
			name.equals("toString") ? Environment.TOSTRING :
			Context.getUndefinedValue();
	}
	
	@Override
	public boolean has(String name, Scriptable start) {
		// Keep this list in step with the names in get so that `in` tests and property reads
		// agree.
		return name.equals("latitude") || name.equals("longitude") || 
			name.equals("altitude") || name.equals("horizontal_accuracy") || 
			name.equals("vertical_accuracy") || name.equals("timestamp") ||
			name.equals("toString");
	}
	
	@Override
	public void put(int index, Scriptable start, Object value) {
		// Not writeable
	}
	
	@Override
	public void put(String name, Scriptable start, Object value) {
		// Not writeable
	}
	
	@Override
	public void delete(String name) {
		
	}
	
	@Override
	public String toString() {
		return location.toString();
	}
}
