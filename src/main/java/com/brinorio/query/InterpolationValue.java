/*
 * Parameter slot that reads its value from a fixed index of the argument array; it always counts
 * as one parameter and prints as "?".
 */
package com.brinorio.query;

/**
* Parameter value for a query. It represents a value typed in by the user when making a query
*/
public class InterpolationValue extends Value {

    private int position;

    public InterpolationValue(int position) {
        this.position = position;
    }

    @Override
    public int getParameterCount() {
        return 1;
    }

    @Override
    public Value copyWithOffset(int n) {
        // Shifting keeps positions distinct when expressions are joined, e.g. position 0 with
        // offset 3 reads args[3].
        return new InterpolationValue(position + n);
    }

    @Override
    public Object getValue(Object... args) {
        // Throws ArrayIndexOutOfBoundsException if fewer than position + 1 arguments are supplied.
        return args[position];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InterpolationValue that = (InterpolationValue) o;

        if (position != that.position) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return position;
    }

    @Override
    public String toString() {
        return "?";
    }
}
