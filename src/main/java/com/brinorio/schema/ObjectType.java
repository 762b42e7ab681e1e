/*
 * Schema type for items of one named object type, holding its attributes, its own relationships
 * and the foreign relationships that point at it. getAttribute resolves a name against these three
 * tables in a fixed order and turns relationships into variables on demand, while checkType
 * accepts only items whose type name matches this name. Equality and hashing use the name alone.
 */
package com.brinorio.schema;

import com.brinorio.ScriptError;
import com.brinorio.data.Item;
import com.brinorio.data.NotificationConfiguration;

import java.util.Hashtable;
import java.util.Map;

public class ObjectType extends Type<Item> {

    /**
     * Hashtable rejects null keys and values, so every added name and object must be non-null.
     */
    private Hashtable<String, Variable> attributes = new Hashtable<>();
    private Hashtable<String, Relationship> relationships = new Hashtable<>();
    private Hashtable<String, Relationship> foreignRelationships = new Hashtable<>();
    /**
     * Never null: setDisplayFormat turns null into an empty string.
     */
    private String displayFormat = "";
    private String name;
    private String label;
    private String sortAttribute;
    private NotificationConfiguration notificationConfiguration;

    public ObjectType(String name, String label) {
        this();
        this.name = name;
        this.label = label;
    }

    public ObjectType() {
        super(Item.class);
    }

    @Override
    public Item checkType(Object value) throws ScriptError {
        // Null is accepted as an empty value of any object type.
        if (value == null) {
            return null;
        } else {
            Item item = super.checkType(value);
            String type = item.getTypeName();
            // After the base check, the item's type name must equal this name exactly, or a
            // ScriptError names both.
            if (!type.equals(name)) {
                throw new ScriptError("Expected an " + name + ", received an " + type);
            }
            return item;
        }
    }

    public NotificationConfiguration getNotificationConfiguration() {
        return notificationConfiguration;
    }

    public void setNotificationConfiguration(NotificationConfiguration notificationConfiguration) {
        this.notificationConfiguration = notificationConfiguration;
    }

    @Override
    protected String valueToString(Item value, String format) {
        return value.getDisplay();
    }

    public boolean hasAttribute(String name) {
        Variable attribute = getAttribute(name);
        // Counts only entries whose isRelationship is false.
        return attribute != null && !attribute.isRelationship();
    }

    public Variable getAttribute(String name) {
        Variable result;
        String excludingId = null;

        // For "owner_id" this yields "owner", used only when no attribute or relationship has the
        // full name.
        if (name.endsWith("_id")) {
            excludingId = name.substring(0, name.length() - 3);
        }

        // Lookup order is attributes, relationships by name, relationships by the name without
        // "_id", then foreign relationships; the first match wins.
        if (attributes.containsKey(name)) {
            result = attributes.get(name);
        } else if (relationships.containsKey(name)) {
            Relationship rel = relationships.get(name);
            result = rel.createBelongsTo();
        } else if (excludingId != null && relationships.containsKey(excludingId)) {
            Relationship rel = relationships.get(excludingId);
            result = rel.createBelongsToId();
        } else if (foreignRelationships.containsKey(name)) {
            Relationship rel = foreignRelationships.get(name);
            // Builds a new Variable on each call, typed as a query over the related object type.
            result = new Variable(rel.getForeignName(), QueryType.from(rel.getObjectType()), false);
        } else {
            result = null;
        }
        return result;
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    public String getName() {
        return name;
    }

    public void setDisplayFormat(String displayFormat) {
        if (displayFormat == null) {
            this.displayFormat = "";
        } else {
            this.displayFormat = displayFormat;
        }
    }

    public void addAttribute(Variable attribute) {
        attributes.put(attribute.getName(), attribute);
    }

    public void addRelationship(Relationship rel) {
        relationships.put(rel.getName(), rel);
    }

    /**
     * Keyed by the foreign name, while addRelationship keys by the relationship's own name.
     */
    public void addForeignRelationship(Relationship rel) {
        foreignRelationships.put(rel.getForeignName(), rel);
    }

    public Type getAttributeType(String attribute) {
        Variable spec = getAttribute(attribute);
        return spec == null ? null : spec.getType();
    }

    /**
     * Returns the live table, so changes made through it change this type.
     */
    public Map<String, Variable> getAttributes() {
        return attributes;
    }

    public Map<String, Relationship> getRelationships() {
        return relationships;
    }

    public Relationship getRelationship(String name) {
        return relationships.get(name);
    }

    public boolean hasRelationship(String name) {
        return relationships.containsKey(name);
    }

    public Relationship getForeignRelationship(String name) {
        return foreignRelationships.get(name);
    }

    public Map<String, Relationship> getForeignRelationships() {
        return foreignRelationships;
    }

    public String getSortAttribute() {
        return sortAttribute;
    }

    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectType that = (ObjectType) o;

        // Two instances with the same name are equal even when their attributes differ.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
