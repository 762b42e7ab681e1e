/*
 * Scans a query string with an index into its characters, skipping spaces after each read so the
 * index rests on a non-space character or the end. The is methods peek without moving, while the
 * read methods consume and advance. Operators and keywords are matched literally and
 * case-sensitively; in the is checks, a keyword ending in a letter must be followed by a space or
 * the end, so "order" is not taken as "or". Each "?" read gets the next number from a counter
 * starting at 0.
 */
package com.brinorio.query;

import java.util.Arrays;

public class Tokenizer {

    /**
     * Longer operators come before their prefixes so that ">=" is not consumed as ">".
     */
    private static final String[] OPERATORS =
        new String[]{ ">=", "<=", "=", "!=", ">", "<", "starts with", "contains"};

    private static final String[] BOOLEAN_LOGIC =
        new String[]{ "and", "or" };

	private int i = 0;
    private int interpolatorCount;
    private String expression;
    private char[] chars;
	
	public Tokenizer(String expression) {
        this.expression = expression;
        this.chars = expression.toCharArray();
		// Skips leading spaces so the first peek sees real input.
		advance();
	}
	
    public boolean isWord() throws UnparsableExpressionException {
        checkBuffer();
        // checkBuffer makes a peek at the end throw instead of returning false.
        return Character.isLetter(chars[i]) || chars[i] == '_';
	}

    private boolean isWordSeparator(int position) {
        // Only a space or the end counts; a ")" straight after a keyword does not.
        return position >= expression.length() || chars[position] == ' ';
    }

    public String readWord() throws UnparsableExpressionException {
        checkBuffer();
        StringBuilder wordBuilder = new StringBuilder();
        wordBuilder.append(chars[i]);
        int offset = 1;
        // The word continues over letters, digits and underscores, e.g. "age2_x" is read whole and
        // stops at a space or operator.
        while (chars.length > i + offset && (Character.isLetter(chars[i+offset]) || Character.isDigit(chars[i+offset])|| chars[i+offset] == '_')) {
            wordBuilder.append(chars[i+offset]);
            offset++;
        }
        i += offset;
        advance();
        return wordBuilder.toString();
	}

    public boolean hasMore() {
        return i < chars.length;
    }

    private void advance() {
        while (hasMore() && chars[i] == ' ') {
			i++;
		}
	}
	
    public boolean isParenthesis() throws UnparsableExpressionException {
        checkBuffer();
        return chars[i] == '(' || chars[i] == ')';
	}

    public char readParenthesis() throws UnparsableExpressionException {
        if (!isParenthesis()) {
			throw exception("Expected ( or )");
		}
        char op = chars[i];
		i++;
		advance();
		return op;
	}

    private String isToken(String... tokens) throws UnparsableExpressionException {
        checkBuffer();
        for (String token : tokens) {
            // The bounds check keeps substring in range near the end of the input.
            if (i + token.length() <= expression.length()) {
                String s = expression.substring(i, i+token.length());
                if (token.equals(s)) {
                    // E.g. "<" matches in "<5" because its last character is not a letter, but
                    // "and" does not match at the start of "andrew".
                    if (!Character.isLetter(token.charAt(token.length() - 1)) || isWordSeparator(i + token.length())) {
                        return token;
                    }
                }
            }
        }
        return null;
	}

    private String isTokenInvalidCase(String... tokens) throws UnparsableExpressionException {
        checkBuffer();
        for (String token : tokens) {
            if (i + token.length() <= expression.length()) {
                String s = expression.substring(i, i+token.length());
                // Returns the text as written, e.g. "AND", so the error message can echo it.
                if (token.equals(s.toLowerCase())) {
                    if (!Character.isLetter(token.charAt(token.length() - 1)) || isWordSeparator(i + token.length())) {
                        return s;
                    }
                }
            }
        }
        return null;
	}

    public String isMistakenToken() throws UnparsableExpressionException {
        return isTokenInvalidCase("and", "or", "starts with", "contains");
    }

    public String isToken() throws UnparsableExpressionException {
        return isToken(">=", "<=", "=", "!=", ">", "<", "starts with", "contains", "and", "or");
    }

    public boolean isAnd() throws UnparsableExpressionException {
        return isToken("and") != null;
    }

    public boolean isOr() throws UnparsableExpressionException {
        return isToken("or") != null;
    }

    public String readBooleanLogic() throws UnparsableExpressionException {
        return readToken(BOOLEAN_LOGIC);
    }
	
    public InterpolationValue readInterpolator() throws UnparsableExpressionException {
        checkBuffer();
        // "?" must be followed by a space, the end or ")", so "?x" is rejected.
        if (chars[i] != '?' || (!isWordSeparator(i + 1) && chars[i+1] != ')')) {
			throw exception("Expected ?");
		}
		i++;
		advance();	
        // Post-increment: the first "?" gets position 0 and the next gets 1.
        return new InterpolationValue(interpolatorCount++);
	}
	
    private String readToken(String... operators) throws UnparsableExpressionException {
        checkBuffer();
        for (String operator : operators) {
            if (i + operator.length() <= expression.length()) {
                String s = expression.substring(i, i+operator.length());
                // Takes the first listed token that the text begins with, without a word-boundary
                // check, so list order decides between prefixes.
                if (operator.equals(s)) {
                    i += operator.length();
                    advance();
                    return operator;
                }
            }
        }
        // The error position is the start of the unread token.
        throw exception("Expected one of " + Arrays.toString(operators));
	}

    public String readOperator() throws UnparsableExpressionException {
        return readToken(OPERATORS);
	}
	
    private void checkBuffer() throws UnparsableExpressionException {
        if (!hasMore()) {
            throw exception("Unexpected end of expression");
        }
	}

    public UnparsableExpressionException exception(String message) {
        // Returns rather than throws, so callers write "throw tokenizer.exception(...)".
        return new UnparsableExpressionException(expression, i, message);
	}
	
    public int getPosition() {
        return i;
    }

    public String getExpression() {
        return expression;
    }
	
}
