/*
 * Static helpers that tie the stored enrollment settings to remote access, local stores and
 * notifications. Enrolling and unenrolling go through here: enroll wipes local databases and files
 * when the stored account id differs from the new one, then saves the credentials, while unenroll
 * clears the settings and downloaded apps. getStore builds a SQLite store whose observer turns
 * saved and deleted items into posted or cancelled notifications, and getStores pairs it with the
 * application's in-memory temporary store. Each helper reads a fresh settings object, so this
 * class holds no state beyond its logger.
 */
package com.brinorio.android;

import android.content.Context;

import com.brinorio.Message;
import com.brinorio.Settings;
import com.brinorio.UUID;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.android.ui.NotificationManager;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.data.Item;
import com.brinorio.data.MemoryObjectStore;
import com.brinorio.data.NotificationConfiguration;
import com.brinorio.data.ObjectObserver;
import com.brinorio.data.ObjectReference;
import com.brinorio.data.ObjectStoreSet;
import com.brinorio.data.SQLiteStore;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.remote.SyncInterface;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.DevLog;
import com.brinorio.schema.Schema;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Env {
    public static final Logger log = Logger.get("Env");
    
	/**
	 * A new settings object is created on every call, so callers never share one instance.
	 */
	public static SharedPreferenceSettings getSettings(Context context) {
		return new SharedPreferenceSettings(context);
	}
	
	public static String getUserName(Context context) {
		// Stays null when the device is not enrolled.
		String userName = null;
		SharedPreferenceSettings settings = getSettings(context);
		if (settings.isEnrolled()) {
		    Application application;
            try {
                application = getApplication(context, null);
            } catch (IOException e) {
                log.error("Failed to load application", e);
                application = null;
            }

            // If the application cannot be loaded, the name comes from settings alone; otherwise a
            // store for that application is passed along.
            if (application == null) {
                userName = settings.getUserName(null);
            } else {
                SQLiteStore store = getStore(context, application);
    			userName = settings.getUserName(store);
            }
		}
		
		return userName;
	}

	public static boolean isEnrolled(Context context) {
		return getSettings(context).isEnrolled();
	}
	
	public static void unenroll(Context context) {
		getSettings(context).unenroll();
		
		// A failure to delete the apps directory is logged and does not stop the restart request.
		try {
		    FileUtils.deleteDirectory(ApplicationSync.getAppsDir(context));
		} catch (Exception e) {
		    log.warn("Unable to delete apps directory", e);
		}
		
		ViewCloser.requestRestart(context);
	}
	
	public static void enroll(Context context, String baseUrl, Message.UserCredentials credentials) {
        String applicationName = credentials.getAppName();
        String accountId = credentials.getAccountId();
        
        // Local data is purged only when a different account id was stored before. A first
        // enrollment with no stored id keeps existing data.
        if (isDifferentAccount(context, accountId)) {
            log.info("Account ID changed to " + accountId + " - deleting data");
            DatabaseHelper.purgeAll(context);
            deleteAppFiles(context);
            SyncImplementation.clearTemporaryData();
        }
        
		SharedPreferenceSettings settings = getSettings(context);
		settings.enroll(credentials);

		settings.setBaseURL(baseUrl);
		settings.setApplicationName(applicationName);
		// Clearing the label drops any label left from the previous application. The settings are
		// saved once, after all the changes.
		settings.setApplicationLabel(null);
		settings.save();

		DevLog.getInstance().clear();
	}

    private static boolean isDifferentAccount(Context context, String account) {
        SharedPreferenceSettings settings = getSettings(context);
        String existing = settings.getAccountId();
        // For example, a stored a1 against a new a2, or against a null account, counts as
        // different. A missing stored id never does.
        return existing != null && !existing.equals(account);
    }
    
    public static boolean willLoseData(Context context, String account) {
        // With an empty upload queue nothing can be lost, whatever the account.
        return (StorageDiagnostic.getTotalQueueSize(context) == 0) ? false :
                isDifferentAccount(context, account); 
    }

    public static String getAccountId(Context context) {
        SharedPreferenceSettings settings = getSettings(context);
        return settings.getAccountId();
    }

    private static void deleteAppFiles(Context context) {
        // Each directory is deleted in its own try block, so one failure does not keep the others
        // from being deleted.
        try {
            FileUtils.deleteDirectory(context.getCacheDir());
        } catch (Exception e) {
            log.warn("Unable to delete cache directory", e);
        }

        try {
            FileUtils.deleteDirectory(StoragePath.getExternalCacheDir(context));
        } catch (Exception e) {
            log.warn("Unable to delete cache directory", e);
        }

        try {
            FileUtils.deleteDirectory(StoragePath.getExternalStorageDir(context));
        } catch (Exception e) {
            log.warn("Unable to delete external files", e);
        }
    }

    public static AndroidRemoteService getRemote(Context context) {
		AndroidRemoteService remote;
		// Null when not enrolled. Otherwise the remote is authenticated with the stored enrollment
		// id and key.
		if (isEnrolled(context)) {
			Settings settings = getSettings(context);
			remote = new AndroidRemoteService(context, settings.getBaseURL());
			remote.setAuthDetails(settings.getEnrollmentId(), settings.getKey());
		} else {
			remote = null;
		}
		
		return remote;
	}
	
	public static SyncInterface getSyncInterface(Context context) {
		return AndroidSyncImplementation.getSyncInterface(context);
	}
	
	private static UUID getUserId(Context context) {
	    SharedPreferenceSettings settings = getSettings(context);
	    return settings.getUserId();
	}
	
	private static void objectSaved(Context context, Item object) {
	    // Any error is logged here rather than thrown back into the store's observer call.
	    try {
            NotificationConfiguration config = object.getType().getNotificationConfiguration();
            if (config != null) {
                UUID userId = getUserId(context);
                // Only items whose type has a notification configuration, and that the
                // configuration accepts for the current user id, trigger a notification.
                if (config.shouldNotify(object, userId)) {
                    NotificationManager nm = NotificationManager.get(context);
                    nm.performNotification(config, object);
                }
            }
	    } catch (Exception e) {
	        log.error("Error triggering notification", e);
	    }
	}
	
	private static void objectDeleted(Context context, ObjectReference ref) {
        NotificationManager nm = NotificationManager.get(context);
        // Deleting an item cancels any notification for its id.
        nm.cancelNotification(ref.getId());
	}
	
	public static SQLiteStore getStore(final Context context, Application application) {
        SQLiteStore store;
        
        // A null application yields a null store, a case that getUserName avoids by checking
        // first.
        if (application == null) {
            store = null;
        } else {
            Schema schema = application.getSchema();
            // Each call builds a new store with its own observer bound to this context.
            store = new SQLiteStore(schema, context);
    
            store.addObserver(new ObjectObserver() {
                @Override
                public void objectSaved(Item object) {
                    Env.objectSaved(context, object);
                }
                
                @Override
                public void objectDeleted(ObjectReference ref) {
                    Env.objectDeleted(context, ref);
                }
            });
        }
        
        return store;
    }

    public static ObjectStoreSet getStores(Context context, Application application) {
        ObjectStoreSet stores;
        if (application == null) {
            stores = null;
        } else {
            stores = new ObjectStoreSet();
            stores.putMain(getStore(context, application));
            // The application's temporary in-memory objects sit beside the main store as its local
            // part.
            MemoryObjectStore temp = TemporaryStorage.getTemporaryStore(application).getStore();
            stores.putLocal(temp);
        }
        return stores;
    }
    
    public static Application getApplication(Context context, String user) throws IOException {
        return ApplicationSync.loadApplication(context, user);
    }
}
