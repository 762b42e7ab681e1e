/*
 * Schema type whose values are UUIDs that refer to blob attachments, with each instance tagged by
 * a media type. Values travel in a UUID Message.Value as the UUID's raw bytes and are rebuilt as
 * UUID objects.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.google.protobuf.ByteString;

/**
 * Blob attachments, such as image/jpeg or image/svg+xml
 */
public class AttachmentType extends Type<UUID> {
	
	/**
	 * Stored as given without checks; null is allowed, and equals and hashCode treat two null
	 * media types as equal.
	 */
	private String mediaType;
	
	public AttachmentType(String mediaType) {
		super(UUID.class);
		this.mediaType = mediaType;
	}
	
	public String getMediaType() {
		return mediaType;
	}
	
	@Override
	public String toString() {
		return "Attachment " + mediaType;
	}
	
	/**
	 * Only the class and media type count, so a new AttachmentType("image/jpeg") equals
	 * Primitive.PHOTO.
	 */
	@Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AttachmentType that = (AttachmentType) o;

        if (mediaType != null ? !mediaType.equals(that.mediaType) : that.mediaType != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mediaType != null ? mediaType.hashCode() : 0;
    }

    @Override protected Message.Value toPbImplementation(Object value) {
        Message.Value.Builder builder = Message.Value.newBuilder();
        builder.setType(Message.Value.Type.UUID);
        UUID uuid = ((UUID)value);
        builder.setUuid(ByteString.copyFrom(uuid.getBytes()));
        return builder.build();
    }

    @Override protected Object fromPbImplementation(Message.Value pb) {
        // A message without the uuid field reads back as null.
        return pb.hasUuid() ? UUID.from(pb.getUuid().toByteArray()) : null;
    }
}
