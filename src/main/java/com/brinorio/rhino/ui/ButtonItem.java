/*
 * Describes a non-editable button in a view. It holds an optional press handler source, turned
 * into a FunctionExpression on demand, and an optional Link. It also holds an icon reference and
 * subtext as format strings, plus a validating flag that defaults to true.
 */
package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.rhino.FunctionExpression;

public class ButtonItem extends ViewItem {

	private String onPress;
	private boolean validating = true;
	private FormatString iconRef;
	private FormatString subtext;
	private Link link;

	public ButtonItem(View view, FormatString label) {
		super(view, label);
	}

    public FunctionExpression getOnPress() {
    	// A new FunctionExpression wraps the stored source on every call; the result is null when
    	// no handler was set.
    	return onPress == null ? null : new FunctionExpression(onPress);
    }
	
	public void setOnPress(String onPress) {
		this.onPress = onPress;
	}
	
	public Link getLink() {
		return link;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	public void setLink(Link link) {
		this.link = link;
	}

	public boolean isValidating() {
		return validating;
	}

	public void setValidating(boolean validating) {
		this.validating = validating;
	}

	public FormatString getIconRef() {
		return iconRef;
	}

	/**
	 * Formats the icon reference against the given context, or returns null when none is set.
	 */
	public String getIconRef(Evaluable context) {
		return iconRef == null ? null : iconRef.format(context);
	}

	public void setIconRef(FormatString iconRef) {
		this.iconRef = iconRef;
	}
	
	 public FormatString getSubtext() {
		return subtext;
	}
	 
	public void setSubtext(FormatString subtext) {
		this.subtext = subtext;
	}
	
}
