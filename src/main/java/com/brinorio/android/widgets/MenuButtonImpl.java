/*
 * Shows a button as a menu option whose label, subtext and icon are all evaluated again against
 * the scope on every refresh, after the base refresh has run.
 */
package com.brinorio.android.widgets;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.android.ApplicationBitmapCache;
import com.brinorio.android.MenuOption;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.log.Logger;
import com.brinorio.rhino.ui.ButtonItem;

public class MenuButtonImpl extends ButtonImpl {
	public static final Logger log = Logger.get("MenuButtonImpl");
	
	public MenuButtonImpl(WidgetEnvironment environment, ButtonItem item) {
		super(environment, item);
	}
	
	@Override
	public void constructView(ViewGroup container) {
		setView(inflateFormComponent(container, R.layout.form_menu_button));
	}
	
	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		MenuOption button = (MenuOption) view;
		button.setText(item.getLabel(scope));
		// Setting null when no subtext is defined stops text from an earlier refresh from
		// lingering.
		if (item.getSubtext() != null) {
			button.setSubtext(item.getSubtext().format(scope));
		} else {
			button.setSubtext(null);
		}
		// With an icon reference, the bitmap comes from the application-wide cache, and a cache
		// miss sets a null icon. Without a reference the icon is left alone, which lets MenuImpl
		// hide the slot.
		if (item.getIconRef() != null) {
			Drawable draw = null;
			ApplicationBitmapCache cache = ApplicationBitmapCache.cacheFor(environment.getApplicationInstance().getApplication());
			Bitmap bitmap = cache.getBitmap(item.getIconRef(scope));
			if (bitmap != null) {
				draw = new BitmapDrawable(activity.getResources(), bitmap);
			}
			button.setIcon(draw);
		}
	}
}
