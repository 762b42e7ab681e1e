package com.brinorio.data;

import com.brinorio.schema.ObjectType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A result held in a list. The items are copied out of the given iterable at once.
 */
public class ListDataSet implements DataSet {
    private final List<Item> items;

    public ListDataSet(ObjectType type) {
        this(type, new ArrayList<Item>());
    }

    public ListDataSet(ObjectType type, List<Item> items) {
        // Copied, so later changes to the caller's list do not show here.
        this.items = new ArrayList<Item>(items);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Item get(int index) {
        // An index outside 0 to size() minus 1 throws IndexOutOfBoundsException.
        return items.get(index);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<Item> iterator() {
        return items.iterator();
    }
}
