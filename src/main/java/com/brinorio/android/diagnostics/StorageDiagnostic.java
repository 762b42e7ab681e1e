/*
 * Checks storage in a fixed order and returns at the first problem: internal free space, external
 * storage state, the combined size of the upload queues, then free space where the attachment
 * queue lives. Failures carry formatted sizes as details for their messages, and the success
 * result carries the internal free space and the queue size. Static helpers expose queue size and
 * free space to other callers.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.R;
import com.brinorio.android.impl.SQLiteStfQueue;
import com.brinorio.log.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class StorageDiagnostic extends Diagnostic {

	public static final Logger log = Logger.get("StorageDiagnostic");

	private static final int SUCCESS = STORAGE_SUCCESS;
	private static final int ERROR = 201;
	private static final int TOO_MUCH_DATA_IN_QUEUE = 202;
	private static final int SD_UNKNOWN = 203;
	private static final int SD_REMOVED = 204;
	private static final int SD_SHARED = 205;
	private static final int SD_TOO_LITTLE_STORAGE_AVAILABLE = 206;
	private static final int SD_CHECKING = 207;
	private static final int SD_FAILED_ACCESS = 208;
	
	/**
	 * This is 1048576 bytes, so the limits are binary megabytes; for example, 5 MB is 5242880
	 * bytes.
	 */
	private static final long MEGABYTE = 1024 * 1024;
	
	// Needs at least 5mb free
	private static final long MIN_REQUIRED_MEMORY = 5 * MEGABYTE;
	
	// If the upload queue takes up more than 10mb we need to warn the user to send the readings
	private static final long MAX_QUEUE_SIZE = 10 * MEGABYTE;
	
	// Should have 20 mb free on the SD card - to store photos etc.
	private static final long REQUIRED_SD_SPACE = 20 * MEGABYTE;
	
	public StorageDiagnostic() {
		super("StorageDiagnostic");
	}
	
	@Override
	public String getErrorDescription(Context context, int code, Object... details) {
		switch (code) {
		case SUCCESS:
			return context.getString(R.string.diagnostics_storage_enough_space, details);
		case ERROR:
			return context.getString(R.string.diagnostics_storage_too_little_space, details);
		case SD_REMOVED:
			return context.getString(R.string.diagnostics_storage_sd_removed, details);
		case SD_SHARED:
			return context.getString(R.string.diagnostics_storage_sd_shared, details);
		case SD_TOO_LITTLE_STORAGE_AVAILABLE:
			return context.getString(R.string.diagnostics_storage_sd_too_little_space, details);
		case SD_CHECKING:
			return context.getString(R.string.diagnostics_storage_sd_busy, details);
		case SD_UNKNOWN:
			return context.getString(R.string.diagnostics_storage_sd_unknown, details);
		case SD_FAILED_ACCESS:
			return context.getString(R.string.diagnostics_storage_sd_failed_access, details);
		case TOO_MUCH_DATA_IN_QUEUE:
			return context.getString(R.string.diagnostics_storage_large_upload_queue, details);
		default:
			return context.getString(R.string.diagnostics_unknown_error);
		}
	}
	
	@Override
	public DiagnosticsResult run() {
		
		publishProgress(R.string.diagnostics_storage_testing);

		long free = getInternalFree();
		if (free < MIN_REQUIRED_MEMORY) {
			return new DiagnosticsResult(this, ERROR, formatFileSize(free));
		}
		
		// Any state other than removed, shared, checking or mounted, such as a read-only mount,
		// gives SD_UNKNOWN and logs the state.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_REMOVED)) {
			return new DiagnosticsResult(this, SD_REMOVED);
		}
		else if (state.equals(Environment.MEDIA_SHARED)) {
			return new DiagnosticsResult(this, SD_SHARED);
		}
		else if (state.equals(Environment.MEDIA_CHECKING)) {
			return new DiagnosticsResult(this, SD_CHECKING);
		} 
		else if (!state.equals(Environment.MEDIA_MOUNTED)) {
			log.info("SD card not available: " + state);
			return new DiagnosticsResult(this, SD_UNKNOWN);
		}
		
		long queueSize = getTotalQueueSize();
		
		// Reaching the limit already warns: a queue of exactly 10 MB returns
		// TOO_MUCH_DATA_IN_QUEUE.
		if (queueSize >= MAX_QUEUE_SIZE) {
			return new DiagnosticsResult(this, TOO_MUCH_DATA_IN_QUEUE, formatFileSize(queueSize));
		}

		try {
			// This measures the filesystem that holds the attachment queue directory, so the check
			// follows wherever that directory lives.
			long sd = getExternalFree();
			if (sd < REQUIRED_SD_SPACE) {
				return new DiagnosticsResult(this, SD_TOO_LITTLE_STORAGE_AVAILABLE, formatFileSize(sd));
			}
		} catch (IOException e) {
			// Reached when locating the queue directory throws IOException.
			return new DiagnosticsResult(this, SD_FAILED_ACCESS);
		}
		
		// An empty queue is shown with the empty string resource instead of a zero size.
		String queueMsg = queueSize == 0 ? getContext().getString(R.string.empty) : formatFileSize(queueSize);
		
		return new DiagnosticsResult(this, SUCCESS, formatFileSize(free), queueMsg);
	}

	private String formatFileSize(long size) {
		return Formatter.formatShortFileSize(getContext(), size);
	}

	private long getInternalFree() {
		File path = Environment.getDataDirectory();
		return getFreeMemory(path);
	}

	private long getExternalFree() throws IOException {
		File path = new AttachmentQueue(this).getQueueDir();
		return getFreeMemory(path);
	}

	/**
	 * Adds the byte size of the store-and-forward queue database to the size of the attachment
	 * directory.
	 */
	public static long getTotalQueueSize(Context context) {
		log.trace("Getting S&F queue size");
		SQLiteStfQueue queue = new SQLiteStfQueue(context);
		long sfQueueBytes = queue.byteSize();

		long attachmentQueueBytes = getAttachmentQueueSize(context);
		log.trace("S&F queue is " + Formatter.formatFileSize(context, sfQueueBytes)
				+ " + " + Formatter.formatFileSize(context, attachmentQueueBytes));
		return sfQueueBytes + attachmentQueueBytes;
	}
	
	/**
	 * Block size and count are widened to long before multiplying, so large volumes don't
	 * overflow; for example, 2560 blocks of 4096 bytes give 10485760.
	 */
	public static long getFreeMemory(File path) {
		log.trace("Getting free memory on " + path.getPath());
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return (availableBlocks * blockSize);
	}

	private long getTotalQueueSize() {
		return getTotalQueueSize(this);
	}

	/**
	 * Any exception while locating or sizing the directory gives 0, so an unavailable card adds
	 * nothing to the queue total instead of failing the check.
	 */
	public static long getAttachmentQueueSize(Context context) {
		long size;
		try {
			// If the SD card isn't available yet don't get too bothered about it
			size = FileUtils.sizeOfDirectory(new AttachmentQueue(context).getQueueDir());
		}
		catch (Exception e) {
			size = 0;
		}
		return size;
	}
}
