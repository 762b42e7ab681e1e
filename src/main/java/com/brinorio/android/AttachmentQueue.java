/*
 * Queues attachment files for upload by copying them into an "attachments" directory in external
 * account storage, named <uuid>.<extension>. getQueue lists that directory oldest first.
 * uploadNext takes the oldest file, rebuilds the UUID and content type from its name, uploads it
 * and deletes it. The directory is the only state, so the queue persists between instances.
 */
package com.brinorio.android;

import android.content.Context;

import com.brinorio.UUID;
import com.brinorio.log.Logger;
import com.brinorio.remote.RemoteService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class AttachmentQueue {
	public static final Logger log = Logger.get("AttachmentQueue");

	private Context context;

	public AttachmentQueue(Context context) {
		this.context = context;
	}

	public void enqueueAttachment(UUID id, File file, String type) throws IOException {
		final File destination = getFileFor(id, type);

		// The copy is made before the caller's original file can change or go away.
		FileUtils.copyFile(file, destination);
	}

	public File getQueueDir() throws IOException {
		return StoragePath.getExternalAccountStorageDir(context, "attachments");
	}

	public File getFileFor(UUID id, String type) throws IOException {
		File queueDir = getQueueDir();
		return new File(queueDir, id.toString() + "." + type);
	}

	public boolean hasNext() {
		List<File> queue = getQueue();
		// A listing failure yields a null queue, which counts as empty here.
		if (queue != null && queue.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Attempt to upload the next image in the queue.
	 */
	public boolean uploadNext(RemoteService remote) throws IOException {
		final List<File> queue = getQueue();
		boolean uploaded = false;

		if (queue != null && queue.size() != 0) {
			File next = queue.get(0);
			UUID uuid;
			String type;

			String name = next.getName();
			// Only the first dot splits the name; e.g. "abc.svg" uploads as image/svg+xml, and any
			// other extension or no extension as image/jpeg.
			int extpos = name.indexOf('.');
			if (extpos >= 0) {
				uuid = UUID.from(name.substring(0, extpos));
				String ext = name.substring(extpos + 1);
				if (ext.equals("svg")) {
					type = "image/svg+xml";
				} else {
					type = "image/jpeg";
				}

			} else {
				uuid = UUID.from(name);
				type = "image/jpeg";
			}

			remote.uploadAttachment(uuid, next, type);
			// The file is deleted only after uploadAttachment returns; if the upload throws, it
			// stays first in the queue for the next attempt.
			next.delete();
			uploaded = true;
		}

		return uploaded;
	}


	/**
	 * Get the current queue of attachments to upload. The file names
	 * will be the UUIDs of the attachments.
	 */
	public List<File> getQueue() {
		List<File> queue = null;

		try {
			// listFiles returns null when the directory can't be read, e.g. when external storage
			// is unavailable.
			File[] files = getQueueDir().listFiles();

			if (files == null) {
				log.trace("Could not retrieve attachment queue - perhaps SD card is not present?");
			} else {
				Arrays.sort(files, new Comparator<File>() {
					public int compare(File o1, File o2) {
						return new Long(o1.lastModified()).compareTo(o2
								.lastModified());
					}
				});

				queue = Arrays.asList(files);
			}
		} catch (IOException e) {
			log.warn("Unable to get queue", e);
		}

		return queue;
	}

}
