/*
 * Base for form inputs. It shows validation errors on an InputField view and passes the error
 * state to each registered Validatable part. Subclasses override update to write user input into
 * the item, and they call updateAndValidate after input changes; that call writes, advances the
 * environment and validates again. refresh also validates again after the label is redrawn.
 */
package com.brinorio.android.widgets;

import android.view.View;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.InputField;
import com.brinorio.android.ui.Validatable;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.data.ValidationError;
import com.brinorio.rhino.ui.ViewItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InputWidget<I extends ViewItem> extends LabeledWidget<I> implements Validatable {

    /**
     * Parts such as buttons or spinners whose error styling follows this widget; subclasses add
     * them through addValidatable.
     */
    private List<Validatable> validatables = new ArrayList<Validatable>();

    public InputWidget(WidgetEnvironment environment, I item) {
        super(environment, item);
    }

    @Override
    public InputField getView() {
        return (InputField) super.getView();
    }

    public View getField() {
        return getView().getField();
    }

    @Override
    public void setView(View view){
        super.setView(view);
        getView().setValidatable(this);
        setError(getView().getValidationError() != null);
    }

    @Override
    public void onValidation(List<ValidationFailure> failures) {
        // Only the first failure is shown, and only when the environment shows validation errors.
        // Otherwise any shown error is cleared, even when failures exist.
        if (failures.size() > 0 && environment.showValidationErrors()) {
            getView().setValidationError(failures.get(0).getError());
            setError(true);
        } else {
            getView().setValidationError(null);
            setError(false);
        }
    }

    @Override
    public void setError(boolean error) {
        for (Validatable v : validatables) {
            v.setError(error);
        }
    }

    @Override
    public void refresh(Evaluable scope) {
        super.refresh(scope);
        validate();
    }

    public void addValidatable(Validatable v) {
        validatables.add(v);
    }

    protected boolean update(Evaluable scope) throws ScriptError{
        // The default writes nothing and returns false, so updateAndValidate does no further work.
        return false;
    }

    protected void updateAndValidate() {
        try {
            final boolean updated = update(environment.getScope());
            if (updated) {
                environment.nextTick();
                // only validate when the form has been updated
                if (environment.showValidationErrors()) {
                    validate();
                }
            }
        } catch (NumberFormatException e) {
            ValidationFailure failure = new ValidationFailure(this,
                    new ValidationError(ValidationError.ValidationType.INVALID_NUMBER));
            onValidation(Arrays.asList(failure));
        } catch (ScriptError e) {
            devLog.error("Error updating", e);
            ValidationFailure failure = new ValidationFailure(this,
                    new ValidationError(ValidationError.ValidationType.ERROR));
            onValidation(Arrays.asList(failure));
        }
    }

}
