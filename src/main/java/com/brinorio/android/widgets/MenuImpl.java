/*
 * Builds a menu group whose children are MenuButtonImpl widgets made from ButtonItems; addWidget
 * skips any other kind of item. Once the children are built, the icon slot is hidden on every
 * option if no child defines an icon.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.android.MenuOption;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ButtonItem;
import com.brinorio.rhino.ui.ItemGroup;
import com.brinorio.rhino.ui.ViewItem;

public class MenuImpl extends WidgetGroup<ButtonItem> {
	public MenuImpl(WidgetEnvironment environment, ItemGroup<ButtonItem> item) {
		super(environment, item);
	}
	
	@Override
	public void constructView(ViewGroup container) {
		setView(inflateFormComponent(container, R.layout.form_menu));
	}
	
	@Override
	public void addWidget(ViewItem buttonItem) {
		if (buttonItem instanceof ButtonItem) {
			MenuButtonImpl button = new MenuButtonImpl(environment, (ButtonItem) buttonItem);
			// Each button inflates into this menu's own view, so constructView must already have
			// run.
			button.constructView((ViewGroup) view);
			addWidget(button);
			registerWidget(button);
			
		}
	}

	@Override
	public void constructChildren() {
		super.constructChildren();
		boolean iconFound = false;
		// The children are the MenuButtonImpl widgets that addWidget created.
		for (Widget child : getChildren()) {
			MenuButtonImpl childButton = (MenuButtonImpl) child;
			if (childButton.getItem().getIconRef() != null) {
				iconFound = true;
			}
		}
		// Icons are hidden only when no child has one; a single icon keeps every slot visible.
		if (!iconFound) {
			for (Widget child : getChildren()) {
				MenuButtonImpl childButton = (MenuButtonImpl) child;
				((MenuOption)childButton.getView()).setIconHidden(true);
			}
		}
	}
	
	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
	}
}
