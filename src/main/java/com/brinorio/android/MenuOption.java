/*
 * Compound menu row that inflates its own layout into itself, then fills an icon, main text and
 * optional subtext, either from XML attributes at construction or later through the setters. Every
 * constructor funnels into initialize, and the icon and subtext setters tolerate layouts that lack
 * those views.
 */
package com.brinorio.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MenuOption extends LinearLayout
{
	private ImageView icon;
	private View iconContainer;
	private TextView text;
	private TextView subtext;

	public MenuOption(Context context)
	{
		this(context, null);
	}

	public MenuOption(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initialize(attrs);
	}

    public MenuOption(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        initialize(attrs);
    }

	/**
	 * The context is cast to Activity to get its inflater, so this view must be created with an
	 * Activity context; attaching to root makes the inflated views children of this row before the
	 * lookups below.
	 */
	private void initialize(AttributeSet attrs)
	{
		((Activity)getContext()).getLayoutInflater().inflate(R.layout.menu_option, this, true);

		icon = (ImageView)findViewById(R.id.menu_option_icon);
		iconContainer = findViewById(R.id.menu_option_icon_container);
		text = (TextView)findViewById(R.id.menu_option_text);
		subtext = (TextView)findViewById(R.id.menu_option_subtext);

		if (attrs != null)
		{
	        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ServiceOption, 0, 0);

	        // Avoid crashes if the icon view doesn't exist in the layout
	        if (icon != null)
	        {
                icon.setImageResource(a.getResourceId(R.styleable.ServiceOption_android_drawable, 0));
	        }
	        setText(a.getString(R.styleable.ServiceOption_android_text));
	        setSubtext(a.getString(R.styleable.ServiceOption_subtext));

	        // The TypedArray must be recycled once read, so no attribute access may follow this
	        // call.
	        a.recycle();
		}
	}

	public void setText(String text)
	{
		// Unlike the other setters this one has no null check, so the inflated layout must contain
		// the text view.
		this.text.setText(text);
	}

	public void setSubtext(String text)
	{
	    if (subtext != null) {
	        // A null subtext hides the view with GONE so it takes no space; any non-null value,
	        // even an empty one, shows it.
	        if (text == null)
	        {
	            subtext.setVisibility(GONE);
	        }
	        else
	        {
	            subtext.setText(text);
	            subtext.setVisibility(VISIBLE);
	        }
	    }
	}

    public void setIconHidden(boolean hidden) {
        if (iconContainer != null) {
            iconContainer.setVisibility(hidden ? GONE : VISIBLE);
        }
    }

    public void setIcon(Drawable drawable)
	{
		if (icon != null) {
		    icon.setImageDrawable(drawable);
		}
	}
	
	public void setIcon(int resourceId)
	{
		if (icon != null) {
			icon.setImageResource(resourceId);
		}
	}
}
