/*
 * Callback that receives an expression's new value together with its previous one.
 */
package com.brinorio;

public interface ExpressionWatcher {
    void expressionChanged(Object newValue, Object oldValue);
}
