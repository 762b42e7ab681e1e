/*
 * Keeps items in memory in two hash tables, one per type name and one across all types keyed by
 * id. A third map links an item's id and relationship name to the related item's id. The inner
 * Adapter does saves, deletes, relationship bookkeeping and query execution against these tables.
 * Stored and returned items are made with Item.copy.
 */
package com.brinorio.data;

import com.brinorio.UUID;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MemoryObjectStore extends ObjectStore {
    /**
     * Filled lazily by getItemsByType; each inner table maps an id to the stored copy.
     */
    private Hashtable<String, Hashtable<UUID, Item>> itemsByType = new Hashtable<String, Hashtable<UUID, Item>>();
    private Hashtable<UUID, Item> items = new Hashtable<UUID, Item>();

    /**
     * The key is the right item's id text followed directly by the relationship name, and the
     * value is the left item's id, so each pair holds one link at a time.
     */
    private Map<String, UUID> relationships = new HashMap<String, UUID>();
    private final ObjectStoreAdapter adapter;

    public MemoryObjectStore(Schema definition) {
        this(definition, null);
        // Public construction names the store 'temporary' and uses the built-in Adapter.
        setName("temporary");
    }


    protected MemoryObjectStore(Schema definition, ObjectStoreAdapter adapter) {
        super(definition);
        // Subclasses may supply their own adapter; null falls back to an Adapter bound to this
        // store.
        this.adapter = adapter == null ? new Adapter(this) : adapter;
    }

    protected ObjectStoreAdapter getAdapter() {
        return adapter;
    }

    public Item get(String type, UUID id) throws UndefinedTypeException {
        // Returns item.copy() of the stored entry, or null when the id is unknown; an unknown type
        // throws.
        return copy(getItemsByType(type).get(id));
    }

    private Item copy(Item item) {
        Item result;

        if(item == null) {
            result = null;
        } else {
            result = item.copy();
        }
        return result;
    }

    private Hashtable<UUID, Item> getItemsByType(String type) throws UndefinedTypeException {
        // Types are checked against the schema before any table is created, so a misspelled type
        // name throws instead of getting an empty table.
        if (definition.getObjectType(type) == null) {
            throw new UndefinedTypeException("Undefined type: '" + type + "'");
        }

        Hashtable<UUID, Item> hashtable;
        if (itemsByType.containsKey(type)) {
            hashtable = itemsByType.get(type);
        } else {
            hashtable = new Hashtable<UUID, Item>();
            itemsByType.put(type, hashtable);
        }
        return hashtable;
    }

    public void exclusiveLock() {

    }

    public void unlock() {
    }

    public void clear() {
        items.clear();
        itemsByType.clear();
        relationships.clear();
    }

    public static class Adapter extends ObjectStoreAdapter {
        private MemoryObjectStore store;

        public Adapter(MemoryObjectStore store) {
            this.store = store;
        }


        public Item getLeft(Relationship relationship, Item right) {
            // Looks up by the same id-plus-name key setRelationship writes, then fetches the
            // foreign type's stored item through get.
            UUID id = store.relationships.get(right.getId()+relationship.getName());
            return id == null ? null : store.get(relationship.getForeignType().getName(), id);
        }


        public DataSet execute(Query query) {
            ObjectType type = query.getType();
            List<Item> objects = new Vector<Item>();
            // Starts from every item of the query type, in hash table order.
            for (Item item : store.getItemsByType(type.getName()).values()) {
                objects.add(item);
            }


            Relationship relationshipFilter = query.getForeignRelationship();

            if (relationshipFilter != null) {
                UUID leftId = query.getForeignId();

                // A relationship filter with no foreign id matches nothing and returns an empty
                // data set.
                if (leftId == null) {
                    return new ListDataSet(type);
                }
                Vector<Item> filtered = new Vector<Item>();
                for (Item item : objects) {
                    // Membership uses the item's own left id, not this store's relationships map.
                    UUID otherLeft = item.getLeftId(relationshipFilter.getName());

                    if (leftId.equals(otherLeft)) {
                        filtered.add(item);
                    }
                }
                objects = filtered;
            }


            // Further narrowing is delegated to query.defaultFiltering.
            objects = query.defaultFiltering(objects);

            List<Item> returnedObjects = new ArrayList<Item>();
            for (Item object : objects) {
                returnedObjects.add(store.copy(object));
            }

            return new ListDataSet(type, returnedObjects);
        }


        public void setRelationship(String relationship, UUID left, Item right, boolean clear) {
            // The clear flag is not consulted; a new link replaces any previous one for this id
            // and name.
            store.relationships.put(right.getId()+relationship, left);
        }

        public void clearLeftRelationships(Item item) {
        }

        public void clearRelationship(String relationship, Item object) {
            store.relationships.remove(object.getId()+relationship);
        }

        public void save(Item object) {
            Item copy = object.copy();
            // The same copy goes into both indexes, so they refer to one stored instance.
            store.getItemsByType(object.getTypeName()).put(object.getId(), copy);
            store.items.put(object.getId(), copy);
        }

        public void delete(Item object) {
            store.items.remove(object.getId());
            store.getItemsByType(object.getTypeName()).remove(object.getId());
        }


        public ObjectStore getStore() {
            return store;
        }

        public long nextLocalUpdateId() {
            // Negated current time, so these ids are negative and decrease as time passes.
            return -System.currentTimeMillis();
        }

    }
}
