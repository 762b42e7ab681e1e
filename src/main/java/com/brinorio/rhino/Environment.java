package com.brinorio.rhino;

import com.brinorio.TimeFormat;
import com.brinorio.UUID;
import com.brinorio.data.Day;
import com.brinorio.data.Item;
import com.brinorio.data.Location;
import com.brinorio.data.ObjectStore;
import com.brinorio.data.ObjectStoreSet;
import com.brinorio.data.Query;
import com.brinorio.log.Logger;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Expression;
import com.brinorio.query.Parser;
import com.brinorio.query.UnparsableExpressionException;
import com.brinorio.rhino.ui.View;
import com.brinorio.schema.DateTimeType;
import com.brinorio.schema.DateType;
import com.brinorio.schema.MultipleChoiceIntegerType;
import com.brinorio.schema.MultipleChoiceStringType;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.SingleChoiceIntegerType;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * This class provides scope and utility functions for the Rhino Javascript environment.
 */
public class Environment {

	private static final Logger jsLog = Logger.get("js");

	/**
	 * Global names deleted from every default scope, so scripts cannot reach Java packages, Java
	 * adapters, continuations or the E4X XML objects through them.
	 */
	private static final String[] BLACKLIST = { 
			"Packages", "java", "javax", "org", "com", "edu", "net", "getClass",
			"JavaAdapter", "JavaImporter", "Continuation", "XML", "XMLList", "Namespace", "QName"
	};

	private static final ClassShutter CLASS_SHUTTER = new ClassShutter() {
		@Override
		public boolean visibleToScripts(String className) {
			// Only class names starting with "adapter" are visible to scripts; every other Java
			// class is hidden.
			return className.startsWith("adapter");
		}
	};

	/**
	 * The shutter for tests additionally exposes the Jasmine runner and classes whose names start
	 * with "com.brinorio.rhino.Js".
	 */
	private static final ClassShutter TEST_CLASS_SHUTTER = new ClassShutter() {
		@Override
		public boolean visibleToScripts(String className) {
			return CLASS_SHUTTER.visibleToScripts(className)
					|| className.startsWith("com.brinorio.rhino.jasmine.JasmineTestRunner")
					|| className.startsWith("com.brinorio.rhino.Js");
		}
	};

