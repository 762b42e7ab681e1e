/*
 * Pairs a widget with one ValidationError and turns that error into a localized message. getError
 * picks a string resource by the error type and resolves it through the widget's Context. Callers
 * can use getWidget to find the field to highlight.
 */
package com.brinorio.android.ui;

import android.content.Context;

import com.brinorio.android.R;
import com.brinorio.android.widgets.Widget;
import com.brinorio.data.ValidationError;

public class ValidationFailure {

    private Widget widget;
    private ValidationError error;
    
    public ValidationFailure(Widget widget, ValidationError error) {
        this.widget = widget;
        this.error = error;
    }
    
    /**
     * Formats the resource with the given arguments in the widget's own Context, so the message
     * follows that context's locale.
     */
    private String getString(int resource, Object... args) {
        Context context = widget.getContext();
        return context.getString(resource, args); 
    }
    
    public String getError() {
        
        String result;
        switch (error.getType()) {
        case NOT_PRESENT:
            // A missing value uses whatever message the widget chooses. ChecklistImpl, for
            // example, returns validation_select_any instead of a generic required text.
            result = getString(widget.getRequiredValidationMessage());
            break;
            
        case INVALID_EMAIL:
            result = getString(R.string.validation_invalid_email);
            break;
            
        case INVALID_ID:
            result = getString(R.string.validation_invalid_id);
            break;

        case INVALID_ID_DIGITS:
            result = getString(R.string.validation_invalid_id_digits);
            break;
            
        case INVALID_PHONE_NUMBER:
            result = getString(R.string.validation_invalid_phone);
            break;

        case INVALID_PHONE_NUMBER_DIGITS:
            result = getString(R.string.validation_invalid_phone_digits);
            break;
            
        case INVALID_PHONE_NUMBER_START:
            result = getString(R.string.validation_invalid_phone_start);
            break;
        
        case INVALID_NUMBER:
            result = getString(R.string.validation_invalid_number);
            break;
            
        case TOO_LARGE:
            // The error's arguments fill the placeholders of the size-limit strings, such as the
            // largest allowed value. The same holds for TOO_SMALL below.
            result = getString(R.string.validation_too_large, error.getArgs());
            break;
        
        case TOO_SMALL:
            result = getString(R.string.validation_too_small, error.getArgs());
            break;
            
        // Any other error type, including types added later, falls back to the generic
        // validation_failed text.
        default:
            result = getString(R.string.validation_failed);
            break;
        }
        
        return result;
    }
    
    public Widget getWidget() {
        return widget;
    }
}
