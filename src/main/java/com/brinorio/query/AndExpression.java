/*
 * Combines sub-expressions with logical and, evaluating each against the same entity and the same
 * shared argument array. Parameter counts and attribute lists are the operands' results joined in
 * operand order. That order lets the attribute at index k line up with argument k when the
 * operands' parameters are numbered one after another. copyWithOffset rebuilds the whole tree with
 * every parameter position shifted, so a joined expression can read its arguments after another's.
 */
package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Expression that is true when all of its operands are true.
 */
public class AndExpression extends Expression {
	
	private Expression[] operands;

    public AndExpression(Expression... operands) {
        this.operands = operands;
    }

    @Override
    public boolean evaluate(Evaluable item, Object... args) {
        // Stops at the first false operand, so later operands are not evaluated; with no operands
        // the result is true.
        for (Expression operand : operands) {
            if (!operand.evaluate(item, args)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getParameterCount() {
        int count = 0;
        // Sums the operands' own counts rather than counting operands, e.g. (a = ? and (b = ? or c
        // = ?)) gives 1 + 2 = 3.
        for (Expression operand : operands) {
            count += operand.getParameterCount();
        }

        return count;
    }

    @Override
    public Variable[] getAttributes() {
        List<Variable> result = new ArrayList<Variable>();
        for (Expression operand : operands) {
            result.addAll(Arrays.asList(operand.getAttributes()));
        }
        return result.toArray(new Variable[result.size()]);
    }

    @Override
    public Expression copyWithOffset(int n) {
        List<Expression> newOperands = new ArrayList<Expression>();
        for (Expression operand : operands) {
            newOperands.add(operand.copyWithOffset(n));
        }
        return new AndExpression(newOperands.toArray(new Expression[newOperands.size()]));
    }

    @Override
    public Operation getFirstRelationship() {
        // Searches operands in order, descending into nested expressions, and returns the first
        // match or null if there is none.
        for (Expression operand : operands) {
            Operation relationship = operand.getFirstRelationship();
            if (relationship != null) {
                return relationship;
            }
        }
        return null;
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AndExpression that = (AndExpression) o;

		// Operand order matters, so (a and b) is not equal to (b and a).
		if (!Arrays.equals(operands, that.operands)) return false;

		return true;
	}
	
	@Override
	public int hashCode() {
		return operands != null ? Arrays.hashCode(operands) : 0;
	}

	@Override
	public String toString() {
        String s = "(";
        for (int i = 0; i < operands.length; i++) {
            Expression operand = operands[i];
            s += operand;
            if (i != operands.length - 1) {
                s+= " and ";
            }
        }
        return s + ")";
	}

}
