/*
 * Shows an image from the application's bitmap cache, looking it up by the item's formatted source
 * each time the widget refreshes.
 */
package com.brinorio.android.widgets;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinorio.Evaluable;
import com.brinorio.android.ApplicationBitmapCache;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.DisplayImageItem;

public class DisplayImageImpl extends Widget<DisplayImageItem> {
	
	private ApplicationBitmapCache cache;
	private ImageView imageView;
	
	public DisplayImageImpl(WidgetEnvironment environment, DisplayImageItem item) {
		super(environment, item);
		// The cache is looked up once per widget, keyed by the application.
		cache = ApplicationBitmapCache.cacheFor(environment.getApplicationInstance().getApplication());
	}

	@Override
	public void constructView(ViewGroup container) {
	    ImageView view = inflateFormComponent(container, R.layout.form_display_image);
	    setView(view);
	}

	@Override
	public void setView(View view) {
	    super.setView(view);
	    imageView = (ImageView) view;
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		// With no source, the image view is left as it was.
		if (item.getSrc() != null) {
		  Drawable drawable = null;
		  Bitmap bitmap = cache.getBitmap(item.getSrc().format(scope));
		  // When the cache has no bitmap for the source, the image is cleared instead of keeping
		  // the old one.
		  if (bitmap != null) {
		      drawable = new BitmapDrawable(activity.getResources(), bitmap);
		  }
		  imageView.setImageDrawable(drawable);
		}
	}

}
