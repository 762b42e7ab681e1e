/*
 * Schema type for queries over one ObjectType, created through from and compared by element type,
 * which compares by name.
 */
package com.brinorio.schema;

import com.brinorio.ScriptError;
import com.brinorio.data.Query;

public class QueryType extends Type<Query> {

    private ObjectType elementType;

    private QueryType(ObjectType elementType) {
        super(Query.class);
        this.elementType = elementType;
    }

    public ObjectType getElementType() {
        return elementType;
    }

    public static QueryType from(ObjectType type) {
        // A new instance each call; equals still treats two instances over the same element type
        // as equal.
        return new QueryType(type);
    }

    @Override
    public Query checkType(Object value) throws ScriptError {
        // Null passes as an empty query.
        if (value == null) {
            return null;
        }

        Query query = super.checkType(value);

        String type = query.getType().getName();

        // The query's type name must equal the element type's name, otherwise a ScriptError is
        // thrown.
        if (type.equals(elementType.getName())) {
            return query;
        } else {
            throw new ScriptError("Invalid item type");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QueryType queryType = (QueryType) o;

        if (elementType != null ? !elementType.equals(queryType.elementType) : queryType.elementType != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return elementType != null ? elementType.hashCode() : 0;
    }

    @Override
    public String toString() {
        // An element type named Task prints as "Task[]".
        return elementType.toString() + "[]";
    }

}
