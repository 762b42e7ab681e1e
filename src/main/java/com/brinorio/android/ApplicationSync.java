/*
 * Keeps downloaded application zips in the app's private "app" directory and loads them as
 * ZipApplication objects. downloadFile sends a GET with the newest local file's ETag as
 * If-None-Match. On 200 it streams the body to a temp file, checks it against Content-Length and
 * renames it to app-<etag>.zip. loadApplication resolves a tag to a file, falling back to the
 * newest zip, and keeps loaded applications in a static cache. Finding the newest zip also deletes
 * the older ones once they pile up, and drops them from that cache.
 */
package com.brinorio.android;

import android.content.Context;

import com.brinorio.CodeError;
import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.DevLog;
import com.brinorio.rhino.ZipApplication;
import com.journeyapps.PluginManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;

public class ApplicationSync {

	private static final Logger log = Logger.get("ApplicationSyncService");
	private static final DevLog devLog = DevLog.getInstance();
	/**
	 * Matches stored application files; any name of the form app-*.zip counts, and getETag relies
	 * on this prefix and suffix.
	 */
	private static final FileFilter APP_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			String name = pathname.getName();
			return name.startsWith("app-") && name.endsWith(".zip");
		}
	};

	/**
	 * Shared by every instance and every caller of the static methods, most recently loaded first;
	 * entries are matched by tag and removed when their zip is deleted.
	 */
	private static LinkedList<Application> applicationCache = new LinkedList<Application>();

	private Context context;
	private AndroidRemoteService remote;

	public ApplicationSync(AndroidRemoteService remote) {
		this.remote = remote;
		this.context = remote.getContext();
	}

	public static File getAppsDir(Context context) {
		return new File(context.getFilesDir(), "app");
	}

	/**
	 * Returns latest application in local directory, if available.
	 */
	public static File getLatestApplicationPath(Context context) {
		File path = getAppsDir(context);
		path.mkdirs();
		File[] files = path.listFiles(APP_FILTER);
		File currentFile = null;

		for (File file : files) {
			if (currentFile == null
					|| file.lastModified() > currentFile.lastModified()) {
				currentFile = file;
			}
		}

		if (currentFile != null
				&& files.length > 2
				&& System.currentTimeMillis() - currentFile.lastModified() > 86400000L) {
			// Also clean up old apps, keeping only the current one
			for (File file : files) {
				if (!file.equals(currentFile)) {
					file.delete();
					// The tag comes from the file name alone, so it can still be computed after
					// the file is gone.
					String tag = getETag(file);
					removeFromCache(tag);
				}
			}
		}
		return currentFile;
	}

	private static void removeFromCache(String tag) {
		Iterator<Application> iter = applicationCache.iterator();
		while (iter.hasNext()) {
			Application app = iter.next();
			if (app.getTag().equals(tag)) {
				iter.remove();
			}
		}
	}

	public static Application loadApplication(Context context, String tag) throws IOException {
		// A null tag means the newest local zip; its tag is still null if there is none, and then
		// no cache entry matches.
		if (tag == null) {
			File path = getLatestApplicationPath(context);
			tag = getETag(path);
		}
		for (Application app : applicationCache) {
			if (app.getTag().equals(tag)) {
				return app;
			}
		}
		// Only non-null results are cached, so a missing application is looked up again on the
		// next call.
		Application app = doLoadApplication(context, tag);
		if (app != null) {
			applicationCache.add(0, app);
		}

		return app;
	}

	private static Application doLoadApplication(Context context, String tag) throws IOException {
		ZipApplication application;
		// getPath gives null for an unusable tag, and the file may have been cleaned up; either
		// way the newest local zip is used instead.
		File path = getPath(context, tag);
		if (path == null || !path.exists()) {
			// Fall back to the latest local application.
			path = getLatestApplicationPath(context);
		}
		if (path != null && path.exists()) {
			application = new ZipApplication(path);
			application.setPluginManager(PluginManager.getInstance(context));
			application.preload();
			// The tag set is that of the file actually opened, which after a fallback differs from
			// the one asked for.
			application.setTag(getETag(path));

			boolean hasError = false;
			for (CodeError error : application.getAllErrors()) {
				log.warn("Application Error", error);
				hasError = true;
			}
			if (hasError) {
				Diagnostic.refreshDiagnostic(context, Diagnostic.APPLICATION_SUCCESS);
			}
		} else {
			application = null;
		}
		return application;
	}

	public boolean syncApplication() {
		boolean updated;
		// IOExceptions from the download are logged and reported as "not updated" rather than
		// passed on.
		try {
			updated = downloadApplication();
		} catch (IOException e) {
			updated = false;
			log.warn("Unable to download app", e);
		}
		return updated;
	}

	public boolean downloadApplication() throws IOException {
		boolean updated;
		// 200 means a new zip was stored, 304 means the local ETag still matches, and any other
		// status is raised as an HttpException.
		int response = downloadFile("app.zip");

		if (response == 200) {
			log.trace("Application updated");
			updated = true;
		} else if (response == 304) {
			log.debug("Application unchanged");
			updated = false;
		} else {
			throw new HttpException(response, "Failed to download");
		}
		return updated;
	}

	/**
	 * Strips the four-character "app-" prefix and ".zip" suffix, e.g. "app-abc123.zip" gives
	 * "abc123". Returns null for a null file or a name APP_FILTER rejects.
	 */
	private static String getETag(File file) {
		String result = null;
		if (file != null && APP_FILTER.accept(file)) {
			String name = file.getName();
			result = name.substring(4, name.length() - 4);
		}
		return result;
	}

	private static File getPath(Context context, String etag) {
		// A tag containing a slash, the platform separator or a NUL is refused, so the built name
		// stays one entry inside the apps directory.
		if (etag == null || etag.indexOf('/') >= 0 || etag.indexOf(File.separatorChar) >= 0
				|| etag.indexOf('\0') >= 0) {
			return null;
		}
		return new File(getAppsDir(context), "app-" + etag + ".zip");
	}

	protected int downloadFile(String remotePath) throws IOException {
		HttpClient client = new DefaultHttpClient();
		HttpRequestBase request = new HttpGet(remote.getBaseUrl() + remotePath);
		request.setHeader("User-Agent", remote.getUserAgent());
		request.setHeader("Authorization", remote.getAuthHeader());
		long localLastModified;
		File localFile = getLatestApplicationPath(context);
		if (localFile == null) {
			localLastModified = 0;
		} else {
			localLastModified = localFile.lastModified();
		}
		String etagLocal = getETag(localFile);
		log.debug("Local ETag = " + etagLocal);

		// With no local zip no If-None-Match is sent, so the server cannot answer 304.
		if (etagLocal != null) {
			request.setHeader("If-None-Match", etagLocal);
		}
		HttpResponse response = client.execute(request);
		int code = response.getStatusLine().getStatusCode();
		try {
			if (code == 200) {
				try {
					Header header = response.getFirstHeader("Last-Modified");
					if (header != null) {
						DateUtils.parseDate(header.getValue());
					}
				} catch (Exception e) {
				}
				String etag = null;
				try {
					Header header = response.getFirstHeader("ETag");
					if (header != null) {
						etag = header.getValue().trim();
					}
				} catch (Exception e) {
				}
				// -1 marks a missing or unparsable Content-Length, which turns off the
				// completeness check below.
				int length = -1;
				try {
					Header header = response.getFirstHeader("Content-Length");
					if (header != null) {
						length = Integer.parseInt(header.getValue().trim());
					}
				} catch (Exception e) {
					log.warn("Failed to parse Content-Length", e);
				}
				InputStream in = response.getEntity().getContent();
				FileOutputStream out = context.openFileOutput("temp-app.zip",
						Context.MODE_PRIVATE);
				// The body goes to a temp file first so a partial download never replaces a stored
				// app. Both streams are closed even when the copy fails.
				int copied;
				try {
					copied = IOUtils.copy(in, out);
				} finally {
					IOUtils.closeQuietly(in);
					out.close();
				}

				// For example, 512 bytes received against a Content-Length of 1024 throws, leaving
				// temp-app.zip in place and the stored apps untouched.
				if (length != -1 && copied != length) {
					throw new IOException("Download interrupted ("
							+ copied + " out of " + length
							+ " bytes downloaded)");
				}
				log.debug("New ETag = " + etag);

				// A 200 without an ETag header gives a null tag here, so the download is refused
				// rather than stored under an unknown name.
				File newFile = getPath(context, etag);
				if (newFile == null) {
					throw new IOException("Unable to store application with ETag " + etag);
				}
				// The old file with the same tag is removed first so the rename doesn't depend on
				// overwriting an existing file.
				newFile.delete();
				File tempFile = context.getFileStreamPath("temp-app.zip");
				if (!tempFile.renameTo(newFile)) {
					throw new IOException("Unable to move application to " + newFile);
				}

				log.info("Saved new application to " + newFile);
			}
		} finally {
			// The client is this call's own; its connection closes with it, whatever the answer.
			client.getConnectionManager().shutdown();
		}
		return code;
	}

}
