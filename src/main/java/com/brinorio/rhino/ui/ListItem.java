/*
 * Describes a list over a query-typed collection whose elements must be objects. It has an
 * optional binding for the selected object, display columns, row actions and a list type code. The
 * constructor validates the collection and binding types against the view. Adding an action forces
 * list type 2. Having actions also turns a selection list into a clickable one, which makes the
 * item non-editable.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.ScriptError;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.rhino.FunctionExpression;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.ArrayList;
import java.util.List;

public class ListItem extends ViewItem {

	private String collection;
	private String bind;
	private FormatString emptyText;
	private int listType;
	private ObjectType type;
	private List<InfoItem> columns = new ArrayList<InfoItem>();
	private List<Action> actions = new ArrayList<Action>();

    /**
     * Maps dropdown to 1 and static to 2. A null string defaults to 1, and any other string raises
     * UndefinedError.
     */
    public static int getListType(String listTypeStr) throws CodeError {
        int listType = 1;
        if (listTypeStr != null) {
            if (listTypeStr.equals("dropdown")) {
                listType = 1;
            } else if (listTypeStr.equals("static")) {
                listType = 2;
            } else {
            	throw new UndefinedError(listTypeStr, "is not a valid list type");
            }
        }
        return listType;
    }

	public ListItem(View view, FormatString label, String collection, String bind, int listType, FormatString emptyText) throws CodeError {
		super(view, label);
		
		this.collection = collection;
		this.emptyText = emptyText;
		this.bind = bind;
		this.listType = listType;

		Type ty = view.getExpressionType(collection);
		if (ty == null) {
			throw new UndefinedError(collection);
		}
		if (!(ty instanceof QueryType)) {
			throw new UndefinedError(collection, "must be an array of objects");
		}
		// The element type must itself be an ObjectType. It is kept as type and used both for the
		// binding check and in the error messages.
		Type innerType = ((QueryType) ty).getElementType();
		if (!(innerType instanceof ObjectType)) {
			throw new UndefinedError(collection, "must be an array of objects");
		}
		this.type = (ObjectType) innerType;

		// Now check the binding
		if (bind != null) {
			ty = view.getExpressionType(bind);
			// The binding must type as an object type and also equal the element type, so a
			// different object type is rejected with the same message.
			if (ty == null || !(ty instanceof ObjectType)) {
				throw new UndefinedError(bind, "is not of type `" + type.getName() + "`");
			}
			if (!innerType.equals(ty)) {
				throw new UndefinedError(bind, "is not of type `" + type.getName() + "`");
			}
		}
	}
	
	public void setListType(int listType) {
		this.listType = listType;
	}

	public void addAction(Action action) {
		actions.add(action);
		// Any added action switches the list to type 2, overriding a dropdown chosen earlier.
		listType = 2;
	}
	
	public List<Action> getActions() {
		return actions;
	}

	
	public List<InfoItem> getColumns() {
		return columns;
	}
	
	/**
	 * Returns true as soon as any column has a label; with no columns it returns false.
	 */
	public boolean hasHeaderRow() {
		for (InfoItem item : columns) {
			if (item.getLabel() != null) {
				return true;
			}
		}
		return false;
	}

	public boolean hasColumns() {
		return columns.size() > 0;
	}
	
	public Query getCollection(Evaluable context) {
		return (Query) context.evaluate(collection);
	}

	public Item getObject(Evaluable context) {
		return (Item) context.evaluate(bind);
	}
	
	public void setObject(Evaluable context, Item value) throws ScriptError {
		context.evaluate(bind, value);
	}

	public String getEmptyText(Evaluable context) {
		// Without emptyText, the fixed text No data is returned.
		return emptyText == null ? "No data" : emptyText.format(context);
	}
	
	public ObjectType getType() {
		return type;
	}
	
	public String getBinding() {
		return bind;
	}
	
	public int getListType() {
		return listType;
	}

    /**
     * Selection needs a binding and no actions, so a bound list with one action is clickable, not
     * selectable, and therefore not editable.
     */
    public boolean isSelectionList() {
		return bind != null && !isClickableList();
	}

	public boolean isClickableList() {
		return actions.size() > 0;
	}

    @Override
	public boolean isEditable() {
		return isSelectionList();
	}
	
	/**
	 * A row action made of a label and handler source; the source is wrapped in a new
	 * FunctionExpression on each getOnPress call.
	 */
	public static class Action {
		
		private FormatString label;
		private String onPress;
		
		public Action(FormatString label, String onPress) {
			this.label = label;
			this.onPress = onPress;
		}
		
		public FunctionExpression getOnPress() {
			return new FunctionExpression(onPress);
		}
		
		public FormatString getLabel() {
			return label;
		}
		
	}

}
