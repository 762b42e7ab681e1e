/*
 * An abstract backend for one ObjectStore that runs queries, saves and deletes items, and stores
 * each relationship as a link from a right item to a left item id. Subclasses supply the abstract
 * operations, and the concrete helpers here build on them: getLeftId uses getLeft, getAllRight
 * builds a filtered Query, and the shorter setRelationship forms send a null left to
 * clearRelationship. Two adapters are equal when they have the same class and their stores have
 * the same name.
 */
package com.brinorio.data;

import com.brinorio.UUID;
import com.brinorio.schema.Relationship;

public abstract class ObjectStoreAdapter {

	public abstract DataSet execute(Query query);

	public abstract ObjectStore getStore();

	public abstract void save(Item item);

	public abstract void delete(Item item);

	public abstract void clearLeftRelationships(Item foreign);

	public abstract Item getLeft(Relationship relationship, Item right);

	public abstract void setRelationship(String relationship, UUID left, Item right, boolean clear);

	public abstract void clearRelationship(String relationship, Item right);

	public abstract long nextLocalUpdateId();

	public UUID getLeftId(Relationship relationship, Item right) {
		// Returns null when the right item has no linked left item.
		Item left = getLeft(relationship, right);
		return left == null ? null : left.getId();
	}

	public final Query getAllRight(Relationship relationship, Item left) {
		// Finds the items of the relationship's type whose attribute of the relationship's name
		// equals the left id as a string; a null left filters on null.
		return (new Query(this, relationship.getObjectType())).filter(relationship.getName(), left == null ? null : left
				.getId().toString());
	}

	public void setRelationship(String relationship, Item left, Item right) {
		if (left == null) {
			clearRelationship(relationship, right);
		} else {
			// A non-null left goes to the UUID form, which passes clear=true.
			setRelationship(relationship, left.getId(), right);
		}
	}

	/**
	 * The three-argument form always replaces the link the right item had.
	 */
	public void setRelationship(String relationship, UUID left, Item right) {
		setRelationship(relationship, left, right, true);
	}

	@Override
	public boolean equals(Object object) {
		// Equality depends on the store name, so two distinct adapters of the same class on stores
		// both named "main" are equal.
		return this == object || object != null && getClass() == object.getClass()
				&& getStore().getName().equals(((ObjectStoreAdapter) object).getStore().getName());
	}

}
