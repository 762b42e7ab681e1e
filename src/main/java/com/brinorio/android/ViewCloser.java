/*
 * Process-wide static flags that tell views whether to close or restart. A restart request also
 * sets the close flag, and resetState clears both flags.
 */
package com.brinorio.android;

import android.content.Context;

import com.brinorio.log.Logger;

/**
 * Holds application-level state about whether the current view should be
 * closed or restarted.
 */
public class ViewCloser {

    public final static Logger log = Logger.get("ViewCloser");
	
	private static boolean shouldRestart, shouldClose;
	
	public static void requestClose(Context ctxt) {
		shouldClose = true;	
	}
	
	/**
	 * Sets the close flag too, so a view that only checks shouldClose still closes on a restart.
	 */
	public static void requestRestart(Context ctxt) {
		requestClose(ctxt);	
		shouldRestart = true;
	}
	
	public static boolean shouldRestart(Context ctxt) {
		return shouldRestart;
	}
	
	public static void resetState(Context ctxt) {
		shouldRestart = false;
		shouldClose = false;
	}
	
	public static boolean shouldClose(Context ctxt) {
		return shouldClose;
	}
}