	/**
	 * Shared toString function that returns the Java toString of the receiver, so each adapter can
	 * give scripts its own fixed label.
	 */
	public static final Function TOSTRING = new StandardFunction("toString") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj,
				Object[] args) {
			return thisObj.toString();
		}
	};

	/**
	 * Creates a default scope with the global functions and the blacklist applied. 
	 * 
	 * @param cx
	 * @return
	 */
	public static Scriptable createDefaultScope(Context cx) {
		Scriptable scope = cx.initStandardObjects();

		// The blacklist must be applied after initStandardObjects, which is what defines those
		// names in the first place.
		for (String name : BLACKLIST) {
			scope.delete(name);
		}
		
		addDefaultScopes(scope);
		return scope;
	}

	/**
	 * Joins the arguments with single spaces, as in ("a", 1) giving "a 1". Values that cannot be
	 * converted fall back to Java string concatenation.
	 */
	private static String argsToString(Object[] args) {
		String result = "";
		for (Object arg : args) {
			String text;
			try {
				text = ScriptRuntime.toString(arg);
			} catch (Exception e) {
				text = "" + arg;
			}
			
			result += text + " ";
		}
		
		// Drops the trailing space; an empty argument list gives "".
		if (result.length() > 0) {
			result = result.substring(0, result.length() - 1);
		}
		
		return result;
	}	
	
	/**
	 * Adds default scopes, which are not dependent on any resources.
	 * 
	 * @param scope
	 */
	public static void addDefaultScopes(Scriptable scope) {
		Scriptable print = new StandardFunction("print") {
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj,
					Object[] args) {
				jsLog.info(argsToString(args));
				return null;
			}
		};
		
		BaseFunction log = new StandardFunction("console.log") {
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj,
					Object[] args) {
				String result = argsToString(args);
				
				DevLog devLog = DevLog.getInstance();
				// The constructed error supplies the current source name and line number
				EcmaError error = ScriptRuntime.constructError("test","test");
				devLog.info(result + " @" + error.sourceName() + ":" + error.lineNumber());
				return null;
			}
		};
		
		BaseFunction dismiss = new StandardFunction("dismiss") {
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj,
					Object[] args) {
				return "dismiss";
			}
		};

		BaseFunction inspect = new StandardFunction("inspect") {
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj,
					Object[] args) {
				return args.length > 0 ? inspect(cx, scope, args[0]) : "";
			}
		};

		BaseFunction help = new StandardFunction("help") {
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj,
					Object[] args) {
				String text;
				if (args.length > 0) {
					text = help(cx, scope, args[0]);
				}  else {
					text = help(cx, scope, scope);
				}
				// Output goes through the scope's current "print", so any replacement of print in
				// the scope also receives help text.
				Function print = (Function)scope.get("print", scope);
				print.call(cx, scope, null, new Object[] { text });
				return null;
			}
		};
		
		// The console object only carries "log"; it is never called itself.
		Scriptable console = new BaseFunction();
		console.put("log", console, log);
		
		ScriptableObject.putProperty(scope, "print", print);
		ScriptableObject.putProperty(scope, "console", console);
		ScriptableObject.putProperty(scope, "inspect", inspect);
		ScriptableObject.putProperty(scope, "help", help);
		
		ScriptableObject.putProperty(scope, "Day", new DayAdapter.DayPrototype(scope));
	}
	
	/**
	 * Adds application scopes to the JS execution environment.
	 * 
	 * @param scope
	 * @param application
	 */
	public static void addApplicationScopes(Scriptable scope, Application application) {
		ScriptableObject.putProperty(scope, "http", new HttpApi(scope));
		ScriptableObject.putProperty(scope, "external", new ExternalUriAdapter(scope));
		ScriptableObject.putProperty(scope, "journey", new JourneyApiAdapter(scope, application));
	}

	/**
	 * Adds view scopes to the JS execution environment.
	 * 
	 * @param scope
	 * @param view
	 */
	public static void addViewScopes(Scriptable scope, View view) {
		ScriptableObject.putProperty(scope, "link", LinkFlow.createLinkObject(view));
		ScriptableObject.putProperty(scope, "dismiss", LinkFlow.createDismissObject(view));
	}	
	
	/**
	 * Adds store scopes to the JS execution environment.
	 * Main store scopes are given the names 'Store' and 'DB', 
	 * local stores are given the names 'TempStore' and 'TempDB'.
	 * 
	 * @param scope
	 * @param stores
	 */
	public static void addStoreScopes(Scriptable scope, ObjectStoreSet stores) {
		// The main store is reachable under both "Store" and "DB", and the local store under both
		// "TempStore" and "TempDB". Each name gets its own adapter.
		addStoreScopes(scope, "Store", stores.getMain());
		addStoreScopes(scope, "DB", stores.getMain());		
		addStoreScopes(scope, "TempStore", stores.getLocal());		
		addStoreScopes(scope, "TempDB", stores.getLocal());		
	}
	
	/**
	 * Add a single store scope to the JS execution environment.
	 * 
	 * @param scope
	 * @param name
	 * @param store
	 */
	public static void addStoreScopes(Scriptable scope, String name, ObjectStore store) {
		scope.put(name, scope, new ObjectStoreAdapter(scope, store));
	}
	
	/**
	 * Setup runs only once per context, when the language version is not yet 1.8. A context
	 * already at 1.8 keeps its existing class shutter and optimization level.
	 */
	public static void setupContext(Context context) {
		if (context.getLanguageVersion() != Context.VERSION_1_8) {
			// Level -1 makes Rhino interpret scripts instead of compiling them to classes.
			context.setOptimizationLevel(-1);
			context.setLanguageVersion(Context.VERSION_1_8);
			
			context.setClassShutter(CLASS_SHUTTER);
		}
	}

	/**
	 * Returns an expression for a set of javascript arguments to a query. Arguments
	 * may have the form of a string, with the remaining arguments defining the
	 * replacements, or the form of a single dictionary with key/value pairs to match
	 * for an object. 
	 * 
	 * @param args args
	 * @return expression expression
	 * @throws UnparsableExpressionException 
	 * @throws IllegalArgumentException 
	 */
	public static BoundExpression expressionFromArgs(ObjectType type, Object... args)
			throws IllegalArgumentException, UnparsableExpressionException  {
		BoundExpression expression = null;
		
		// With an object argument, each string key must be an attribute of the type. Values are
		// combined with join in the order getIds returns them, and an empty object gives null.
		if (args.length > 0 && args[0] instanceof Scriptable) {
			Scriptable criteria = (Scriptable)args[0];
			
			for (Object id : criteria.getIds()) {
				if (id instanceof String) {
					String key = (String) id;
					
					Variable var = type.getAttribute(key);
					Object jsArg = criteria.get(key, criteria);
					
					if (var == null) {
						throw new IllegalArgumentException("'" + key + "' is not defined on '" + type.getName() + "'");
					}
					
					Object value = queryJsToJava(var.getType(), jsArg);
					
					// Related items are matched by the string form of their id. A relationship-id
					// attribute must be given as a JS string.
					if (var.isRelationship() && value != null) {
						value = ((Item)value).getId().toString();
					} else if (var.isRelationshipId() && value != null && !(jsArg instanceof String)) {
						throw new IllegalArgumentException("'" + key + "' must be a string");
					}
					
					if (expression == null) {
						expression = new BoundExpression(var, value);
					} else {
						expression = expression.join(new BoundExpression(var, value));
					}
				}
			}
		} else if (args.length > 0 && args[0] instanceof String) {
		    
			// With a string argument, the remaining arguments fill the query placeholders in
			// order, one for each attribute the parser reports.
			Object[] jsArguments = new Object[args.length - 1];
			System.arraycopy(args, 1, jsArguments, 0, jsArguments.length);

			Expression baseExpression = Parser.parse(type, (String)args[0]);
			Variable[] vars = baseExpression.getAttributes();
			
			if (vars.length != jsArguments.length) {
				throw new IllegalArgumentException("The query requires " + vars.length
						+ " arguments, received " + jsArguments.length);
			}
			
			Object[] javaArguments = new Object[jsArguments.length];
			for (int i = 0; i < jsArguments.length; i++) {
				Object jsArgument = jsArguments[i];
				Variable variable = vars[i];
				
				Object javaArgument = queryJsToJava(variable.getType(), jsArgument);
				
				if (variable.isRelationship() && javaArgument != null) {
					javaArgument = ((Item)javaArgument).getId().toString();
				} else if (variable.isRelationshipId() && jsArgument != null && !(jsArgument instanceof String)) {
					throw new IllegalArgumentException("'" + variable.getName() + "' must be a string");
				}
				
				javaArguments[i] = javaArgument;
			}
			
			// The validation exception is wrapped twice, because the catch below also wraps it.
			try {				
				expression = new BoundExpression(baseExpression, javaArguments);
				String error = expression.getValidationMessage();
				if (error != null) {
					throw new WrappedException(new IllegalArgumentException(error));
				}
			} catch (Exception e) {
				throw new WrappedException(e);
			}
		}
		
		// Null when there are no arguments or when the first argument is neither an object nor a
		// string.
		return expression;
	}

	/**
	 * Wraps a query for a given execution scope.
	 * 
	 * @param scope scope
	 * @param query query
	 * @return query adapter
	 * @throws WrappedException if the query cannot be adapted
	 */
	public static Scriptable wrapQuery(Scriptable scope, Query query)
			throws WrappedException {
		return new QueryAdapter(scope, query);
	}

	/**
	 * Constructs a Java value from a JavaScript value using the type system. 
	 * For query arguments, Day objects are converted to java Day objects.
	 * All other conversion is handled by jsToJava.
	 * 
	 * @param type
	 * @param value
	 * @return
	 * @throws WrappedException
	 */
	public static Object queryJsToJava(Type type, Object value)
			throws WrappedException {

		if ((value instanceof Undefined) || value == null) {
			return null;
		}

		// Only DayAdapter values for DateTime attributes are special-cased. They become Day
		// objects, not Dates, when used as query arguments.
		if (type instanceof DateTimeType && value instanceof DayAdapter) {
			return ((DayAdapter)value).getDay();
		} else {
			return jsToJava(type, value);
		}
	}
	
	/**
	 * Constructs a Java value from a JavaScript value using the type system.
	 * 
	 * @param type
	 * @param value
	 * @return
	 * @throws WrappedException
	 */
	public static Object jsToJava(Type type, Object value)
			throws WrappedException {

		// Undefined and null both become Java null for every type.
		if ((value instanceof Undefined) || value == null) {
			return null;
		}

		try {
			Class<?> klass = type.getValueClass();

			
			// The check must come before the Integer.class branch. It rejects fractional numbers,
			// so 2.0 passes and 2.5 fails, and it also rejects indexes that are not options of the
			// type.
			if (type instanceof SingleChoiceIntegerType) {
				if (!(value instanceof Number)) 
					throw new IllegalArgumentException("Integer option expected, got " + value);
				
				Number optionNumber = (Number) value;
				if (optionNumber.doubleValue() != optionNumber.intValue())
					throw new IllegalArgumentException("Integer option expected, got " + value);
				
				int optionIndex = optionNumber.intValue();

				SingleChoiceIntegerType enumType = (SingleChoiceIntegerType)type;
				if (!enumType.hasOption(optionIndex))
					throw new IllegalArgumentException("Invalid option value");
				
				return optionIndex;
			} else if (klass.equals(Integer.class)) {
				return ((Number) value).intValue();
			} else if (klass.equals(Boolean.class)) {
				return (Boolean) value;
			} else if (klass.equals(String.class)) {
				return ScriptRuntime.toString(value);
			} else if (klass.equals(Float.class)) {
				return ((Number) value).floatValue();
			} else if (klass.equals(Double.class)) {
				return ((Number) value).doubleValue();
			} else if (klass.equals(UUID.class)) {
				String idString = (String) value;
				// An empty string converts to a null id, not to a parse error.
				return (idString.length() == 0) ? null : UUID.from(idString);
			} else if (klass.equals(Date.class)) {
				// Numbers are read as seconds since the epoch, not milliseconds, so 1.5 becomes
				// 1500 ms.
				return value instanceof Number ? new Date((long) (((Number) value).doubleValue() * 1000)) : dateFromJs(value);
			} else if (klass.equals(Day.class)) {
				return dayFromJs(value);
			} else if (klass.equals(Location.class)) {
				if (!(value instanceof LocationAdapter)) {
					throw new RuntimeException("Location expected");
				}
				return ((LocationAdapter) value).getLocation();
			} else if (type instanceof MultipleChoiceIntegerType) {
				@SuppressWarnings("rawtypes")
				List list = (List) value;
				// TreeSet sorts the chosen options and removes duplicates, so [3, 1, 3] gives {1,
				// 3}.
				Set<Integer> options = new TreeSet<Integer>();
				
				for (Object element : list) {
					if (!(element instanceof Number))
						throw new IllegalArgumentException("Only numbers are allowed");

					options.add(((Number)element).intValue());
				}
				
				return options;
			} else if (type instanceof MultipleChoiceStringType) {
			    @SuppressWarnings("rawtypes")
				List list = (List) value;
				Set<String> options = new TreeSet<String>();
				
				for (Object element : list) {
					if (!(element instanceof String))
						throw new IllegalArgumentException("Only strings are allowed");

					options.add((String)element);
				}
				
				return options;
			} else if (type instanceof ObjectType) {
				ItemAdapter item = (ItemAdapter)value;
				if (!item.getItem().getType().equals(type)) 
					throw new IllegalArgumentException("Object of type '" + type + "' expected, not '" + item.getItem().getTypeName() + "'");
				
				return item.getItem();
			} else if (type instanceof QueryType) {
				return ((QueryAdapter)value).getQuery();
			} else {
				throw new IllegalArgumentException("Unsupported type");
			}
		} catch (Exception e) {
			throw new WrappedException(e);
		}
	}	
	
	/**
	 * Construct a JavaScript object using a prototype.
	 * @param prototype
	 * @param args
	 * @return
	 */
	public static Scriptable newObject(Scriptable scope, String prototype, Object... args) {
		// Each call enters and exits the Context itself, so the calls nest within any context
		// already active on the thread.
		Context cx = Context.enter();
		try {
			return cx.newObject(scope, prototype, args);
		} finally {
			Context.exit();	
		}
	}

	/**
	 * Construct a JavaScript Time from a Java Date object.
	 * @param date date
	 * @return
	 */
	public static Object dateToJs(Scriptable scope, Date date) {
		Context cx = Context.enter();
		try {
			return cx.newObject(scope, "Date", new Object[] { date.getTime() });
		} finally {
			Context.exit();	
		}
	}
	
	/**
	 * Construct a JavaScript object from a Java Day object.
	 * @param scope scope
	 * @param day day
	 * @return
	 */
	public static Object dayToJs(Scriptable scope, Day day) {
		Context cx = Context.enter();
		try {
			return cx.newObject(scope, "Day", new Object[] { day.getDate().getTime() });
		} finally {
			Context.exit();	
		}
	}	

	/** 
	 * Constructs a java Date object from a JavaScript object. The
	 * JavaScript object may be a Time or a Day.
	 * @param object object
	 * @return r
	 */
	public static Date dateFromJs(Object object) {
		if (object instanceof DayAdapter) {
			return ((DayAdapter)object).getDay().startOfDay();
		} else {
			// Any value that is not a DayAdapter is handed to Rhino's own conversion to
			// java.util.Date.
			return (Date) Context.jsToJava(object, Date.class);
		}		
	}
	
	/** 
	 * Constructs a java Day object from a JavaScript object. The
	 * JavaScript object may be a Time or a Day.
	 * @param object object
	 * @return r
	 */
	public static Day dayFromJs(Object object) {
		if (object instanceof DayAdapter) {
			return ((DayAdapter)object).getDay();
		} else {
			// The date is read in the local calendar, then turned into a GMT day to build the Day.
			return new Day(TimeFormat.getGMTDay(TimeFormat.getLocalCalendar(dateFromJs(object))));
		}		
	}
		
	/**
	 * Converts a Java object to a JavaScript object using the object type.
	 * The adapter object is constructed in the JavaScript execution scope.
	 * @param scope
	 * @param type
	 * @param value
	 * @return
	 */
	public static Object javaToJs(Scriptable scope, Type type, Object value) {
		Class<?> klass = type.getValueClass();
		// Numbers, strings and booleans pass through unchanged. Unsupported types become undefined
		// instead of throwing.
		if (value == null) {
			value = null;
		} else if (klass.equals(Integer.class) ||
				klass.equals(String.class) ||
				klass.equals(Float.class) ||
				klass.equals(Double.class) ||
				klass.equals(Boolean.class)) {
		} else if (klass.equals(UUID.class)) {
			UUID id = (UUID)value;
			value = id.toString();
		} else if (klass.equals(Date.class)) {
			value = dateToJs(scope, (Date)value);
		} else if (type instanceof DateType) {
			if (((DateType)type).isDay()) {
				value = dayToJs(scope, (Day)value);
			} else {
				// Day values of a DateType that is not day-based are exposed as JS Dates.
				value = dateToJs(scope, ((Day)value).getDate());
			}
		} else if (klass.equals(Location.class)) {
			value = new LocationAdapter(scope, (Location)value);
		} else if (klass.equals(Set.class)) {
			Set set = (Set)value;
			value = new JavascriptArray(scope, set.toArray());
		} else if (type instanceof ObjectType) {
			value = new ItemAdapter(scope, (Item)value);
		} else if (type instanceof QueryType) {
			value = wrapQuery(scope, (Query)value);
		} else {
			value = Context.getUndefinedValue();
		}
		return value;
	}	
	
	/**
	 * Returns a list of all properties on an object and all its prototypes.
	 * 
	 * @param object object
	 * @return set of property names
	 */
	public static Collection<String> getAllPropertyNames(Scriptable object) {
		return getAllPropertyNames(object, "");
	}
	
	/**
	 * Returns a list of all properties on an object and all its prototypes.
	 * 
	 * @param object object
	 * @param prefix prefix
	 * @return set of property names
	 */
	public static Collection<String> getAllPropertyNames(Scriptable object, String prefix) {
		// Names found on the object or any of its prototypes are merged, sorted and deduplicated.
		// getAllIds also includes properties that are not enumerable.
		SortedSet<String> result = new TreeSet<String>();
		
		while (object != null) {
			Object[] ids;
			if (object instanceof ScriptableObject) {
				ids = ((ScriptableObject)object).getAllIds();
			} else {
				ids = object.getIds();
			}
			
			for (Object id : ids) {
				if (id instanceof String) {
                    String key = (String)id;
					if (key.startsWith(prefix)) {
						result.add(key);
					}
				}
			}
			object = object.getPrototype();
		}
		
		return result;
	}
	
	/**
	 * Returns a property on an object, searching the prototype chain.
	 * 
	 * @param object object
	 * @param key key
	 * @return value or null
	 */
	public static Object getProperty(Scriptable object, String key) {
		// Stops at the first object that has the key, so own properties hide those of prototypes.
		// Returns null when no object has it.
		while (object != null) {
			if (object.has(key, object)) {
				return object.get(key, object);
			}
			
			object = object.getPrototype();
		}		
		
 		return null;
	}
	
	/**
	 * Returns a map with all properties on an object.
	 * @param object object
	 * @return property map
	 */
	public static Map<String, Object> getAllProperties(Scriptable object) {
		Collection<String> keys = getAllPropertyNames(object);
		
		Map<String, Object> result = new LinkedHashMap<>();
		
		for (String key : keys) {
			// A getter that throws does not abort the listing; its exception is stored as the
			// value instead.
			try {
				result.put(key, getProperty(object, key));
			} catch (Exception e) {
				result.put(key, e);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns a string representation for ECMAScript objects.
	 * @param cx cx
	 * @param scope scope
	 * @param object object
	 * @return string of the object
	 */
	public static String inspect(Context cx, Scriptable scope, Object object) {
		String string = ScriptRuntime.toString(object);
		String json = Json.toString(cx, scope, object);
		if (json != null) {
			// Objects whose JSON is an object show as the toString text followed by the JSON; for
			// other values the JSON replaces the toString text.
			if (json.startsWith("{")) {
				string = string + " " + json;
			} else {
				string = json;
			}
		}		
		return string;
	}
	
	/**
	 * Returns a string representation of an object, catching any exceptions that might occur.
	 * This string representation may not be suitable for general use, when
	 * requesting an object toString, use the built-in mechanism instead.
	 * @param object object
	 * @return string
	 */
	public static String toString(Object object) {
		String text;
		try {
			text = ScriptRuntime.toString(object);
		} catch (Exception e) {
			text = e.toString();
		}
		return text;
	}
	
	/**
	 * Returns a help string representation of an object.
	 * @param cx cx
	 * @param scope scope
	 * @param object object
	 * @return help
	 */
	public static String help(Context cx, Scriptable scope, Object object) {
		// The object must be Scriptable, or this cast throws.
		Map<String, Object> properties = getAllProperties((Scriptable)object);
		
		String result = toString(object);
		result += "\nFunctions:";
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			if (entry.getValue() instanceof Function) {
				result += "\n  " + entry.getKey() + ": " + toString(entry.getValue()).trim();
			}
		}
		
		result += "\nProperties:";
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			if (!(entry.getValue() instanceof Function)) {
				result += "\n  " + entry.getKey() + ": " + toString(entry.getValue());
			}
		}
		
		return result;
	}
	
	/**
	 * Define a property getter/setter on the a scriptable object via the ECMA language property descriptor.
	 */
	public static void defineProperty(Context cx, ScriptableObject object, String name, 
			BaseFunction getter, BaseFunction setter, boolean configurable, boolean enumerable) {
		// Getter and setter are put on the descriptor only when non-null, so a getter alone
		// defines a read-only accessor.
		ScriptableObject desc = new NativeObject();
		if (getter != null) {
			desc.put("get", desc, getter);
		}
		if (setter != null) {
			desc.put("set", desc, setter);
		}
		desc.put("configurable", desc, configurable);
		desc.put("enumerable", desc, enumerable);
		object.defineOwnProperty(cx, name, desc);
	}
	
	/**
	 * Define a hidden constant on the a scriptable object via the ECMA language property descriptor.
	 */
	public static void defineHiddenConstant(Context cx, ScriptableObject object, String name, 
			Object value) {
		// No writable flag is set, so the property is read-only as well as hidden and
		// non-configurable.
		ScriptableObject desc = new NativeObject();
		desc.put("value", desc, value);
		desc.put("configurable", desc, false);
		desc.put("enumerable", desc, false);
		object.defineOwnProperty(cx, name, desc);
	}
	
}
