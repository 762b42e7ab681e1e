/*
 * Shows a heading whose text is the item's label, evaluated again against the scope on each
 * refresh.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.log.Logger;
import com.brinorio.rhino.ui.HeadingItem;

public class HeadingImpl extends Widget<HeadingItem> {

	public static final Logger log = Logger.get("HeadingImpl");
	
	public HeadingImpl(WidgetEnvironment environment, HeadingItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup container) {		
	    setView(inflateFormComponent(container, R.layout.form_heading));
	}

	@Override
	public void refresh(Evaluable scope) {		
		super.refresh(scope);
		// A label that fails to evaluate is logged and shown as a toast, so refresh carries on and
		// the previous text stays.
		try {
			((TextView) view).setText(item.getLabel(scope));
		} catch (Exception e) {
			log.warn("Invalid label", e);
			environment.toastValidation(e.getMessage());
		}
	}
}
