package com.brinorio;

import java.nio.ByteBuffer;

/**
 * A 128-bit object id. The text form is the canonical 36-character one, the binary form the 16
 * bytes that protobuf messages carry.
 */
public final class UUID {
    private final java.util.UUID uuid;

    private UUID(java.util.UUID uuid) {
        this.uuid = uuid;
    }

    public static UUID create() {
        return new UUID(java.util.UUID.randomUUID());
    }

    /**
     * Null gives null; text that is not a UUID throws IllegalArgumentException.
     */
    public static UUID from(String text) {
        return text == null ? null : new UUID(java.util.UUID.fromString(text));
    }

    /**
     * Big-endian: the first 8 bytes are the most significant half, as getBytes writes them, so the
     * two round-trip.
     */
    public static UUID from(byte[] bytes) {
        if (bytes.length != 16) {
            throw new IllegalArgumentException("A UUID has 16 bytes, not " + bytes.length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(new java.util.UUID(buffer.getLong(), buffer.getLong()));
    }

    public byte[] getBytes() {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
    }

    @Override
    public boolean equals(Object o) {
        // Equal by value, so an id parsed from text equals the same id read from bytes.
        return o instanceof UUID && uuid.equals(((UUID) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
