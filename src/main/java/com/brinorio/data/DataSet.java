package com.brinorio.data;

/**
 * The materialised result of a query.
 */
public interface DataSet extends Iterable<Item> {
    int size();

    /**
     * Index is zero-based, from 0 to size() minus 1.
     */
    Item get(int index);

    boolean isEmpty();
}
