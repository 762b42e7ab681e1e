/*
 * Identifies an item by type name, id and optional store name without holding the item itself, so
 * it can be serialized and compared by value.
 */
package com.brinorio.data;

import com.brinorio.UUID;

public class ObjectReference {
    private String type;
    private UUID id;
    private String database;

    public ObjectReference(Item item) {
        // The database stays null when the item has no store.
        this(item.getObjectStore() == null ? null : item.getObjectStore().getName(), item.getTypeName(), item.getId());
    }

    public ObjectReference(String database, String type, UUID id) {
        this.database = database;
        this.type = type;
        this.id = id;
    }

    /**
     * Has no store name; equals treats this as different from any reference that has one.
     */
    public ObjectReference(String type, UUID id) {
        this.type = type;
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDatabase() {
        return database;
    }


    public String toString() {
        return database == null ? "ObjectReference{id=" + id + ", type='" + type + '\'' + '}'
                : "ObjectReference{id=" + id + ", type='" + type + '\'' + ", database='" + database + "'}";
    }


    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) result = true;
        else if (o == null || getClass() != o.getClass()) result = false;
        else {
            ObjectReference that = (ObjectReference) o;

            if (database != null ? !database.equals(that.database) : that.database != null)
                result = false;
            else if (!id.equals(that.id)) result = false;
            else result = type.equals(that.type);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (database != null ? database.hashCode() : 0);
        return result;
    }
}
