/*
 * Extends a widget so that it holds child widgets built from its item's children and passes
 * refresh, lifecycle, validation and submission calls to each child in order. Child views are
 * added to the group's own view, except where an override view is registered for a child's item
 * id; that view is then used as it is. Registered children are kept in a list and indexed by cid
 * and by item id so that getChild can find them, searching nested groups as well.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.log.Logger;
import com.brinorio.rhino.ui.ItemGroup;
import com.brinorio.rhino.ui.ViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WidgetGroup<T extends ViewItem> extends Widget<ItemGroup<T>> {

    public static final Logger log = Logger.get("WidgetGroup");
	
	/**
	 * Holds children in registration order, which is the order used for refresh, validation and
	 * submission.
	 */
	private List<Widget> children = new ArrayList<Widget>();
	
	private Map<String,Widget> childrenById = new HashMap<String,Widget>();

	/**
	 * Keyed by each child's cid; a later child with the same cid replaces the earlier entry here
	 * but both stay in the children list.
	 */
	private Map<Integer,Widget> childrenByIndex = new HashMap<Integer,Widget>();

    /**
     * Maps an item id to a view that is used for that item instead of a newly built one; the
     * matching label view, if any, is in overrideLabel.
     */
    private Map<String,View> override = new HashMap<String,View>();

    private Map<String,TextView> overrideLabel = new HashMap<String,TextView>();

    protected ViewGroup viewGroup;

	public WidgetGroup(WidgetEnvironment environment, ItemGroup<T> item) {
		super(environment, item);
	}

    // add a widget from view item, possibly using overrides
    public void addWidget(ViewItem item) {
        final String id = item.getId();
        if (id != null && override.containsKey(id)) {
            // Only create is called on this path, so no view is built and a group widget created
            // here does not build its children. The override view is not added to viewGroup.
            final Widget widget = create(environment, item);
            if (widget != null) {
                widget.setView(override.get(id));
                if (widget instanceof LabeledWidget) {
                    if (overrideLabel.containsKey(id)) {
                        LabeledWidget lw = (LabeledWidget)widget;
                        lw.setLabelView(overrideLabel.get(id));
                    }
                }
                // register widget, so that it can be validated, submitted, etc.
                registerWidget(widget);
            }
        } else {
            // The normal path builds the child's view inside this group's container and then
            // attaches it.
            final Widget widget = construct(environment, viewGroup, item);
            if (widget != null) {
                addWidget(widget);
                registerWidget(widget);
            }
        }
    }

	@Override
	public void setView(View view) {
		super.setView(view);
		// The view must be a ViewGroup, or this cast throws; children are added to it later.
		viewGroup = (ViewGroup) view;
	}

	public void constructChildren() {
		for (ViewItem viewItem : getItem().getChildren()) {
			addWidget(viewItem);
		}
	}

	public void addWidget(Widget widget) {
		View v = widget.getView();
		if(v != null) {
		    // The id from getId is set before the view is attached, and widgets without a view are
		    // skipped.
		    v.setId(widget.getId());
			viewGroup.addView(widget.getView());
		}
	}

	public void registerWidget(Widget widget) {
		children.add(widget);
		childrenByIndex.put(widget.getItem().getCid(), widget);

		final String id = widget.getItem().getId();
		if (id != null) {
			// Items without an id are reachable only by cid; a repeated id replaces the earlier
			// entry.
			childrenById.put(id, widget);
		}
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		for (Widget widget : children) {
			widget.refresh(scope);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		for (Widget widget: children) {
			widget.onPause();
		}		
	}

	@Override
	public void onStop() {
		super.onStop();
		for (Widget widget: children) {
			widget.onStop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		for (Widget widget: children) {
			widget.onResume();
		}
	}

	@Override
	public List<ValidationFailure> validate() {
		List<ValidationFailure> errors = new ArrayList<ValidationFailure>();
		// The group's own item is not validated and onValidation is not called for the group; only
		// the children's failures are collected, in child order.
		for (Widget widget : children) {
			errors.addAll(widget.validate());
		}
		return errors;
	}

	@Override
	public void submitData(Evaluable scope) {
		super.submitData(scope);
		for (Widget widget : children) {
			widget.submitData(scope);
		}
	}

	// looks up a direct child by cid, falling back to a search of nested groups
	public Widget getChild(int cid) {

		Widget found = null;
		
		// A direct child is found through the map. Otherwise nested groups are searched depth
		// first and the first match is returned, or null if no group holds the cid.
		if (!childrenByIndex.containsKey(cid)) {
			
			// check children
			for (Widget widget : children) {
				if (widget instanceof WidgetGroup) {
					found = ((WidgetGroup) widget).getChild(cid);
					if (found != null) {
						break;
					}
				}
			}
			
		} else {
			found = childrenByIndex.get(cid);
		}
		
		return found;
	}
	
	public List<Widget> getChildren() {
		// The live list is returned, so changes made through it affect which children later
		// receive refresh and lifecycle calls.
		return children;
	}
	
}
