package com.brinorio.data;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.Message;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Variable;
import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object of the application's data model. Changes to attributes and relationships stay
 * pending until save, which records them in its store's CRUD message for the server, gives the
 * object a local (negative) update id and writes it to the store.
 */
public class Item implements Evaluable {
    private final ObjectStore store;
    private final ObjectType type;
    /**
     * Not final: setId changes equals and hashCode, so an item already in a hash set or map cannot
     * be found after the change.
     */
    private UUID id;
    /**
     * Negative after a local save; see save.
     */
    private long updateId;
    private int hash;
    private boolean persisted;
    private boolean deleted;
    /**
     * values holds the stored state, and attributeUpdates the pending changes in the order they
     * were set.
     */
    private Map<String, Object> values = new HashMap<String, Object>();
    private Map<String, Object> attributeUpdates = new LinkedHashMap<String, Object>();
    private Map<String, Item> relationshipUpdates = new LinkedHashMap<String, Item>();

    /**
     * A new object, not yet saved, with a fresh id.
     */
    public Item(ObjectStore store, ObjectType type) {
        this.store = store;
        this.type = type;
        this.id = UUID.create();
    }

    /**
     * An object that the store holds, loaded or received from the server.
     */
    Item(ObjectStore store, UUID id, ObjectType type, long updateId, int updateHash) {
        this.store = store;
        this.type = type;
        this.id = id;
        this.updateId = updateId;
        this.hash = updateHash;
        // Marked persisted, so saving without changes records nothing for the server.
        this.persisted = true;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @Override
    public ObjectType getType() {
        return type;
    }

    public String getTypeName() {
        return type.getName();
    }

    public ObjectStore getObjectStore() {
        return store;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public long getUpdateId() {
        return updateId;
    }

    public int getHash() {
        return hash;
    }

    public void setUpdateData(long updateId, int hash) {
        this.updateId = updateId;
        this.hash = hash;
    }

    /**
     * A plain attribute's value, a relationship's object, a "rel_id" as text, or a has-many
     * relationship's query; null for an unknown key.
     */
    @Override
    public Object get(String key) {
        Variable variable = type.getAttribute(key);
        if (variable == null) {
            return null;
        } else if (variable.isRelationship()) {
            return getLeft(key);
        } else if (variable.isRelationshipId()) {
            // Gives the id of the belongs-to relationship, including one pending and not yet
            // saved.
            UUID left = getLeftId(variable.getBelongsTo().getName());
            return left == null ? null : left.toString();
        } else if (variable.isQuery()) {
            return getAllRight(key);
        }
        // containsKey rather than a null check, so a pending null hides the stored value.
        return attributeUpdates.containsKey(key) ? attributeUpdates.get(key) : values.get(key);
    }

    @Override
    public void set(String key, Object value) throws ScriptError {
        Variable variable = type.getAttribute(key);
        if (variable == null) {
            throw new ScriptError("'" + key + "' is not defined on '" + type.getName() + "'");
        }
        if (!variable.isWritable()) {
            throw new ScriptError("'" + key + "' is read-only");
        }
        // The value returned by checkType is stored, not the raw argument.
        Object checked = variable.getType().checkType(value);
        if (variable.isRelationship()) {
            // Relationships stay pending apart from plain attributes and are written through the
            // adapter on save.
            setLeft(key, (Item) checked);
        } else {
            attributeUpdates.put(key, checked);
        }
    }

    @Override
    public boolean isWritable(String key) {
        return type.isWritable(key);
    }

    @Override
    public Object evaluate(String expression) {
        return Evaluator.evaluate(this, expression);
    }

    @Override
    public void evaluate(String expression, Object value) throws ScriptError {
        Evaluator.evaluate(this, expression, value);
    }

    public Item getLeft(String relationship) {
        // A pending null, meaning cleared, hides the stored relationship.
        if (relationshipUpdates.containsKey(relationship)) {
            return relationshipUpdates.get(relationship);
        }
        return store.getAdapter().getLeft(type.getRelationship(relationship), this);
    }

    public UUID getLeftId(String relationship) {
        if (relationshipUpdates.containsKey(relationship)) {
            Item left = relationshipUpdates.get(relationship);
            return left == null ? null : left.getId();
        }
        return store.getAdapter().getLeftId(type.getRelationship(relationship), this);
    }

    /**
     * Null clears the relationship when the item is saved.
     */
    public void setLeft(String relationship, Item left) {
        relationshipUpdates.put(relationship, left);
    }

    public Query getAllRight(String foreignName) {
        return store.getAdapter().getAllRight(type.getForeignRelationship(foreignName), this);
    }

    public Map<String, Object> getAttributeUpdates() {
        return attributeUpdates;
    }

    /**
     * A null value means the relationship was cleared.
     */
    public Map<String, Item> getRelationshipUpdates() {
        return relationshipUpdates;
    }

    /**
     * Records the changes for the server (a new object always, a saved one only when something
     * changed), then writes the relationships and the object to the store.
     */
    public void save() {
        ObjectStoreAdapter adapter = store.getAdapter();
        if (!persisted || !attributeUpdates.isEmpty() || !relationshipUpdates.isEmpty()) {
            // Runs before persisted is set below, so the flag still tells a new object from an
            // update.
            store.trackChanges(this, persisted);
            // Only the update id changes here; the hash is kept.
            setUpdateData(adapter.nextLocalUpdateId(), hash);
        }
        // Pending changes become the stored state.
        values.putAll(attributeUpdates);
        attributeUpdates.clear();
        // The pending map is swapped out before the writes, so each relationship is written once
        // and later reads go to the store.
        Map<String, Item> relationships = relationshipUpdates;
        relationshipUpdates = new LinkedHashMap<String, Item>();
        for (Map.Entry<String, Item> entry : relationships.entrySet()) {
            adapter.setRelationship(entry.getKey(), entry.getValue(), this);
        }
        persisted = true;
        // persisted is already true when the adapter stores the item.
        adapter.save(this);
    }

    public void delete() {
        // An item that was never saved is only marked deleted; nothing is sent or removed.
        if (persisted) {
            store.trackDelete(this);
            store.getAdapter().delete(this);
        }
        deleted = true;
    }

    /**
     * Reads the stored state again and drops pending changes. An object no longer stored counts as
     * deleted.
     */
    public void reload() {
        Item stored = store.get(getTypeName(), id);
        attributeUpdates.clear();
        relationshipUpdates.clear();
        if (stored == null) {
            // A saved item that is gone counts as deleted. A never-saved one is not marked.
            deleted = persisted;
        } else {
            // Uses the loaded item's map itself, not a copy.
            values = stored.values;
            updateId = stored.updateId;
            hash = stored.hash;
        }
    }

    /**
     * A detached copy with the same id, values and pending changes.
     */
    public Item copy() {
        // This constructor sets persisted to true; the next line restores the real flag.
        Item copy = new Item(store, id, type, updateId, hash);
        copy.persisted = persisted;
        copy.deleted = deleted;
        // The maps are new, but the related items in relationshipUpdates are shared with the
        // original.
        copy.values = new HashMap<String, Object>(values);
        copy.attributeUpdates = new LinkedHashMap<String, Object>(attributeUpdates);
        copy.relationshipUpdates = new LinkedHashMap<String, Item>(relationshipUpdates);
        return copy;
    }

    /**
     * The stored attribute values, without relationships, which the stores keep apart.
     */
    public Message.Item toPb() {
        Message.Item.Builder builder = Message.Item.newBuilder();
        builder.setId(ByteString.copyFrom(id.getBytes()));
        builder.setType(getTypeName());
        // Pending changes override stored values in the message without being saved.
        Map<String, Object> state = new HashMap<String, Object>(values);
        state.putAll(attributeUpdates);
        serializeAttributes(state, builder);
        return builder.build();
    }

    /**
     * Writes each known attribute as a name and a value.
     */
    public void serializeAttributes(Map<String, Object> attributes, Message.Item.Builder builder) {
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Variable variable = type.getAttribute(entry.getKey());
            // Null values and unknown attributes are left out, so a cleared attribute sends no
            // value at all.
            if (variable != null && entry.getValue() != null) {
                builder.addAttribute(Message.Attribute.newBuilder().setName(entry.getKey())
                        .setValue(variable.getType().toPb(entry.getValue())));
            }
        }
    }

    /**
     * Replaces the stored values with those of the message; attributes the schema does not know
     * are skipped. Pending changes are kept.
     */
    public void updateAttributes(Message.Item message) {
        Map<String, Object> updated = new HashMap<String, Object>();
        for (Message.Attribute attribute : message.getAttributeList()) {
            Variable variable = type.getAttribute(attribute.getName());
            // Relationship-derived keys are skipped, because the stores keep relationships apart.
            if (variable != null && !variable.isRelationship() && !variable.isRelationshipId() && !variable.isQuery()) {
                updated.put(attribute.getName(), variable.getType().fromPb(attribute.getValue()));
            }
        }
        // Replaces the whole map: an attribute missing from the message is dropped.
        values = updated;
    }

    public String getDisplay() {
        return StringFormatter.format(this);
    }

    public String getDisplay(String attribute, String format) {
        return type.getAttributeType(attribute).toString(get(attribute), format);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Item)) {
            return false;
        }
        Item other = (Item) o;
        // Equal by id and type name. An item whose id is null equals only itself.
        return id != null && id.equals(other.id) && getTypeName().equals(other.getTypeName());
    }

    @Override
    public int hashCode() {
        // By id only, which stays consistent with equals because equal items share an id.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Item{" + getTypeName() + " " + id + "}";
    }
}
