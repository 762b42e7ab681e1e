package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

/**
 * Base class for a boolean expression that can be evaluated for a given entity.
 */
public abstract class Expression {

    /**
     * args holds the bound parameter values, indexed by parameter position.
     */
    abstract public boolean evaluate(Evaluable item, Object... args);

    abstract public int getParameterCount();

    abstract public Variable[] getAttributes();

    /**
     * Returns a copy whose parameter positions are shifted by n, so it can be appended after
     * another expression's parameters.
     */
    abstract public Expression copyWithOffset(int n);

    /**
     * Returns the first "=" comparison on an attribute that belongs to a relationship, or null if
     * there is none.
     */
    abstract public Operation getFirstRelationship();

}
