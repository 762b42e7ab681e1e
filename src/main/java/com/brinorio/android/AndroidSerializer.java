/*
 * Converts a view instance to and from an Android Bundle and builds the Intent that opens a view,
 * so state can survive activity recreation. Plain variables are stored as JSON. Variables holding
 * items are stored as references, and the item data sits in a separate "objects" map keyed by item
 * id; that map also holds related items reached through pending relationship updates. On restore,
 * unbundleItem rebuilds each item once and relinks relationship attributes to the rebuilt items. A
 * view opened by Intent instead receives its parameters as JSON, with items passed as references
 * and looked up in the application's stores.
 */
package com.brinorio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brinorio.CodeError;
import com.brinorio.UUID;
import com.brinorio.data.Item;
import com.brinorio.data.JSONSerializer;
import com.brinorio.data.ObjectReference;
import com.brinorio.log.Logger;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.ViewInstance;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android specific methods used for saving/getting state in fragments/activities
 */
public class AndroidSerializer {
    public static final Logger log = Logger.get("AndroidSerializer");

	private static JSONSerializer json = new JSONSerializer();
	
	/**
	 * Adds the item's JSON to into under its id, then recurses into the items in its relationship
	 * updates. The into.has check writes each item only once, which also ends the recursion when
	 * relationships form a cycle. Returns a reference to the item, or null for a null item.
	 */
	protected static ObjectReference bundleItem(JSONObject into,
			Item item) throws JSONException {
		if (item==null) {
			return null;
		}
		String id = item.getId().toString();
		if (into.has(id)) {
			return new ObjectReference(item);
		}
		JSONObject data = json.objectAsJSON(item);
		into.put(id, data);
		Map<String, Item> updatedRelationships = item.getRelationshipUpdates();
		for (Map.Entry<String, Item> entry : updatedRelationships.entrySet()) {
			Item value = entry.getValue();
			bundleItem(into, value);
		}
		return new ObjectReference(item);
	}
	protected static Item unbundleItem(JSONObject objects,
			Map<UUID, Item> loadedItems,
			ApplicationInstance applicationInstance,
			UUID id) throws JSONException {
		if (id==null) {
			return null;
		}
		Item item;
		// loadedItems makes each id resolve to a single Item instance per restore, even when
		// several variables or relationships point to it.
		if (loadedItems.containsKey(id)) {
			item = loadedItems.get(id);
		} else if (objects.has(id.toString())){
			JSONObject object = objects.getJSONObject(id.toString());
			item = json.objectFromJSON(object, applicationInstance.getStores());
			// The item is recorded before its relationships are resolved, so a relationship
			// leading back to this id returns this item instead of recursing forever.
			loadedItems.put(id, item);
			if (item!=null) {
				ObjectType type = item.getType();
				JSONObject data = object.getJSONObject("data");
				Iterator<String> keys = data.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Variable attribute = type.getAttribute(key);
					// Only relationship-id attributes are relinked. A JSON null clears the
					// relationship; otherwise the stored reference is resolved through the same
					// bundle, and a reference whose id is not in objects yields a null related
					// item.
					if (attribute.isRelationshipId()) {
						if (data.isNull(key)) {
							item.setLeft(attribute.getBelongsTo().getName(), null);
						} else {
							ObjectReference ref = (ObjectReference) json.fromJSON(data.getJSONObject(key));
							Item related = unbundleItem(objects, loadedItems, applicationInstance, ref.getId());
							item.setLeft(attribute.getBelongsTo().getName(), related);
						}
					}
				}
			}
		} else {
            item = null;
		}
		return item;
	}

	/**
	 * Writes the view path under "com.brinorio.view.name", the tag, and two JSON strings:
	 * "variables", with one entry per view variable, and "objects", with the bundled item data.
	 * JSONException is rethrown unchecked because this method declares no checked exceptions.
	 */
	public static Bundle bundleViewState(
			ViewInstance viewInstance) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("com.brinorio.view.name", viewInstance.getView().getPath());
			bundle.putString("tag", viewInstance.getTag());
			JSONObject variables = new JSONObject();
			JSONObject objects = new JSONObject();
			View view = viewInstance.getView();
			Iterable<String> allVariables = view.getAllVariableNames();
			for (String var : allVariables) {
				Type<?> type = view.getVariableType(var);
				Object value = viewInstance.get(var);
				if (type instanceof ObjectType) {
					ObjectReference ref = bundleItem(objects, (Item)value);
					variables.put(var, json.asJSON(ref));
				} else {
					variables.put(var, json.asJSON(value));
				}
			}
			bundle.putString("variables", variables.toString());
			bundle.putString("objects", objects.toString());
			return bundle;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}


	public static ViewInstance unbundleViewState(
			Bundle b,
			ApplicationInstance applicationInstance) throws IOException {
		try {
			String viewName = b.getString("com.brinorio.view.name");
			View view = applicationInstance.getApplication().getView(viewName);
			ViewInstance viewInstance = new ViewInstance(applicationInstance, view);
			JSONObject variables = new JSONObject(b.getString("variables"));
			JSONObject objects = new JSONObject(b.getString("objects"));
			String tag = b.getString("tag");
			viewInstance.setTag(tag);
			Map<UUID, Item> loadedItems = new HashMap<UUID, Item>();
			// Iterates the view's own variable names, so every variable the view defines needs an
			// entry in the saved JSON. variables.get throws JSONException for a missing one, which
			// surfaces as an IOException.
			for (String var : view.getAllVariableNames()) {
				Object value = json.fromJSON(variables.get(var),applicationInstance.getStores());
				if (value instanceof ObjectReference) {
					ObjectReference ref = (ObjectReference) value;
					Item item = unbundleItem(objects, loadedItems, applicationInstance, ref.getId());
					viewInstance.set(var,item);
				} else {
					viewInstance.set(var,value);
				}
			}
			return viewInstance;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}


	private static Object getOptional(JSONObject object, String param)
			throws JSONException {
		// Returns null for an absent key instead of throwing, so a parameter missing from the
		// intent's JSON is passed to fromJSON as null.
		return object.has(param) ? object.get(param) : null;
	}


	/**
	 * Chooses the source of the view instance in this order. Saved state comes first: it is
	 * restored from the nested "com.brinorio.view.state" bundle and marked initialized. Otherwise
	 * the view named in the intent is built with its JSON parameters. Failing both, a fresh
	 * instance of the application's main view is returned.
	 */
	public static ViewInstance loadViewInstance(Intent launchedIntent, Bundle savedInstanceState,  ApplicationInstance applicationInstance) throws IOException {
		Application application = applicationInstance.getApplication();
		if (savedInstanceState!=null) {
			// retrieve previous state
			ViewInstance viewInstance = unbundleViewState(savedInstanceState.getBundle("com.brinorio.view.state"), applicationInstance);
			viewInstance.setInitialized(true);
			return viewInstance;
		}
		View view;
		if (launchedIntent.hasExtra("com.brinorio.view.name")) {
			String viewName = launchedIntent.getStringExtra("com.brinorio.view.name");
			view = application.getView(viewName);
			ViewInstance viewInstance = new ViewInstance(applicationInstance, view);
			try {
				JSONObject params = new JSONObject(launchedIntent.getStringExtra("com.brinorio.view.parameters"));
				List<String> viewParams = view.getParameters();
				for (String param : viewParams) {
					Object value = json.fromJSON(getOptional(params, param), applicationInstance.getStores());
					if (value instanceof ObjectReference) {
						ObjectReference ref = (ObjectReference) value;
						// Unlike restored state, parameters from an intent carry only references,
						// so items are fetched from the stores rather than rebuilt from bundled
						// data.
						Item item = applicationInstance.getStores().getItem(ref);
						viewInstance.set(param, item);
					} else {
						viewInstance.set(param, value);
					}
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
			return viewInstance;
		} else {
			view = application.getMainView();
			return new ViewInstance(applicationInstance, view);
		}
	}


	/**
	 * Produces the Intent that loadViewInstance reads. With null arguments, the parameters extra
	 * is an empty JSON object. Otherwise the argument count must equal the view's parameter count:
	 * two parameters and three arguments throw CodeError "2 arguments expected for `<path>`,
	 * received 3". Arguments are matched to parameters by position, with items sent as
	 * ObjectReference JSON and other values in their own JSON form.
	 */
	public static Intent getViewIntent(Context context,
			Class<? extends Activity> startupActivity,
			View view,
			String onComplete,
			List<Object> arguments) throws IOException, CodeError {
		Intent intent = new Intent(context, startupActivity);
		intent.putExtra("com.brinorio.view.name", view.getPath());
		intent.putExtra("com.brinorio.view.oncomplete", onComplete);
		intent.putExtra("com.brinorio.application.tag", view.getApplication().getTag());
		List<String> parameters = view.getParameters();
		JSONObject parameterBundle = new JSONObject();
		JSONSerializer json = new JSONSerializer();
		if (arguments!=null) {
			int n = arguments.size();
			if (n!=parameters.size()) {
				throw new CodeError(parameters.size()+" arguments expected for `"+view.getPath()+"`, received "+n);
			}
			for (int i=0; i<n; i++) {
				try {
					String param = parameters.get(i);
					Object arg = arguments.get(i);
					if (arg instanceof Item) {
						parameterBundle.put(param, json.asJSON(new ObjectReference((Item)arg)));
					} else {
						parameterBundle.put(param, json.asJSON(arg));
					}
				} catch (JSONException e) {
					throw new CodeError(e);
				}
			}
		}
		intent.putExtra("com.brinorio.view.parameters", parameterBundle.toString());
		return intent;
	}
}
