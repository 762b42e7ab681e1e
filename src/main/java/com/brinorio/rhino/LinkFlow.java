package com.brinorio.rhino;

import com.brinorio.log.Logger;
import com.brinorio.rhino.ui.Link;
import com.brinorio.rhino.ui.View;
import com.brinorio.schema.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * The common flow representation in JavaScript code for views
 * and other data between them.
 */
public class LinkFlow extends Flow {
	
	private static final Logger log = Logger.get("LinkAction");
	
	/**
	 * Create a link javascript function for a view.
	 * Each view in an application gets its own link
	 */
	public static BaseFunction linkFunction(final View view) {
		final String path = view.getPath();
		// Calling the returned function never returns normally: raise always throws a
		// NavigationException carrying the path and converted arguments.
		return new StandardFunction(path) {
			@Override
			public Object call(Context cx, Scriptable scope,
					Scriptable thisObj, Object[] args) {

				List<Object> rargs = convertLinkArguments(view, args);
				LinkFlow link = new LinkFlow(scope, path, rargs);
				return link.raise();
			}
		};
	}

	/**
	 * Maps JavaScript arguments to Java values by position, using each parameter's declared type.
	 * Throws IllegalArgumentException unless the argument count equals the view's parameter count
	 * exactly.
	 */
	public static List<Object> convertLinkArguments(View view, Object[] args) {
		List<Object> rargs = new ArrayList<Object>();
		List<String> parameters = view.getParameters();
		int index = 0;
		if (args.length != parameters.size()) {
			throw new IllegalArgumentException(view.getPath() + " takes " + parameters.size() + " parameters");
		}
		for (Object arg : args) {
			String parameterName = parameters.get(index);
			Type parameterType = view.getVariableType(parameterName);
			Object javaObj = Environment.jsToJava(parameterType, arg);
			
			rargs.add(javaObj);
			index++;
		}
		return rargs;
	}
	
	/**
	 * Create a function that raises a dismiss link for a view.
	 */
	public static BaseFunction dismissLinkFunction(final View view) {
		final String path = view.getPath();
		return new StandardFunction(path) {
			@Override
			public Object call(Context cx, Scriptable scope,
					Scriptable thisObj, Object[] args) {
				if (args.length != 0) {
					throw new IllegalArgumentException("Dismiss links take no parameters");
				}
				// A dismiss link for a named view keeps that view's path, unlike the bare
				// "dismiss" path, which clears the path in the constructor.
				LinkFlow link = new LinkFlow(scope, path, Collections.emptyList());
				link.setDismissLink(true);
				return link.raise();
			}
		};
	}
	
