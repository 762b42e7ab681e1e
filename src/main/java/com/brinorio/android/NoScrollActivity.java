/*
 * ViewActivity variant that builds its content from a non-scrolling layout rooted at
 * main_container, titles the activity with the app name, and writes each view title into a
 * page_title text view when the layout has one.
 */
package com.brinorio.android;

import android.os.Bundle;
import android.widget.TextView;

import com.brinorio.android.widgets.WidgetGroup;

public class NoScrollActivity extends ViewActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.app_name));
	}

	@Override
	protected WidgetGroup createContent()
	{
		return createContent(R.layout.noscroll_layout, R.id.main_container);
	}

    @Override
    protected void setViewTitle(String title)
    {
        TextView titleView = (TextView)findViewById(R.id.page_title);
        if (titleView != null) // the title view may be absent from the current layout
        {
            titleView.setText(title);
        }
    }
}
