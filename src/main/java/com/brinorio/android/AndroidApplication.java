/*
 * Sets up process-wide services when the Android application starts: logging, locale-aware date
 * formatting, plugin loading and, outside debug builds, Airbrake crash reporting with device and
 * enrollment details. Before plugins load, it moves attachment files on external storage in two
 * steps. First, files under the legacy "pictures" cache move into the shared "attachments" cache,
 * and the SVG files among them are queued again for upload. Then, for an enrolled account, the
 * shared attachment cache and storage directories move into per-account directories. Each
 * migration step and the plugin load catch and log their own exceptions, so startup continues
 * after such a failure.
 */
package com.brinorio.android;

import com.airbrake.AirbrakeNotifier;
import com.brinorio.TimeFormat;
import com.brinorio.UUID;
import com.brinorio.android.impl.AndroidLog;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.log.Logger;
import com.journeyapps.PluginManager;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.holoeverywhere.app.Application;

public class AndroidApplication extends Application {
    private static Logger log = Logger.get("AndroidApplication");

    @Override
    public void onCreate() {
        super.onCreate();
        // The Android writer is added first so that messages logged by the migration and plugin
        // steps below reach the device log.
        Logger.addWriter(new AndroidLog());
        Logger.setLevel(0);
        setupDateFormat();
        // Runs before moveAccountFiles because it fills the shared "attachments" cache, which
        // moveAccountFiles then moves into the account's own directory.
        fixSignatureFuckup();
        moveAccountFiles();
        try {
            PluginManager pluginManager = PluginManager.getInstance(this);
            pluginManager.registerPlugins();
            pluginManager.initialize();
        } catch (Exception e) {
            log.error("Could not load plugins", e);
        }
        // Extra data is attached only to release builds. Enrollment fields are added only when the
        // settings show an enrolled device, and the enrollment ID is concatenated into a string
        // because the map holds only strings.
        if (!DeviceData.isDebugBuild(this)) {
            Map<String,String> airbrakeExtraData = new HashMap<String, String>();
            AirbrakeNotifier.register(this, "YOUR_AIRBRAKE_API_KEY");
            airbrakeExtraData.put("IMEI", DeviceData.getIMEI(this));
            airbrakeExtraData.put("IMSI", DeviceData.getIMSI(this));
            SharedPreferenceSettings settings = Env.getSettings(this);
            if (settings.isEnrolled()) {
                airbrakeExtraData.put("Enrollment ID", "" + settings.getEnrollmentId());
                airbrakeExtraData.put("Journey Server", settings.getBaseURL());
                airbrakeExtraData.put("Account ID", settings.getAccountId());
                airbrakeExtraData.put("Journey App", settings.getApplicationName());
                airbrakeExtraData.put("Development Server", settings.getDevelopmentServer());
            }
            airbrakeExtraData.put("Android Package", DeviceData.getPackageName(this));
            AirbrakeNotifier.setExtraData(airbrakeExtraData);
        }
    }

    /**
     * Moves every .jpg and .svg file found recursively under the old "pictures" cache into the
     * "attachments" cache, flattened by file name. A name like "<uuid>.svg" splits at its first
     * dot into a UUID and the type "svg"; a name with no dot is read as a whole UUID of type
     * "jpg". Only SVG files are enqueued again, and a sync upload is requested after the loop. A
     * failed rename throws, so the remaining files stay in place and neither the upload nor the
     * directory delete runs.
     */
    private void fixSignatureFuckup() {
        try {
            AttachmentQueue queue = new AttachmentQueue(this);
            File oldDir = StoragePath.getExternalCacheDir(this, "pictures", false);
            File newDir = StoragePath.getExternalCacheDir(this, "attachments", true);
            if (oldDir.exists()) {
                List<File> files = new ArrayList<File>(FileUtils.listFiles(oldDir,new String[]{"jpg","svg"}, true));
                for (File file : files) {
                    String name = file.getName();
                    int dot = name.indexOf('.');
                    final UUID uuid;
                    final String type;
                    if (dot>=0) {
                        uuid = UUID.from(name.substring(0,dot));
                        type = name.substring(dot+1);
                    } else {
                        uuid = UUID.from(name);
                        type = "jpg";
                    }
                    if (type.equals("svg")) {
                        log.info("Rescuing signature "+file);
                        queue.enqueueAttachment(uuid, file, type);
                    }
                    File newPath = new File(newDir, name);
                    boolean moved = file.renameTo(newPath);
                    if (!moved) {
                        throw new IOException("Failed to move "+file+" to "+newPath);
                    }
                }
                Env.getSyncInterface(this).uploadData();
                // File.delete removes a directory only when it is empty, and its result is ignored
                // here.
                oldDir.delete();
            }
        } catch (Exception t) {
            log.error(t);
        }
    }

    /**
     * Moves each .jpg and .svg file under oldDir, including those in subdirectories, directly into
     * newDir under its own name. Stops with an IOException at the first file that cannot be
     * renamed, and does nothing when oldDir does not exist.
     */
    private void moveAllAttachments(File oldDir, File newDir) throws IOException {
        if (oldDir.exists()) {
            List<File> files = new ArrayList<File>(FileUtils.listFiles(oldDir,new String[]{"jpg","svg"}, true));
            for (File file : files) {
                String name = file.getName();
                File newPath = new File(newDir, name);
                boolean moved = file.renameTo(newPath);
                if (!moved) {
                    throw new IOException("Failed to move "+file+" to "+newPath);
                }
            }
        }
    }

    private void moveAccountFiles() {
        // The per-account directories depend on the enrolled account, so nothing moves before
        // enrollment.
        if (Env.isEnrolled(this)) {
            try {
                File oldCacheDir = StoragePath.getExternalCacheDir(this, "attachments", false);
                File newCacheDir = StoragePath.getExternalAccountCacheDir(this, "attachments");
                moveAllAttachments(oldCacheDir, newCacheDir);
                oldCacheDir.delete();
            } catch (Exception t) {
                log.error(t);
            }
            // A separate try block, so that a failure while moving the cache does not skip moving
            // the queued attachments in the storage directory.
            try {
                File oldQueueDir = StoragePath.getExternalStorageDir(this, "attachments", false);
                File newQueueDir = StoragePath.getExternalAccountStorageDir(this, "attachments");
                moveAllAttachments(oldQueueDir, newQueueDir);
                oldQueueDir.delete();
            } catch (Exception t) {
                log.error(t);
            }
        }
    }

    private void setupDateFormat() {
        // The formatter builds new DateFormat objects from the Android context on each call, so
        // formats follow the device's current locale and time settings rather than those in effect
        // at startup.
        TimeFormat.setFormatter(new TimeFormat.Formatter() {
            public DateFormat getDateFormat() {
                return android.text.format.DateFormat.getMediumDateFormat(AndroidApplication.this);
            }

            public DateFormat getTimeFormat() {
                return android.text.format.DateFormat.getTimeFormat(AndroidApplication.this);
            }
        });
    }


}
