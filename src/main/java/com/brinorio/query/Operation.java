/*
 * Tests one attribute of an entity against one value using an operator string. evaluate reads the
 * attribute (or its id name, for relationships) from the entity and resolves the value from the
 * arguments. It then compares the two: numbers, dates and days by ordering, everything else by
 * equals or by substring tests. getFirstRelationship and getRelationshipId let callers find an "="
 * test on an attribute that belongs to another type and read the id it is compared with.
 */
package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.UUID;
import com.brinorio.data.Day;
import com.brinorio.schema.Variable;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Query that checks a single attribute.
 */
public class Operation extends Expression {

    private Variable attribute;
    private String operator;
    private Value value;

    public Operation(Variable attribute, String operator, Value value) {
        // evaluate and toString dereference the attribute, so a null attribute is rejected up
        // front.
        if (attribute == null) {
            throw new IllegalArgumentException("attribute is required");
        }
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }

    private int compare(Number a, Number b) {
        // Going through the decimal string lets mixed number types compare by value, e.g. Integer
        // 2 and Double 2.0 compare as equal.
        return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
    }
    
    private int compare(Date a, Date b) {
        return a.compareTo(b);
    }

    private int compare(Day a, Day b) {
        return a.compareTo(b);
    }

    private int compare(Date a, Day b) {
        // The Date side is converted with Day.fromLocalDate and then compared as a Day.
        return Day.fromLocalDate(a).compareTo(b);
    }

    @Override
    public Variable[] getAttributes() {
        // Not including parameterless expressions for validation
        return value.getParameterCount() == 0 ? new Variable[]{} : new Variable[]{attribute};

    }

    @Override
    public boolean evaluate(Evaluable item, Object... args) {
        String key;
        // For relationships the entity is looked up under the id name instead of the attribute
        // name.
        if (attribute.isRelationship()) {
            key = attribute.getIdName();
        } else {
            key = attribute.getName();
        }
        Object attributeValue = item.evaluate(key);
        Object comparingValue = this.value.getValue(args);

        // Long.MIN_VALUE marks that no ordered comparison applies; compareTo returns an int, so a
        // real result can never equal it.
        long c = Long.MIN_VALUE;
        if (attributeValue instanceof Number && comparingValue instanceof Number) {
            c = compare((Number) attributeValue, (Number) comparingValue);
        } else if (attributeValue instanceof Date && comparingValue instanceof Date) {
            c = compare((Date) attributeValue, (Date) comparingValue);
        } else if (attributeValue instanceof Day && comparingValue instanceof Day) {
            c = compare((Day) attributeValue, (Day) comparingValue);
        } else if (attributeValue instanceof Date && comparingValue instanceof Day) {
            // Only a Date attribute against a Day value is handled; a Day attribute against a Date
            // value is left unordered.
            c = compare((Date) attributeValue, (Day) comparingValue);
        }

        boolean res;
        if (operator.equals("=")) {
            if (c == Long.MIN_VALUE) {
                // Without an ordering, equality falls back to equals, and two nulls count as
                // equal.
                res = attributeValue == null ? comparingValue == null : attributeValue.equals(comparingValue);
            } else {
                res = c == 0;
            }
        } else if (operator.equals("!=")) {
            if (c == Long.MIN_VALUE) {
                res = attributeValue == null ? comparingValue != null : !attributeValue.equals(comparingValue);
            } else {
                res = c != 0;
            }
        } else if (operator.equals(">") || operator.equals("<") || operator.equals(">=") || operator.equals("<=")) {
            if (c == Long.MIN_VALUE) {
                // Ordering operators are false for unordered pairs, including any pair with a null
                // side.
                res = false;
            } else {
                if (operator.equals(">")) {
                    res = c > 0;
                } else if (operator.equals("<")) {
                    res = c < 0;
                } else if (operator.equals(">=")) {
                    res = c >= 0;
                } else if (operator.equals("<=")) {
                    res = c <= 0;
                } else {
                    res = false;
                }
            }
        } else if (operator.equals("contains")) { 
            // Case-insensitive substring match; an empty search string matches any string.
            if (attributeValue instanceof String && comparingValue instanceof String) {
            	String lowerValue = ((String)attributeValue).toLowerCase();
                String lowerSearch = ((String)comparingValue).toLowerCase();
                res = lowerValue.indexOf(lowerSearch) >= 0;
            } else {
                res = false;
            }

        } else if (operator.equals("starts with")) {
            if (attributeValue instanceof String && comparingValue instanceof String) {
            	String lowerValue = ((String)attributeValue).toLowerCase();
                String lowerSearch = ((String)comparingValue).toLowerCase();
                // indexOf returning 0 means the match begins at the first character, e.g. "Anna"
                // starts with "an".
                res = lowerValue.indexOf(lowerSearch) == 0;
            } else {
                res = false;
            }
        } else {
            // Unknown operators are only rejected when evaluated, not when the Operation is built.
            throw new UnsupportedOperationException(operator + " is not implemented yet");
        }
        return res;
    }

    @Override
    public int getParameterCount() {
        // Counts what the value takes, as getAttributes does: a constant value takes none.
        return value.getParameterCount();
    }

    @Override
    public Expression copyWithOffset(int n) {
        return new Operation(attribute, operator, value.copyWithOffset(n));
    }

    @Override
    public Operation getFirstRelationship() {
        // Only equality tests on attributes that belong to another type qualify.
        return operator.equals("=") && attribute.getBelongsTo() != null ? this : null;
    }

    public Variable getAttribute() {
        return attribute;
    }

    public UUID getRelationshipId(Object[] args) {
        // The value must resolve to a String, or the cast throws ClassCastException.
        String idString = (String) value.getValue(args);
        return UUID.from(idString);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Operation operation = (Operation) o;

        if (attribute != null ? !attribute.equals(operation.attribute) : operation.attribute != null) return false;
        if (operator != null ? !operator.equals(operation.operator) : operation.operator != null) return false;
        if (value != null ? !value.equals(operation.value) : operation.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = operator != null ? operator.hashCode() : 0;
        result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Parameters print as "?", so operations that differ only in parameter position give the
        // same text.
        return attribute.getName() + " " + operator + " " + value;
    }
}
