/*
 * Turns text like "name(a, b)" into a FunctionCall, evaluating each argument name against the
 * given Evaluable.
 */
package com.brinorio.rhino;

import com.brinorio.Evaluable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a string into a {@link FunctionCall} object.
 * Arguments may be variables in the calling context when evaluating. 
 *
 */
public class FunctionExpression {
	
	/**
	 * Because find() is used, the name is the run of non-space characters directly before the
	 * first parenthesis.
	 */
	private static final Pattern expressionPattern = Pattern.compile("(\\S+)\\((.*)\\)");

	private String expression;

	public FunctionExpression(String expression) {
		this.expression = expression;
	}

	public FunctionCall getFunctionCall(Evaluable scope, Object defaultArg, Object selectionArg) {
		FunctionCall call;
		Matcher match = expressionPattern.matcher(expression);
		boolean found = match.find();
		if (!found) {
			// With no parentheses, the whole text is the function name, and defaultArg is its only
			// argument when non-null.
			call = (defaultArg != null) ? new FunctionCall(expression, defaultArg) : new FunctionCall(expression);
		} else {
			String name = match.group(1);
			String[] argNames = match.group(2).split(",");
			// Splitting the empty text of "f()" yields one blank entry, so this turns it into zero
			// arguments.
			if (argNames.length == 1 && argNames[0].trim().length() == 0) {
				argNames = new String[0];
			}
			Object[] arguments = new Object[argNames.length];
			for (int i = 0; i < arguments.length; i++) {
				String argName = argNames[i].trim();
				// The selection is passed in as is, not evaluated.
				if (argName.equals("$selection")) {
					arguments[i] = selectionArg;
				} else {
					arguments[i] = scope.evaluate(argName);
				}
			}
			call = new FunctionCall(name, arguments);
		}
		return call;
	}

}
