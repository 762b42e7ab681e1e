package com.brinorio.android;

import com.brinorio.data.MemoryObjectStore;
import com.brinorio.rhino.Application;

/**
 * Process-wide in-memory object store, shared by whichever application was last requested.
 */
public class TemporaryStorage {

	private static TemporaryStorage instance;
	private Application application;
	private MemoryObjectStore store;
	
	private TemporaryStorage(Application application) {
		this.application = application;
		// The store is built from the first application's schema.
		this.store = new MemoryObjectStore(application.getSchema());
	}
	
	/**
	 * Whether the store contains data for the supplied application tag
	 * @param tag The application to check
	 * @return <code>true</code> if the store is for the supplied tag
	 */
	public boolean matchesTag(String tag) {
		return application.getTag() != null && application.getTag().equals(tag);
	}
	
	/**
	 * Update the store application - if we're switching between two 
	 * different applications.
	 */
	public void setApplication(Application application) {
		this.application = application;
		// Only the schema definition is replaced; the same store instance is kept.
		getStore().setDefinition(application.getSchema());
	}
	
	
	/**
	 * The temporary storage is a singleton - all access should be via this method
	 * @param application The application we are retrieving the temporary storage for
	 * @return A temporary storage instance
	 */
	public static synchronized TemporaryStorage getTemporaryStore(Application application) {
		
		if (instance == null)
			instance = new TemporaryStorage(application);
		
		// A different tag switches the single instance to the new application instead of creating
		// another store.
		if (!instance.matchesTag(application.getTag()))
			instance.setApplication(application);
		
		return instance;
	}
	
	/**
	 * Get the temporary storage
	 * @return The object store
	 */
	public MemoryObjectStore getStore() {
		return store;
	}
	
	
}
