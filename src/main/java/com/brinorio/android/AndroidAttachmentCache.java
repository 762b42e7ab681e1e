/*
 * Keeps downloaded attachments as "<id>.<type>" files in the account's external cache directory
 * and fetches from the remote service only when that file is missing. loaderFor wraps
 * downloadIfNeeded in a support-library loader that runs off the main thread and reports either
 * the file or the exception. cleanCache trims the directory to the 50 most recently modified .jpg
 * and .svg files.
 */
package com.brinorio.android;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.brinorio.UUID;
import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AndroidAttachmentCache {
    /**
     * Carries the outcome of a background load: the file on success or the exception on failure,
     * with the other left null.
     */
    public static class AttachmentResult {
        private Exception exception;
        private File file;

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public Exception getException() {
            return exception;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }
    private static final Logger log = Logger.get("AndroidAttachmentCache");
    private Context context;

    public AndroidAttachmentCache(Context context) {
        this.context = context;
    }

    public File getCachePath() throws IOException {
        return StoragePath.getExternalAccountCacheDir(context, "attachments");
    }

    public void cleanCache() {
        try {
            File cachePath = getCachePath();
            List<File> files = new ArrayList<File>(FileUtils.listFiles(cachePath,new String[]{"jpg","svg"}, true));
            // Keeps the 50 newest files. With 58 files, extraFiles is 8 and the 8 oldest by
            // modification time are deleted; with 50 or fewer, nothing happens. The results of
            // delete are ignored, and any exception is only logged as a warning.
            int extraFiles = files.size()-50;
            if (extraFiles>0) {
                // Sorted oldest first, so the first extraFiles entries are the ones to delete.
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return new Long(lhs.lastModified()).compareTo(rhs.lastModified());
                    }
                });
                for (int i=0; i<extraFiles; i++) {
                    File f = files.get(i);
                    f.delete();
                }
            }
        } catch (Exception t) {
            log.warn("Failed to clean cache", t);
        }
    }

    public File downloadAttachment(UUID attachmentId, String type) throws IOException {
        AndroidRemoteService remote = Env.getRemote(context);
        File path = getCachedAttachment(attachmentId, type);
        InputStream response = remote.downloadAttachment(attachmentId);
        // The remote stream is opened before the local file, and both are closed in finally even
        // if the copy fails. A failed copy deletes its partial file, which downloadIfNeeded would
        // otherwise treat as cached.
        OutputStream out = null;
        try {
            out = FileUtils.openOutputStream(path);
            IOUtils.copy(response, out);
        } catch (IOException e) {
            path.delete();
            throw e;
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(response);
        }
        return path;
    }

    public File getCachedAttachment(UUID attachmentId, String type) throws IOException {
        // For example, type "svg" gives "<id>.svg" in the cache directory, so reads and downloads
        // must pass the same type to reach the same file.
        return new File(getCachePath(), attachmentId + "." + type);
    }

    public File downloadIfNeeded(UUID attachmentId, String type) throws IOException {
        File f = getCachedAttachment(attachmentId, type);
        // Only existence is checked, so this method never refreshes a file that is already cached.
        if (!f.exists()) {
            f = downloadAttachment(attachmentId, type);
        }
        return f;
    }

    public Loader<AttachmentResult> loaderFor(final UUID id, final String type) {
        // Exceptions are caught into the result instead of thrown because loadInBackground runs on
        // a worker thread, where the caller could not catch them.
        AsyncTaskLoader<AttachmentResult> loader = new AsyncTaskLoader<AttachmentResult>(context) {
            @Override
            public AttachmentResult loadInBackground() {
                AttachmentResult result = new AttachmentResult();
                try {
                    File file = downloadIfNeeded(id, type);
                    result.setFile(file);
                } catch (Exception e) {
                    result.setException(e);
                }
                return result;
            }
        };
        // forceLoad starts the background work at once, so loading has begun before the caller
        // receives the loader.
        loader.forceLoad();
        return loader;
    }
}
