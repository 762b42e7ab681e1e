/*
 * A registry of object stores keyed by name, with fixed "main" and "temporary" slots, that
 * resolves an ObjectReference to an item in the store named by the reference's database.
 */
package com.brinorio.data;

import java.util.HashMap;
import java.util.Map;

public class ObjectStoreSet {
	private Map<String, ObjectStore> stores = new HashMap<String, ObjectStore>();

	public void put(String name, ObjectStore store) {
		// The key must equal the store's own name, so putMain accepts only a store whose getName()
		// is "main".
		if (!store.getName().equals(name)) {
			throw new IllegalArgumentException("Store name does not match provided name");
		}
		// A store put under a name already in use replaces the earlier one.
		stores.put(name, store);
	}

	public ObjectStore get(String name) {
		return stores.get(name);
	}

	public void putMain(ObjectStore store) {
		put("main", store);
	}

	public void putLocal(ObjectStore store) {
		// The local store is kept under "temporary", so its name must also be "temporary".
		put("temporary", store);
	}

	public ObjectStore getMain() {
		return get("main");
	}

	public ObjectStore getLocal() {
		return get("temporary");
	}

	public Item getItem(ObjectReference ref) {
		ObjectStore store = get(ref.getDatabase());
		// Returns null when no store has the reference's database name.
		return store == null ? null : store.get(ref.getType(), ref.getId());
	}

}
