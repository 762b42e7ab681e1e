package com.brinorio.data;

import java.math.BigDecimal;

public class DataUtils {
    /**
     * Orders two items by one attribute. Nulls come first; numbers compare by value, objects by
     * their display text, other comparable values (text, dates, days) naturally.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Item a, Item b, String attribute) {
        Object x = a.get(attribute);
        Object y = b.get(attribute);
        if (x == null || y == null) {
            // Null sorts before any value, and two nulls are equal.
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            // Going through BigDecimal text compares Integer, Long and Double alike without
            // rounding, so 2 and 2.0 compare equal.
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        if (x instanceof Item && y instanceof Item) {
            return ((Item) x).getDisplay().compareTo(((Item) y).getDisplay());
        }
        if (x instanceof String && y instanceof String) {
            // Text ignores case, so "apple" sorts before "Banana".
            return ((String) x).compareToIgnoreCase((String) y);
        }
        // Only for the same class, since compareTo across classes can throw ClassCastException.
        if (x instanceof Comparable && x.getClass() == y.getClass()) {
            return ((Comparable) x).compareTo(y);
        }
        // Mixed types fall back to plain text order.
        return x.toString().compareTo(y.toString());
    }
}
