/*
 * Callbacks for item saves and deletions; deletions pass only a reference.
 */
package com.brinorio.data;

public interface ObjectObserver {
    public void objectSaved(Item item);
    public void objectDeleted(ObjectReference ref);
}
