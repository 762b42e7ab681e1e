/*
 * Base for every item in a view, holding its view, label, id, child id, required flag and show or
 * hide conditions, and working out the label and visibility against a scope. Items that bind to
 * data override getBinding and isEditable; the defaults mean no binding and not editable.
 */
package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;

public abstract class ViewItem {
	private View view;
	private int cid;
    private boolean required = false;

	private String showIf;
	private String hideIf;
	
	private FormatString label;
	private String id;

	/*
	 * Create a new view item with a label to attach to the specified view.
	 */
	protected ViewItem(View view, FormatString label) {
		this.view = view;
		this.label = label;
	}
	
	protected ViewItem(View view) {
		this.view = view;
	}

	public FormatString getLabel() {
		return label;
	}
	
   public void setLabel(FormatString label) { this.label = label; }
	
	public boolean isRequired() {
		return required;
	}

   public void setRequired(boolean isRequired) { required = isRequired; }

	public String getBinding() {
		return null;
	}

    // these should really be marker interfaces, but who's got time for that?
    public boolean isEditable() {
        return false;
    }

    // Child id, assigned by the view
	public int getCid() {
		return cid;
	}

    public void setCid(int cid) {
		this.cid = cid;
	}

    public boolean hasLabel() {
    	return label != null;
    }
    
	public String getLabel(Evaluable scope) {
		// Gives an empty string instead of null when there is no label.
		return label == null ? "" : label.format(scope);
	}
	
	public View getView() {
		return view;
	}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // An unset id prints as "#null".
        return this.getClass().getName() + "#" + getId();
    }
    
    public void setShowIf(String expression) {
    	this.showIf = expression;
    }
    
    public void setHideIf(String expression) {
    	this.hideIf = expression;
    }
    
    public boolean isHidden(Evaluable scope) {
    	// Both conditions are evaluated on each call; a missing showIf counts as shown and a
    	// missing hideIf as not hidden. An item is hidden when showIf is false or hideIf is true,
    	// so if both are true, hideIf wins.
    	boolean show = showIf == null ? true : Evaluator.toBoolean(scope.evaluate(showIf));
    	boolean hide = hideIf == null ? false : Evaluator.toBoolean(scope.evaluate(hideIf));
    	return !show || hide;
    }
}
