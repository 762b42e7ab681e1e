package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.ListView;

import com.brinorio.Evaluable;
import com.brinorio.android.ApplicationBitmapCache;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.impl.SidebarAdapter;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ui.Sidebar;

/**
 * The steps of a tablet view's sidebar, shown in the layout's sidebar list. Icons are shown only
 * when some step has one.
 */
public class SidebarImpl extends Widget<Sidebar> {
    private SidebarAdapter adapter;

    public SidebarImpl(WidgetEnvironment environment, Sidebar item) {
        super(environment, item);
    }

    /**
     * The layout holds the list, so nothing is built here.
     */
    @Override
    public void constructView(ViewGroup parent) {
    }

    public void setView(ListView list, Evaluable scope, Application application) {
        adapter = new SidebarAdapter(getActivity(), item, scope, ApplicationBitmapCache.cacheFor(application));
        boolean icons = false;
        // A single step with an icon turns icons on for every row.
        for (Sidebar.Item step : item.getItems()) {
            if (step.getIconRef() != null) {
                icons = true;
            }
        }
        adapter.setIconsVisible(icons);
        list.setAdapter(adapter);
        // The list becomes this widget's view, though constructView built nothing.
        super.setView(list);
    }

    @Override
    public void refresh(Evaluable scope) {
        super.refresh(scope);
        // refresh can come before setView, while there is no adapter yet.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
