/*
 * Describes navigation from a view to another view path, with argument expressions, an onDismiss
 * script and a type code. createAction evaluates each argument expression in order against a
 * context and builds a LinkFlow for the resolved path. A path starting with a dot is relative and
 * is resolved by absolutePath against the owning view's path. The literal path dismiss is passed
 * through unchanged.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.rhino.LinkFlow;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;

public class Link {

	private View view;
	private String name;
	private String path;
	private int type = 0;
    private List<String> argumentBindings = new ArrayList<String>();
    private String onDismiss;

	public Link(View view, String name, String path) {
		this.view = view;
		this.name = name;
		this.path = path;
	}

	public void setOnDismiss(String onDismiss) {
		this.onDismiss = onDismiss;
	}
	
    public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getOnDismiss() {
		return onDismiss;
	}

	public String getName() {
        return name;
    }

    public LinkFlow createAction(Scriptable scope, Evaluable context) {
        List<Object> args = new ArrayList<Object>();
        for (String argExpr: getArgumentBindings()) {
            args.add(context.evaluate(argExpr));
        }
        LinkFlow action = new LinkFlow(scope, getAbsolutePath(), args);
        action.setOnDismiss(getOnDismiss());
        // Type 1 marks the flow as a dismiss link; other values leave it unmarked.
        if (type == 1) {
        	action.setDismissLink(true);
        }
        return action;
    }

    public void addArgumentBinding(String expr) throws CodeError {
        argumentBindings.add(expr);
    }
    
    public List<String> getArgumentBindings() {
        return argumentBindings;
    }

    /**
     * Each leading ../ drops one trailing segment from the base directory, and once that directory
     * is empty another ../ throws RuntimeException. For example, base /a/b/view with ../c/x gives
     * the directory /a/b/, which one ../ cuts to /a/, so the result is /a/c/x; ./x gives /a/b/x. A
     * ./ prefix is stripped only after the ../ loop, so ./../x keeps its ../.
     */
    public static String absolutePath(String base, String relativePath) {
        if (!isAbsolute(relativePath)) {
            // base is a full path to the current view, so look for the last /
            int lastSegment = base.lastIndexOf('/');
            // base without the last segment
            String b = base.substring(0, lastSegment + 1);
            String p = relativePath;
            // Now look for ../ prefix in path
            while (p.startsWith("../")) {
                if (b.length() == 0) {
                    throw new RuntimeException("Invalid path: " + relativePath);
                }
                // Remove ../ from p
                p = p.substring(3);
                // Remove last segment from b
                int lastSeg = b.lastIndexOf('/', b.length() - 2);
                b = b.substring(0, lastSeg + 1);
            }
            while (p.startsWith("./")) {
                p = p.substring(2);
            }
            relativePath = b + p;
        }
        return relativePath;
    }

    /**
     * Any path not starting with a dot counts as absolute, so ./x, ../x and .x are all relative.
     */
    public static boolean isAbsolute(String path) {
      return !path.startsWith(".");
    }

    public String getAbsolutePath() {
    	return path.equals("dismiss") ? path : absolutePath(view.getPath(), path);
    }
	
}
