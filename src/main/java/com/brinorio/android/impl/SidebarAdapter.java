/*
 * Feeds a list view with the sidebar's items that are visible in the given scope, drawing each as
 * a row with a formatted label, an optional icon and a state. The items list is fetched from the
 * Sidebar at construction, on each notifyDataSetChanged and whenever the registered observer hears
 * of a change. Icons come from the bitmap cache by a path evaluated in the scope and get a color
 * filter that depends on the item's state. The same state picks the view type, enables or disables
 * the row and sets its custom active drawable state.
 */
package com.brinorio.android.impl;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.ApplicationBitmapCache;
import com.brinorio.android.R;
import com.brinorio.android.ui.StatefulLinearLayout;
import com.brinorio.log.Logger;
import com.brinorio.rhino.ui.Sidebar;

import java.util.List;

public class SidebarAdapter extends BaseAdapter {

  public static final Logger log = Logger.get("SidebarAdapter");
  private static final float[] IDENTITY_FILTER =
  {
      1.0F, 0.0F, 0.0F, 0.0F, 0.0F,
      0.0F, 1.0F, 0.0F, 0.0F, 0.0F,
      0.0F, 0.0F, 1.0F, 0.0F, 0.0F,
      0.0F, 0.0F, 0.0F, 1.0F, 0.0F
  };
  /**
   * Each of red, green and blue becomes the mean of the three input channels, giving gray, and
   * alpha is halved.
   */
  private static final float[] DISABLED_FILTER =
  {
      0.333333343F, 0.333333343F, 0.333333343F, 0.0F, 0.0F,
      0.333333343F, 0.333333343F, 0.333333343F, 0.0F, 0.0F,
      0.333333343F, 0.333333343F, 0.333333343F, 0.0F, 0.0F,
      0, 0, 0, 0.5f, 0
  };
  /**
   * Colors pass through unchanged and only alpha is halved, so inactive icons look faded but keep
   * their color.
   */
  private static final float[] INACTIVE_FILTER =
  {
      1.0F, 0.0F, 0.0F, 0.0F, 0.0F,
      0.0F, 1.0F, 0.0F, 0.0F, 0.0F,
      0.0F, 0.0F, 1.0F, 0.0F, 0.0F,
      0, 0, 0, 0.5f, 0
  };
  /**
   * Snapshot of the visible items; it is set before the constructor returns, so getCount never
   * sees null.
   */
  private List<Sidebar.Item> items;

  private Sidebar sidebar;
  private Evaluable scope;

  private LayoutInflater mInflater;

  private ApplicationBitmapCache cache;

  /**
   * Does not notify observers on change; a new value shows only on rows drawn after it is set.
   */
  private boolean iconsVisible = true;

  private Context context;

  public SidebarAdapter(Context context, Sidebar sidebar, Evaluable scope, ApplicationBitmapCache cache) {
    super();

    this.sidebar = sidebar;
    this.scope = scope;

    this.cache = cache;
    this.context = context;

    mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Observers are told in reverse order of registration, so this one hears of a change after
    // the list; notifyDataSetChanged rebuilds the items before telling anyone.
    registerDataSetObserver(new DataSetObserver() {

      @Override
      public void onChanged() {
        refresh();
      }

      @Override
      public void onInvalidated() {
        refresh();
      }    
    });
    
    refresh();
  }

  public void refresh() {
    items = sidebar.getVisibleItems(scope);
  }
  
  public void setIconsVisible(boolean value) {
    this.iconsVisible = value;
  }

  @Override
  public void notifyDataSetChanged() {
    // The observer registered in the constructor refreshes once more when notified, so the items
    // are fetched twice per call.
    refresh();
    super.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Sidebar.Item getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids do not follow an item when the list changes.
    return position;
  }

  @Override
  public int getViewTypeCount() {
    // One view type per state 0, 1 and 2; getItemViewType must stay inside that range or row
    // recycling breaks.
    return 3;
  }

  @Override
  public int getItemViewType(int position) {
    Sidebar.Item item = getItem(position);
    // A null item counts as type 0, though getView would still fail on it.
    return item == null ? 0 : item.getState();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Sidebar.Item item = getItem(position);

    StatefulLinearLayout view;

    if (convertView == null) {
      view = (StatefulLinearLayout)mInflater.inflate(R.layout.sidebar_item, parent, false);
    } else {
      view = (StatefulLinearLayout)convertView;
    }
    TextView text = (TextView)view.findViewById(R.id.sidebar_item_text);
    ImageView icon = (ImageView)view.findViewById(R.id.sidebar_item_icon);   
    View iconContainer = view.findViewById(R.id.sidebar_item_icon_container);
    
    // Starts as null so a recycled row loses its old icon when the item has no icon or the bitmap
    // is missing.
    Drawable iconImage = null;
    if (iconsVisible) {
      iconContainer.setVisibility(View.VISIBLE);
      
      if (item.getIconRef() != null) {
        // The unevaluated ref is only a presence check; the path itself is worked out in the
        // scope.
        String path = item.getIconRef(scope);
        Bitmap bitmap = cache.getBitmap(path);
        
        // With no bitmap in the cache the container stays visible but empty.
        if (bitmap != null) {
          iconImage = new BitmapDrawable(context.getResources(), bitmap);
                  
          // Item states: 0 = inactive, 1 = active, 2 = disabled
          if(item.getState() == 2) {
            // Active items (state 1) keep the bitmap unfiltered.
            iconImage.setColorFilter(new ColorMatrixColorFilter(DISABLED_FILTER));
          } else if(item.getState() == 0) {
            iconImage.setColorFilter(new ColorMatrixColorFilter(INACTIVE_FILTER));
          } 

        }
      }
    } else {
      // GONE drops the icon space entirely, so labels move to where the icon was.
      iconContainer.setVisibility(View.GONE);
      
    }
    icon.setImageDrawable(iconImage);
   
    text.setText(item.getLabel().format(scope));
    
    // Disabled items (state 2) are shown as disabled, and the active attribute is set only for
    // state 1.
    view.setEnabled(item.getState() != 2);
    view.setState(R.attr.state_sidebar_active, item.getState() == 1);
    // Makes background selectors pick up the new enabled and active states on a recycled row.
    view.refreshDrawableState();

    return view;
  }
}
