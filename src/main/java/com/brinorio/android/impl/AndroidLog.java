package com.brinorio.android.impl;

import android.util.Log;

import com.brinorio.log.LogWriter;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * Writes log messages to the system console. Log messages sent to the console
 * will have the tag <em>Journey</em>.
 */
public class AndroidLog implements LogWriter {

	/**
	 * Level numbers map to Android priorities: 0 verbose, 1 debug, 4 warn, 8 and 16 error. Any
	 * other value logs as info.
	 */
	@Override
	public void log(String component, int level, String msg, Throwable t) {
		String tag = "Journey";
		// Every message shares one tag, so the component name is prefixed to the text to tell
		// sources apart.
		msg = component + ": " + msg;

		if (t != null) {
			switch (level) {
			case 1:
				Log.d(tag, msg, t);
				break;
			case 8:
			case 16:
				Log.e(tag, msg, t); // no fatal log level, so just use error
				break;
			case 4:
				Log.w(tag, msg, t);
				break;
			case 0:
				Log.v(tag, msg, t);
				break;
			default:
				Log.i(tag, msg, t);
			}
		} else {
			switch (level) {
			case 1:
				Log.d(tag, msg);
				break;
			case 8:
			case 16:
				Log.e(tag, msg); // no fatal log level, so just use error
				break;
			case 4:
				Log.w(tag, msg);
				break;
			case 0:
				Log.v(tag, msg);
				break;
			default:
				Log.i(tag, msg);
			}

		}
	}

	/**
	 * Retreives the last part of the "main" log on the device that matches the
	 * Journey tag.
	 * 
	 * @return The log.
	 */
	public static String readLog() throws IOException {

		// Dumps the main buffer without blocking (-d), in long format, keeping only the Journey
		// tag at debug or above and silencing every other tag.
		String cmd = "logcat -b main -d -v long Journey:D *:S";
		Process process = Runtime.getRuntime().exec(cmd);
		// Reads until the process closes its output, which -d makes it do once the dump is
		// written.
		String log = IOUtils.toString(process.getInputStream());
		process.destroy();
		return log;
	}
}
