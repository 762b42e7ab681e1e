/*
 * Decides whether a saved item should raise a notification for the current user, formats its text,
 * and records when it was received. shouldNotify requires the item's type to match. If configured,
 * the recipient relationship must point at the user and the received-at attribute must be unset.
 * updateReceivedAt sets that attribute and saves, so later checks on that item return false.
 */
package com.brinorio.data;

import com.brinorio.FormatString;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Variable;

import java.util.Date;

/**
 * Describes any properties specified in a notifications block.
 */
public class NotificationConfiguration {
    private ObjectType type;
    private FormatString message;
    private Variable receivedAtField; // Read/write
    private Relationship recipientField;


    public NotificationConfiguration(ObjectType type, FormatString message, Variable receivedAtField, Relationship recipientField) {
        this.type = type;
        this.message = message;
        this.receivedAtField = receivedAtField;
        this.recipientField = recipientField;
    }


    public boolean shouldNotify(Item item, UUID currentUser) {
        boolean result = false;
        if (item.getType().equals(type)) {
            if (recipientField != null) {
                UUID recipient = item.getLeftId(recipientField.getName());

                if (recipient == null || !recipient.equals(currentUser)) {
                    return result;
                }
            }

            if (receivedAtField == null || item.get(receivedAtField.getName()) == null) {
                result = true;
            }
        }
        return result;
    }

    public String getMessage(Item item) {
        // Falls back to the item's display text when no format string was configured.
        return message == null ? item.getDisplay() : message.format(item);
    }

    public void updateReceivedAt(Item item) throws ScriptError {
        if (receivedAtField != null) {
            item.set(receivedAtField.getName(), new Date());
            item.save();
        }
    }
}
