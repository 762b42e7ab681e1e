/*
 * Describes one screen: its variables and parameters, its named links, a titled root group of
 * items and the scripts loaded for it. As the Type of its ViewInstance objects, it answers
 * attribute lookups from its own variables. It also hands out child ids through nextCid from a
 * class-to-index table that is built once when the class loads.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;
import com.brinorio.rhino.Application;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class View extends Type<ViewInstance> {
	/**
	 * Filled once by the static block below, then only read.
	 */
	private static final Map<Class<? extends ViewItem>, Integer> CLASS_BASE_IDS = new HashMap<Class<? extends ViewItem>, Integer>();

	private static final Class<? extends ViewItem>[] ITEM_CLASSES = new Class[] {
		BarcodeItem.class,
		ButtonItem.class,
		ChecklistItem.class,
		Column.class,
		ColumnGroup.class,
		DateItem.class,
		DateTimeItem.class,
		GpsItem.class,
		HeadingItem.class,
		HtmlItem.class,
		InfoItem.class,
		Link.class,
		ListItem.class,
		MenuItem.class,
		PictureItem.class,
		SingleChoiceDropdownItem.class,
		SingleChoiceRadioItem.class,
		Sidebar.class,
		SignatureItem.class,
		TableItem.class,
		TextInputItem.class,
		ViewItem.class,
		ViewPictureItem.class,
		DisplayImageItem.class,
		ViewSignatureItem.class,
		Sidebar.Item.class,
	};

	static {
		// Position in ITEM_CLASSES fixes each class id, so reordering or inserting entries changes
		// the ids that nextCid produces.
		for (int i = 0; i < ITEM_CLASSES.length; i++) {
			Class<? extends ViewItem> klass = ITEM_CLASSES[i];
			CLASS_BASE_IDS.put(klass, i);
		}
	}

	// Classes not in ITEM_CLASSES share the id after the last listed class
	private static int getClassId(Class<? extends ViewItem> c) {
		// With 26 listed classes, any other class, such as a plugin's item, gets id 26, one past
		// the last index.
		return CLASS_BASE_IDS.containsKey(c) ? CLASS_BASE_IDS.get(c) : CLASS_BASE_IDS.size();
	}

	private String nativeImplementation;

	/**
	 * getErrors returns this list itself, not a copy.
	 */
	private List<CodeError> errors = new ArrayList<CodeError>();
	/**
	 * Insertion-ordered, so names come back in the order they were added; a second variable with
	 * the same name replaces the first.
	 */
	private Map<String, Variable> variables = new LinkedHashMap<String, Variable>();
	private Map<String, Link> links = new HashMap<String, Link>();
	private int childCounter = 0;
	/**
	 * Script text keyed by file name, in load order; ViewInstance runs these in this order after
	 * app.js.
	 */
	private Map<String, String> scripts = new LinkedHashMap<String, String>();
	private List<String> parameters = new ArrayList<String>();
	private Application application;
	private String path;
	private ItemGroup<ViewItem> content;
	
	public View(Application application, String path, FormatString title) {
		super(ViewInstance.class);
		this.application = application;
		this.path = path;
		content = new ItemGroup<ViewItem>(this, title);
	}
	
	public void loadScript() throws IOException {
		// The script is found at the view's path plus .js, e.g. "orders/edit" gives
		// "orders/edit.js"; if the application returns no reader, nothing is stored.
		String filename = path + ".js";
		Reader file = application.getScript(filename);
		if (file != null) {
			BufferedReader reader = new BufferedReader(file);
			StringBuilder script = new StringBuilder();
			char[] temp = new char[1024];
			try {
				// Reads chunks of up to 1024 chars until read returns -1; the finally closes the
				// reader even if a read throws.
				while (true) {
					int len = reader.read(temp, 0, temp.length);
					if (len == -1) {
						break;
					} else {
						script.append(temp, 0, len);
					}
				}
			} finally {
				reader.close();
			}
			// Loading again replaces the text stored under the same file name.
			scripts.put(filename, script.toString());
		}
	}

	public List<CodeError> getErrors() {
		return errors;
	}
	
	public void addLink(Link link) {
		// Keyed by name, so a later link with the same name replaces the earlier one; getLinks
		// gives no fixed order.
		links.put(link.getName(), link);
	}

	public Link getLink(String name) {
		return links.get(name);
	}

	public Collection<Link> getLinks() {
		return links.values();
	}
	
	public void addChild(ViewItem item) throws CodeError {
		content.add(item);
	}
	
	protected int nextCid(Class<? extends ViewItem> klass) {
		int c = childCounter++;
		// Interleaves a per-view counter with the class id, one slot per listed class plus the one
		// that unlisted classes share, e.g. with 26 classes the fourth child (c=3) of a
		// TextInputItem (index 20) gets 27*3+20 = 101.
		return ((ITEM_CLASSES.length + 1) * c) + getClassId(klass);
	}
	
	public ItemGroup<ViewItem> getContent() {
		return content;
	}

	public void addVariable(Variable variable) {
		variables.put(variable.getName(), variable);
	}

	/**
	 * A parameter is stored as a variable too, so getAttribute and getVariableType find it; the
	 * name list keeps parameter order, and a repeated name appears in it twice.
	 */
	public void addParameter(Variable parameter) {
		addVariable(parameter);
		parameters.add(parameter.getName());
	}

	public List<String> getParameters() {
		return parameters;
	}

	public Collection<String> getAllVariableNames() {
		return variables.keySet();
	}

	public Type getVariableType(String name) {
		Variable var = variables.get(name);
		return var == null ? null : var.getType();
	}

	/**
	 * The attributes of this type are exactly the view's variables; an unknown name gives null.
	 */
	@Override public Variable getAttribute(String name) {
		return variables.get(name);
	}

	/**
	 * Unlike getVariableType, the text is passed to Evaluator instead of being looked up directly
	 * in the variable map; the result is null when nothing resolves.
	 */
	public Type getExpressionType(String expression) {
		Variable var = Evaluator.getVariable(this, expression);
		return var == null ? null : var.getType();
	}

	public String getPath() {
		return path;
	}
	
	/**
	 * The title is stored as the label of the root content group.
	 */
	public FormatString getTitle() {
		return this.content.getLabel();
	}
	
	public Application getApplication() {
		return application;
	}
	
	public String getNativeImplementation() {
		return nativeImplementation;
	}
	
	public void setNativeImplementation(String nativeImplementation) {
		this.nativeImplementation = nativeImplementation;
	}
	
	@Override public String toString() {
		return "View[" + path + "]";
	}

	public Map<String, String> getScripts() {
		return scripts;
	}
}
