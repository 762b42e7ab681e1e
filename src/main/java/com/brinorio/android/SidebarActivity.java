/*
 * Tablet activity whose content is built from the sidebar layout, rooted at main_container.
 */
package com.brinorio.android;

import com.brinorio.android.widgets.WidgetGroup;

public class SidebarActivity extends TabletActivity {

    @Override
    protected WidgetGroup createContent() {
        return createContent(R.layout.tablet_sidebar_layout, R.id.main_container);
    }
}
