/*
 * Resolves app-private external directories for files and cache. When the Context reports no such
 * directory, it rebuilds the conventional Android/data/<package>/files or cache path under the
 * external storage root, creates it and throws IOException if that fails. The folder overloads
 * append a subfolder and create it only on request through makeFolder. The account variants put
 * the account id from Env between the base and the folder and always create the result.
 */
package com.brinorio.android;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StoragePath {

	public static File getExternalStorageDir(Context ctxt) throws IOException {
		File external = ctxt.getExternalFilesDir(null);
				
		
		// Fallback example: with a storage root /sdcard and package com.example, this yields
		// /sdcard/Android/data/com.example/files.
		if (external == null) {
			File storage = Environment.getExternalStorageDirectory();
			if (storage != null && storage.exists()) {
				File sdAndroid = new File(storage, "Android");
				external = new File(new File(new File(sdAndroid,"data"), 
						ctxt.getPackageName()),"files");
				if (!external.exists()) {
					// The mkdirs return value is ignored; existence is rechecked instead, so a
					// directory created concurrently still counts as success.
					external.mkdirs();
					if (!external.exists())
						throw new IOException("External storage is not available");
				}
			}
			else
				throw new IOException("External storage is not available");
		}
		return external;
	}
	
	public static File getExternalCacheDir(Context ctxt) throws IOException {
		File external = ctxt.getExternalCacheDir();
		
		if (external == null) {
			File storage = Environment.getExternalStorageDirectory();
			if (storage != null && storage.exists()) {
				File sdAndroid = new File(storage, "Android");
				external = new File(new File(new File(sdAndroid,"data"), 
						ctxt.getPackageName()),"cache");
				if (!external.exists()) {
					external.mkdirs();
					if (!external.exists())
						throw new IOException("External cache is not available");
				}
			}
			else
				throw new IOException("External cache is not available");
		}
		return external;
	}
	
	private static File makeFolder(File path) throws IOException {
		if (!path.exists())
			path.mkdirs();
		// Also rejects a path that exists as a plain file, not only one that could not be created.
		if (!path.exists() || !path.isDirectory())
			throw new IOException("Could not create folder on external storage");
		return path;
	}
	
	public static File getExternalCacheDir(Context ctxt, String folder, boolean create) throws IOException {
		// With create false the returned path may not exist yet.
		File external = new File(getExternalCacheDir(ctxt), folder);
		if (create)
			makeFolder(external);
		return external;		
	}
	
	public static File getExternalStorageDir(Context ctxt, String folder, boolean create) throws IOException {
		File external = new File(getExternalStorageDir(ctxt), folder);
		if (create)
			makeFolder(external);
		return external;		
	}
	
	public static File getExternalAccountCacheDir(Context context, String folder) throws IOException {
		String id = Env.getAccountId(context);
		// Example: account id 42 and folder "img" give <cache base>/42/img.
		File path = new File(new File(getExternalCacheDir(context), 
				id), folder);
		return makeFolder(path);
	}
	
	public static File getExternalAccountStorageDir(Context context, String folder) throws IOException {
		String id = Env.getAccountId(context);
		File path = new File(new File(getExternalStorageDir(context), 
				id), folder);
		return makeFolder(path);
	}
}
