/*
 * Builds a form button whose click either follows the item's link or runs its onPress script
 * through the hosting ViewActivity. Both paths pass the item's validating flag, so the activity
 * can check the form first. refresh sets the visible label from the item in the current scope. An
 * item with the id "proceed" gets a green background.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.ViewActivity;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.FunctionExpression;
import com.brinorio.rhino.ui.ButtonItem;

/**
 * Widgets for buttons.
 */
public class ButtonImpl extends Widget<ButtonItem> {

    public ButtonImpl(WidgetEnvironment environment, ButtonItem item) {
        super(environment, item);
    }

    /**
     * Construct a button view, with a green background for the "proceed" button
     */
    @Override
    public void constructView(ViewGroup parentView) {
        Button buttonView = inflateFormComponent(parentView, R.layout.form_button);
        // Checks for null first, since items without an id are common. Only the exact id "proceed"
        // is styled.
        if (item.getId() != null && item.getId().equals("proceed")) {
            buttonView.setBackgroundResource(R.drawable.button_green_padded);
        }
        setView(buttonView);
    }    
    
    @Override
    public void setView(View view) {
        super.setView(view);
        
        View.OnClickListener listener = new View.OnClickListener() {
    
            @Override
            public void onClick(View v) {
                
                // The hosting activity must be a ViewActivity, or this cast fails on the first
                // click.
                ViewActivity viewActivity = (ViewActivity)activity;
                
                FunctionExpression onPress = item.getOnPress();
                
                // A link takes precedence, and onPress is ignored when both are set. With neither
                // set, a click does nothing.
                if (item.getLink() != null) {
                    viewActivity.performLink(item.getLink(), item.isValidating());
                
                } else if (onPress != null) {
                    // Binds the onPress function to this widget's scope; the two further arguments
                    // are passed as null.
                    FunctionCall call = onPress.getFunctionCall(
                            getScope(), null, null);

                    viewActivity.performButtonAction(call, item.isValidating());
                }
                
            }
        };
        
        view.setOnClickListener(listener);
    }

    @Override
    public void refresh(Evaluable scope) {
        super.refresh(scope);
        
        // The label is set only when the view is a TextView, which includes the inflated Button.
        if (view instanceof TextView) {
            ((TextView)view).setText(item.getLabel(scope));
        }
    }
}
