/*
 * An abstract store of schema-typed items that hands persistence and queries to an adapter
 * supplied by a subclass, and collects local creates, updates, deletes and relationship changes
 * into one pending CRUD message. trackChanges and trackDelete start that message on first use, and
 * storeAndForward passes it to a sync queue and resets it, so changes tracked afterwards go into a
 * new batch. Incoming remote changes go the other way through update, which finds or makes the
 * item, applies its attributes and update markers, rebuilds its left-side relationships and saves
 * it through the adapter. Observers added with addObserver are called when a subclass calls
 * notifySave or notifyDelete.
 */
package com.brinorio.data;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncInterface;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Schema;
import com.google.protobuf.ByteString;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ObjectStore {

	private static final Logger log = Logger.get("ObjectStore");

	protected Schema definition;

	private String name;

	/**
	 * Pending outgoing batch, shared by trackDelete and trackChanges; null means nothing has been
	 * tracked since the last storeAndForward.
	 */
	private Message.CRUD.Builder currentCrud = null;

	/**
	 * The notify methods walk this list in the order observers were added.
	 */
	private List<ObjectObserver> observers = new LinkedList<ObjectObserver>();

	protected ObjectStore(Schema definition) {
		this.definition = definition;
	}

	public final ObjectType getObjectType(String type) {
		return definition.getObjectType(type);
	}

	/**
	 * In this class clearing always throws, so a store that supports it must override this method.
	 */
	public void clear() {
		throw new UnsupportedOperationException();
	}

	public Schema getDefinition() {
		return definition;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDefinition(Schema definition) {
		this.definition = definition;
	}

	/**
	 * Gives the item update id 0 and hash 0; update uses this for items the store does not yet
	 * hold.
	 */
	protected Item makeItem(ObjectType type, UUID id) {
		return makeItem(type, id, 0, 0);
	}

	protected Item makeItem(ObjectType type, UUID id, long updateId, int updateHash) {
		return new Item(this, id, type, updateId, updateHash);
	}

	public abstract Item get(String type, UUID id) throws UndefinedTypeException;

	/**
	 * Throws UndefinedTypeException when the schema has no such type, and the query it returns is
	 * already sorted by the type's default sort attribute through sort().
	 */
	public final Query getAll(String type) throws UndefinedTypeException {
		ObjectType ot = getObjectType(type);
		if (ot == null) {
			throw new UndefinedTypeException("Undefined type `" + type + "`");
		}
		return new Query(getAdapter(), ot).sort();
	}

	protected abstract ObjectStoreAdapter getAdapter();

	/**
	 * A delete entry carries only the id and type name, with no attributes.
	 */
	protected void trackDelete(Item item) {
		if (currentCrud == null) {
			currentCrud = Message.CRUD.newBuilder();
		}

		Message.Item.Builder crudItem = Message.Item.newBuilder();
		crudItem.setId(ByteString.copyFrom(item.getId().getBytes()));
		crudItem.setType(item.getTypeName());
		currentCrud.addDelete(crudItem);
	}

	protected void trackChanges(Item item, boolean persisted) {
		if (currentCrud == null) {
			currentCrud = Message.CRUD.newBuilder();
		}

		Message.Item.Builder crudItem = Message.Item.newBuilder();
		crudItem.setId(ByteString.copyFrom(item.getId().getBytes()));
		crudItem.setType(item.getTypeName());

		// Serialise the attribute changes to the update item
		// message.
		item.serializeAttributes(item.getAttributeUpdates(), crudItem);

		// An item that was never persisted goes out as a create; otherwise it goes out as an
		// update.
		if (!persisted) {
			currentCrud.addCreate(crudItem);
		} else {
			currentCrud.addUpdate(crudItem);
		}

		// Handle any relationship changes. For each changed
		// relationship, the changed item is recorded as the
		// right side. A cleared relationship is sent with only
		// the right side set; an assigned relationship also
		// carries the id of the assigned (left) object.
		Map<String, Item> relationships = item.getRelationshipUpdates();
		for (Map.Entry<String, Item> entry : relationships.entrySet()) {
			String relName = entry.getKey();
			Item object = entry.getValue();
			Message.Relationship.Builder crudRelationship = Message.Relationship.newBuilder();
			crudRelationship.setName(relName);
			crudRelationship.setRight(ByteString.copyFrom(item.getId().getBytes()));
			crudRelationship.setType(item.getTypeName());
			// A null value in the relationship update map marks a cleared relationship.
			if (object == null) {
				// The relationship was cleared, so only
				// the right side is set.
				currentCrud.addClear(crudRelationship);
			} else {
				if (object.isPersisted()) {
					// we set both sides of the
					// relationship.
					crudRelationship.setLeft(ByteString.copyFrom(object.getId().getBytes()));
					currentCrud.addAdd(crudRelationship);
				} else {
					// An unpersisted left object has no stored id to link to, so this relationship
					// is only logged and is not added to the batch.
					log.error("Tracking changes for an unpersisted relationship: " + object);
				}
			}
		}
	}

	public void storeAndForward(SyncInterface sync) {
		// When nothing has been tracked, nothing is enqueued.
		if (currentCrud != null) {
			Message.CRUD crud = currentCrud.build();
			sync.enqueue(Message.StfMessage.Type.CRUD, crud, true);
			// Resetting means a later trackChanges starts a new builder, and the batch already
			// enqueued is not sent again.
			currentCrud = null;
		}
	}

	/**
	 * Builds an unsaved item; when id is null the item keeps the id the Item constructor gave it.
	 */
	public final Item create(String type, UUID id) {
		Item newItem = new Item(this, getObjectType(type));
		if (id != null) {
			newItem.setId(id);
		}
		return newItem;
	}

	public void delete(String type, UUID id) {
		Item item = get(type, id);
		// An id with no stored item is ignored.
		if (item != null) {
			getAdapter().delete(item);
		}
	}

	public abstract void exclusiveLock();

	public abstract void unlock();

	protected void notifySave(Item item) {
		for (ObjectObserver observer : observers) {
			observer.objectSaved(item);
		}
	}

	protected void notifyDelete(ObjectReference ref) {
		for (ObjectObserver observer : observers) {
			observer.objectDeleted(ref);
		}
	}

	/**
	 * Empty in this class; subclasses may override startUpdate and finalizeUpdate.
	 */
	public void startUpdate() {
	}

	public void finalizeUpdate() {
	}

	public void update(String type, UUID id, Message.Item attributeItem, long updateId, int updateHash) {
		Item item = get(type, id);
		if (item == null) {
			// The zero update data set here is replaced by setUpdateData below.
			item = makeItem(getObjectType(type), id);
		}

		item.updateAttributes(attributeItem);
		item.setUpdateData(updateId, updateHash);

		// Clear the left-hand side relationships, then
		// reassign them from the incoming message.
		getAdapter().clearLeftRelationships(item);
		for (int i = 0; i < attributeItem.getRelationshipCount(); ++i) {
			Message.Relationship relationship = attributeItem.getRelationship(i);
			// Only relationships that carry a left id are set again, and clear is false because
			// clearLeftRelationships has already removed the old links.
			if (relationship.hasLeft()) {
				getAdapter().setRelationship(relationship.getName(),
						UUID.from(relationship.getLeft().toByteArray()), item, false);
			}
		}

		// The item is saved only after its attributes, update data and relationships are all in
		// place.
		getAdapter().save(item);
	}

	public void addObserver(ObjectObserver observer) {
		// No duplicate check, so an observer added twice is notified twice.
		observers.add(observer);
	}

}