	/**
	 * Create a function for raising a link defined by an old style link
	 * in a view.
	 */
	public static BaseFunction legacyLinkFunction(final Application application, final Link aLink) {
		return new StandardFunction(aLink.getName()) {
			@Override
			public Object call(Context cx, Scriptable scope,
					Scriptable thisObj, Object[] args) {
				try {
					List<Object> rargs = new ArrayList<Object>();
					// type 0 is a show link, type 1 a dismiss link; only a show link of a view has
					// a view to convert its arguments for
					if (aLink.getType() == 0 && !aLink.getAbsolutePath().equals("dismiss")) {
						View view = application.getView(aLink.getAbsolutePath());
						rargs = convertLinkArguments(view, args);
					} else if (aLink.getType() == 1) {
						if (args.length != 0) {
							throw new IllegalArgumentException("Dismiss links take no parameters");
						}
					}
					// Only a show link of a view carries arguments; for any other link, rargs
					// stays empty.
					LinkFlow link = new LinkFlow(scope, aLink.getAbsolutePath(), rargs);
					link.setOnDismiss(aLink.getOnDismiss());
					// A link whose absolute path is "dismiss" is treated as a dismiss even if its
					// type says show; the constructor has already set the flag in that case.
					link.setDismissLink(aLink.getType() == 1 || aLink.getAbsolutePath().equals("dismiss"));
					return link.raise();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}
	
	/**
	 * Splits path on separator and nests objects, so "a/b" puts value at into.a.b. An existing
	 * non-object property on the way stops the walk and the value is silently dropped. A path
	 * without a separator is a plain put.
	 */
	public static void putRecursive(Scriptable into, String path, char separator, Object value) {
		int sep = path.indexOf(separator);
		if (sep >= 0) {
			String head = path.substring(0, sep);
			String tail = path.substring(sep + 1);
			Object child;
			if (!into.has(head, into)) {
				child = new NativeObject();
				into.put(head, into, child);
			} else {
				child = into.get(head, into);
				if (!(child instanceof Scriptable)) {
					return;
				}
			}
			putRecursive((Scriptable)child, tail, separator, value);
		} else {
			into.put(path, into, value);
		}
	}
	
	/**
	 * Create an object containing link functions for all views in the application
	 */
	public static BaseFunction createLinkObject(final View view) {
		final Application application = view.getApplication();
		BaseFunction link = new StandardFunction("link") {
			@Override
			public Object call(Context cx, Scriptable scope,
					Scriptable thisObj, Object[] args) {
				try {
					// The first argument is the target path; a missing or non-string first
					// argument fails here with an array or cast exception.
					String path = (String)args[0];
					log.warn("Old link style used in " + view.getPath() + ": '" + path + "'");
					if (path.startsWith("/")) {
						path = path.substring(1);
					}
					View targetView = application.getView(path);
					List<Object> rargs = new ArrayList<Object>();
					List<String> parameters = targetView.getParameters();
					// Index -1 marks the path argument, which is skipped. A NativeObject argument
					// anywhere after it supplies oncomplete and is not counted as a parameter.
					int index = -1;
					String onComplete = null;
					for (Object arg : args) {
						if (index == -1) {
							index++;
						} else if (arg instanceof NativeObject) {
							onComplete = (String)((NativeObject)arg).get("oncomplete");
						} else {
							if (index >= parameters.size()) {
								throw new IllegalArgumentException(path + " only takes " + parameters.size() + " parameters");
							}
							String parameterName = parameters.get(index);
							Type parameterType = targetView.getVariableType(parameterName);
							Object javaObj = Environment.jsToJava(parameterType, arg);
							rargs.add(javaObj);
							index++;
						}
					}
					// Guards against too few parameters; too many are rejected inside the loop.
					if (rargs.size() != parameters.size()) {
						throw new IllegalArgumentException(path + " takes " + parameters.size() + 
								" parameters, but received " + rargs.size());
					}
					LinkFlow link = new LinkFlow(scope, path, rargs);
					link.setOnDismiss(onComplete);
					return link.raise();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			@Override
			public String toString() {
				return "link";
			}
		};
		// First add all links to other views in the application
		try {
			for (View aView : application.getAllViews()) {
				// Links are attached as nested properties of the function itself, so link.a.b(...)
				// reaches view "a/b".
				putRecursive(link, aView.getPath(), '/', linkFunction(aView));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Then add all legacy style links to the set (these will override
		// any duplicate link objects that are included)
		Collection<Link> links = view.getLinks();
		for (Link aLink : links) {
			// Legacy links are placed after the view links so a name clash resolves in their
			// favour; they are set flat by name, not split on '/'.
			link.put(aLink.getName(), link, legacyLinkFunction(application, aLink));	
		}
		
		return link;
	}
	
	/**
	 * Create an object for dismiss links
	 */
	public static Scriptable createDismissObject(final View view) {
		final Application application = view.getApplication();
		BaseFunction dismiss = new StandardFunction("dismiss") {
			@Override
			public Object call(Context cx, Scriptable scope,
					Scriptable thisObj, Object[] args) {
				// Calling dismiss() itself raises a plain dismiss with no view path.
				return new LinkFlow(scope, "dismiss", Collections.<Object>emptyList()).raise();
			}
		};
		// Add a dismiss link for every view in the application
		try {
			for (View aView : application.getAllViews()) {
				putRecursive(dismiss, aView.getPath(), '/', dismissLinkFunction(aView));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return dismiss;
	}

	private List<Object> arguments;
	private String viewPath;
	private String onDismiss;
	private boolean dismissLink;

	/**
	 * A LINK can be viewed as a JS function that raises an exception containing
	 * a view path and parameter list.   
	 * @param viewPath the path to the view, such as company/summary
	 * @param arguments the arguments to be passed to the view
	 */
	public LinkFlow(Scriptable scope, String viewPath, List<Object> arguments) {
		super(scope);
		// The reserved path "dismiss" means "close the current view" rather than a view to open,
		// so the path is stored as null.
		if (viewPath.equals("dismiss")) {
			dismissLink = true;
			this.viewPath = null;
		} else {
			this.viewPath = viewPath;
		}
		this.arguments = arguments;
	}
	
	public String getViewPath() {
		return viewPath;
	}
	
	public String getOnDismiss() {
		return onDismiss;
	}
	
	public void setOnDismiss(String onDismiss) {
		this.onDismiss = onDismiss;
	}

	/**
	 * Declared to return Object only so callers can write "return link.raise()"; it always throws.
	 */
	public Object raise() throws NavigationException {
		throw new NavigationException(this);
	}
	
	public List<Object> getArguments() {
		return arguments;
	}
	
	public void setDismissLink(boolean dismiss) {
		dismissLink = dismiss;
	}
	
	public boolean isDismissLink() {
		return dismissLink;
	}
	
	
	/**
	 * Thrown when a link is raised, carrying the link to follow.
	 */
	public static class NavigationException extends RuntimeException {
		
		private LinkFlow linkFlow;
		
		public NavigationException(LinkFlow linkFlow) {
			this.linkFlow = linkFlow;
		}
		
		public LinkFlow getLinkFlow() {
			return linkFlow;
		}
	}

	@Override
	public String getClassName() {
		return "Link";
	}
	
	@Override
	public String toString() {
		return "[Link path=" + viewPath + "]";
	}
}
