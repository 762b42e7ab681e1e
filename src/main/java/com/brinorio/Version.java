/*
 * Parses text such as "3.1" into an int array and orders versions part by part. compareTo pads the
 * shorter array with zeros, so "3" equals "3.0". hashCode and toString both work from the parsed
 * parts, so "3.00" prints as "3.0".
 */
package com.brinorio;

/**
 * A dotted numeric version such as "3.1", compared part by part; missing parts count as 0.
 */
public class Version implements Comparable<Version> {
    public static final Version V2_0 = new Version("2.0");
    public static final Version V3_0 = new Version("3.0");

    private final int[] parts;

    /**
     * @throws IllegalArgumentException when the text is not dotted numbers
     */
    public Version(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No version");
        }
        // Text that is empty or has an empty piece, as in "3..1", fails in parseInt and is
        // reported as IllegalArgumentException.
        String[] pieces = text.trim().split("\\.");
        parts = new int[pieces.length];
        try {
            for (int i = 0; i < pieces.length; i++) {
                parts[i] = Integer.parseInt(pieces[i]);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version: " + text);
        }
    }

    @Override
    public int compareTo(Version other) {
        // Runs to the longer length, so "3" against "3.0.1" compares 3 with 3, 0 with 0, then 0
        // with 1, and returns -1.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // Drops trailing ".0" parts so that equal versions share a hash: "3.0" and "3" both hash
        // "3".
        return toString().replaceAll("(\\.0)+$", "").hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int part : parts) {
            text.append(text.length() == 0 ? "" : ".").append(part);
        }
        return text.toString();
    }
}
