package com.brinorio.data;

import com.brinorio.Message;
import com.brinorio.UUID;

import java.util.Hashtable;
import java.util.List;

/**
 * The main store as the sync engine sees it: objects ordered by update id, in half-open ranges
 * [start, end) where an end of 0 means open-ended.
 */
public interface DataStorage {
    /**
     * The range is half-open; an end of 0 takes in every object from start onwards.
     */
    Message.RangeHash calculateHash(long start, long end);

    long currentMinimumLocalUpdateId();

    /**
     * Deletes the objects in the range except the ignored ids; returns how many were deleted.
     */
    int clearRange(long start, long end, Hashtable<UUID, ?> ignore);

    long lastUpdateId();

    List<Long> splitRange(long start, long end, int split, int minimumSplitSize);

    /**
     * Opens a batch of update and delete calls that finalizeUpdate closes.
     */
    void startUpdate();

    void finalizeUpdate();

    void delete(String type, UUID id);

    void update(String type, UUID id, Message.Item item, long updateId, int hash);
}
