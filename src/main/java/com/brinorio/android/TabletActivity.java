/*
 * Tablet variant of ViewActivity that builds its form into a tablet layout and shows titles in a
 * page_title view when the layout has one, otherwise as the window title. createContent sets the
 * layout first, because constructContent and TabletForm look up views in it. It then builds the
 * form's view and adds it to the container, optionally inside a scroll wrapper, and only after
 * that adds the child widgets. TabletForm sends a "proceed" button item to the layout's own
 * proceed button and any Sidebar item to the sidebar list. Every other item uses the default
 * LinearForm rendering.
 */
package com.brinorio.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brinorio.android.widgets.ButtonImpl;
import com.brinorio.android.widgets.LinearForm;
import com.brinorio.android.widgets.SidebarImpl;
import com.brinorio.android.widgets.WidgetGroup;
import com.brinorio.rhino.ui.ButtonItem;
import com.brinorio.rhino.ui.ItemGroup;
import com.brinorio.rhino.ui.Sidebar;
import com.brinorio.rhino.ui.ViewItem;

public class TabletActivity extends ViewActivity {

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.app_name));
	}
	
	@Override
	protected void setViewTitle(String title) {
		TextView text = (TextView) findViewById(R.id.page_title);
		if (text != null) {
			text.setText(title);
			text.setVisibility(View.VISIBLE);
		}
		else
			setTitle(title);
	}
	
	@Override
	protected WidgetGroup createContent() {
		return createContent(R.layout.tablet_layout, R.id.main_container);
	}
	
	@Override
	protected WidgetGroup createContent(int layout, int container) {
		return createContent(layout, container, true);
	}
	
	protected WidgetGroup createContent(int layout, int container, boolean scroll) {
		
		setContentView(layout);
		WidgetGroup content = new TabletForm(getView().getContent());
		constructContent(container, content, scroll);
		
		// Once the widget has added the necessary views to the UI, add widgets to any widget groups
		((TabletForm) content).constructChildren();
		return content;
	}
	
	protected void constructContent(int container, WidgetGroup content, 
			boolean scroll) {
		
		ViewGroup containerView = (ViewGroup) findViewById(container);
		if (containerView != null) {
			
			if (scroll) {
				// Inflated with attachToRoot false and added explicitly, so the form goes into the
				// wrapper's inner frame rather than straight into the container.
				ScrollView scroller = (ScrollView) getLayoutInflater().inflate(R.layout.scroll_wrapper, containerView, false);
				ViewGroup frame = (ViewGroup) scroller.findViewById(R.id.frame);
				containerView.addView(scroller);
				containerView = frame;
			}
			content.constructView(containerView);
			containerView.addView(content.getView());
		}
	}
	

	
	protected class TabletForm extends LinearForm {
		
		private boolean renderDsl = true;
		
		private int layoutId = R.layout.form;

		public TabletForm(ItemGroup<ViewItem> group) {
			super(TabletActivity.this, group);
		}

		
		@Override
		public void constructView(ViewGroup containerView) {
			setView(inflateFormComponent(containerView, layoutId));
		}
		
		/**
		 * A proceed item falls through to default rendering when the layout lacks button_proceed,
		 * whereas a Sidebar item always returns and is dropped when there is no sidebar list.
		 */
		@Override
		public void addWidget(ViewItem item) {
			
			 // Add the button as the new look-and-feel button
			if (item.getId() != null && item.getId().equals("proceed") && 
					item instanceof ButtonItem) {
				ButtonItem proceed = (ButtonItem) item;
				Button button = (Button) TabletActivity.this.findViewById(R.id.button_proceed);
				if (button != null) {
					button.setVisibility(View.VISIBLE);
					// Wraps the existing layout button instead of inflating a new one, so its
					// position comes from the tablet layout.
					ButtonImpl buttonWrapper = new ButtonImpl(environment, proceed);
					buttonWrapper.setView(button);
					registerWidget(buttonWrapper);
					return;
				}
			}
			
			// Attach the sidebar to the sidebar list
			else if (item instanceof Sidebar) {
				ListView sidebar = (ListView) TabletActivity.this.findViewById(R.id.list_sidebar);
				if (sidebar != null) {	
					SidebarImpl wrapper = new SidebarImpl(environment, 
							(Sidebar) item);    				
					wrapper.setView(sidebar, getScope(), 
							TabletActivity.this.getApplicationInstance().getApplication());
					registerWidget(wrapper);
				}
				
				// By default, currently just move on.
				return;
			}
										
			// renderDsl is never changed here, so this branch is taken for every item that reaches
			// it.
			if (renderDsl)
				super.addWidget(item);
		}
	}
}
