/*
 * Pairs an expression with the argument values its parameter positions read, so evaluation,
 * validation and equality work on the two together. join merges two bound expressions into one
 * and-expression, shifting the second's positions past the first's parameters so the concatenated
 * argument list still lines up. getValidationMessage relies on the expression's attribute list
 * being in the same order as the arguments.
 */
package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.data.Day;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An expression together with the argument values bound to its parameters.
 */
public class BoundExpression {

    private Expression expression;
    private List<Object> arguments;

    public BoundExpression(Expression expression, List<Object> arguments) {
        this.expression = expression;
        this.arguments = arguments;
	}

    public BoundExpression(Expression expression, Object... arguments) {
        this(expression, Arrays.asList(arguments));
    }

    public BoundExpression(Variable attribute, Object value) {
        // Shorthand for "attribute = ?" with the given value as argument 0.
        this(new Operation(attribute, "=", new InterpolationValue(0)), value);
    }

    public List<Object> getArguments() {
        return arguments;
    }
	
	public boolean evaluate(Evaluable item) {
        // The list is copied to an array on each call because Expression.evaluate takes its
        // arguments as varargs positions.
        Object[] variablesArray = arguments.toArray();
        return expression.evaluate(item, variablesArray);
	}

    public BoundExpression join(BoundExpression other) {
        // Example: if this expression has 2 parameters and other reads positions 0 and 1, the
        // shifted copy reads 2 and 3, which are the indices of other's arguments in the combined
        // list.
        int offset = expression.getParameterCount();
        List<Object> args = new ArrayList<Object>();
        args.addAll(arguments);
        args.addAll(other.arguments);
        Expression joined = new AndExpression(expression, other.expression.copyWithOffset(offset));
        return new BoundExpression(joined, args);
    }

    @Override
	public String toString() {
        return expression.toString();
	}
	
    private boolean isValidType(Variable attribute, Object value) {
        // Relationship attributes are given as id strings, not as values of the attribute's type.
        return attribute.isRelationship() ? value instanceof String : attribute.getType().isCorrectType(value);
    }
	
    /**
     * Check that the query is valid
     * 
     * @return Return any validation error message, otherwise null if it is valid.
     */
    public String getValidationMessage() {
        Variable[] vars = expression.getAttributes();
        // Attributes and arguments are matched by index; a count mismatch is reported before any
        // type check, and null arguments or Day values pass the type check.
        if (vars.length == arguments.size()) {
            for (int i = 0; i < vars.length; i++) {
                Variable var = vars[i];
                Object arg = arguments.get(i);
                if (arg != null && !isValidType(var, arg) && !(arg instanceof Day)) {
                    return "'" + arg + "' is not a valid value for attribute '" + var.getName() + "'";
                }
            }
        } else {
            return vars.length + " arguments expected";
        }
        return null;
    }

    public Operation getForeignRelationship() {
        // Delegates to the expression tree: the first "=" operation on an attribute that belongs
        // to another type, or null.
        return expression.getFirstRelationship();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BoundExpression that = (BoundExpression) o;

        // Expressions are compared by their printed form, which ignores parameter positions, and
        // hashCode hashes the same form.
        if (!expression.toString().equals(that.expression.toString())) return false;
        if (!arguments.equals(that.arguments)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the printed form so that hashCode stays consistent with equals.
        int result = expression != null ? expression.toString().hashCode() : 0;
        result = 31 * result + (arguments != null ? arguments.hashCode() : 0);
        return result;
    }
}
