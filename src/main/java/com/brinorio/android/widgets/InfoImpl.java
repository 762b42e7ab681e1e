/*
 * Shows the item's text below the label that LabeledWidget adds, evaluating the text again on each
 * refresh.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.log.Logger;
import com.brinorio.rhino.ui.InfoItem;

public class InfoImpl extends LabeledWidget<InfoItem> {

	public static final Logger log = Logger.get("InfoImpl");
	
	InfoImpl(WidgetEnvironment environment, InfoItem item) {
		super(environment, item);
	}


	@Override
	public void constructView(ViewGroup container) {
		super.constructView(container);
		view = inflateFormComponent(container, R.layout.form_info);
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
        try {
            String text = item.getText(scope);
            ((TextView) view).setText(text);
        } catch (Exception e) {
            // An error goes to the developer log with the item's binding, and the old text stays.
            devLog.error("Error on refresh of " + item.getBinding(), e);
        }
	}

}
