/*
 * Recursive-descent parser that turns a query string into an Expression tree, resolving each
 * attribute name against a schema type. "and" binds tighter than "or", and parentheses restart at
 * the or level, so "a = ? or b = ? and c = ?" yields (a = ? or (b = ? and c = ?)). One Tokenizer
 * holds the read position and parameter numbering for all steps, so parameters are numbered left
 * to right as they appear. An instance consumes its tokenizer and can parse only once.
 */
package com.brinorio.query;

import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a query expression. Example query: name = ? and (age > ? or status = ?)
 */
public class Parser {

    /**
     * Parse the given expression
     */
    public static Expression parse(Type scope, String expression) throws UnparsableExpressionException {
        // Each call builds a fresh parser and tokenizer, so parameter numbering starts at 0.
        return new Parser(scope, expression).parse();
    }

    private Type scope;
    private Tokenizer tokenizer;

    public Parser(Type scope, String expression) {
        this(scope, new Tokenizer(expression));
    }

	public Parser(Type scope, Tokenizer tokenizer) {
        this.scope = scope;
        this.tokenizer = tokenizer;
    }
	
    public Expression parse() throws UnparsableExpressionException {
        Expression e = parseCheckedOrExpression();
        // Catches input that the checked or-level left unread, such as a stray ")" at top level.
        if (tokenizer.hasMore()) {
            throw tokenizer.exception("Invalid expression");
        }
        return e;
    }

    private Expression parseOrExpression() throws UnparsableExpressionException {
        Expression expression = parseAndExpression();
        // A lone and-level result is returned unwrapped; an OrExpression is built only when an
        // "or" follows, and all alternatives go into one flat list.
        if (tokenizer.hasMore() && tokenizer.isOr()) {
            List<Expression> expressions = new ArrayList<Expression>();
            expressions.add(expression);
            while (tokenizer.hasMore() && tokenizer.isOr()) {
                tokenizer.readBooleanLogic();
                expressions.add(parseAndExpression());
            }
            expression = new OrExpression(expressions.toArray(new Expression[expressions.size()]));
        }
        return expression;
    }

    private Expression parseCheckedOrExpression() throws UnparsableExpressionException {
        Expression expression = parseOrExpression();
        // After an or-level only a parenthesis or the end may follow; each branch gives a specific
        // message, e.g. "a = ? AND b = ?" matches no exact token, so "AND" is reported with the
        // suggestion "and".
        if (tokenizer.hasMore() && !tokenizer.isParenthesis()) {
            if (tokenizer.isToken() != null) {
                String token = tokenizer.isToken();
                throw tokenizer.exception("'" + token + "' is not a valid operator at this point. Expected 'and' or 'or'.");
            } else if (tokenizer.isMistakenToken() != null) {
                String invalidToken = tokenizer.isMistakenToken();
                throw tokenizer.exception("'" + invalidToken + "' is not a valid operator. Perhaps you meant '" + invalidToken.toLowerCase() + "'?");
            } else if (tokenizer.isWord()) {
                // The position is taken before reading so the caret points at the start of the
                // word.
                int position = tokenizer.getPosition();
                String word = tokenizer.readWord();
                throw new UnparsableExpressionException(tokenizer.getExpression(), position, "'" + word + "' is not a valid operator. Expected 'and' or 'or'.");
            }
        }
        return expression;
    }

    private Expression parseAndExpression() throws UnparsableExpressionException {
        Expression expression = parseTerm();
        if (tokenizer.hasMore() && tokenizer.isAnd()) {
            List<Expression> expressions = new ArrayList<Expression>();
            expressions.add(expression);
            while (tokenizer.hasMore() && tokenizer.isAnd()) {
                tokenizer.readBooleanLogic();
                expressions.add(parseTerm());
            }
            expression = new AndExpression(expressions.toArray(new Expression[expressions.size()]));
        }
        return expression;
    }

    private Expression parseTerm() throws UnparsableExpressionException {
        Expression expression;
        // A term is either "attribute operator ?" or a parenthesised group.
        if (tokenizer.isWord()) {
            int p = tokenizer.getPosition();
            String attribute = tokenizer.readWord();
            String operator = tokenizer.readOperator();
            // Only "?" is accepted as a value, so every Operation built here takes one parameter.
            Value value = tokenizer.readInterpolator();
            // The lookup comes after the operator and "?" are read, so a syntax error there is
            // reported before an unknown attribute.
            Variable var = scope.getAttribute(attribute);
            if (var == null) {
                throw new UnparsableExpressionException(tokenizer.getExpression(), p, "'" + attribute + "' is not a valid attribute");
            }
            expression = new Operation(var, operator, value);
        } else if (tokenizer.isParenthesis()) {
            if (tokenizer.readParenthesis() == '(') {
                // Nested groups go through the checked or-level so that errors inside brackets get
                // the same specific messages.
                expression = parseCheckedOrExpression();
                if (tokenizer.readParenthesis() != ')') {
                    throw tokenizer.exception("Expected )");
                }
            } else {
                throw tokenizer.exception("Expected (");
            }
        } else {
            throw tokenizer.exception("Expected attribute name or (");
        }
        return expression;
    }
}
