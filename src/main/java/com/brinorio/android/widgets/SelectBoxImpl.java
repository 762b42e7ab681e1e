/*
 * Builds a Spinner over an OptionListAdapter of the item's valid options and keeps it in step with
 * the bound value in both directions. refresh moves the selection to the bound value's position
 * and enables the spinner only when the item is writable. Every selection event calls
 * updateAndValidate. update compares the adapter's value at the selected position with the bound
 * value and writes only a difference. The spinner is also registered as a validatable so the
 * required check can flag it.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.InputField;
import com.brinorio.android.ui.ValidationSpinner;
import com.brinorio.rhino.ui.SingleChoiceDropdownItem;

import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;

/**
 * Dropdown of a single-choice value's options, with "-- select one --" for none.
 */
public class SelectBoxImpl extends InputWidget<SingleChoiceDropdownItem> {
    private OptionListAdapter adapter;

    public SelectBoxImpl(WidgetEnvironment environment, SingleChoiceDropdownItem item) {
        super(environment, item);
    }

    @Override
    public void constructView(ViewGroup container) {
        super.constructView(container);
        InputField view = inflateFormComponent(container, R.layout.form_dropdown);
        adapter = new OptionListAdapter(activity.getLayoutInflater(), item.getValidOptions(), true);
        Spinner spinner = (Spinner) view.findViewById(R.id.form_dropdown_spinner);
        spinner.setAdapter(adapter);
        addValidatable((ValidationSpinner) spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                updateAndValidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // An empty selection takes the same path as any other change.
                updateAndValidate();
            }
        });
        setView(view);
    }

    public Spinner getSpinner() {
        return (Spinner) getField();
    }

    @Override
    public int getRequiredValidationMessage() {
        return R.string.validation_select_one;
    }

    @Override
    public void refresh(Evaluable scope) {
        super.refresh(scope);
        if (item.hasLabel()) {
            getSpinner().setPrompt(item.getLabel(scope));
        }
        // adapter.getPosition maps the bound value, which may be null, to a row. Setting it may
        // fire onItemSelected, which update then ignores because the value already matches.
        getSpinner().setSelection(adapter.getPosition(item.getValue(scope)));
        // A read-only binding leaves the spinner shown but disabled.
        getSpinner().setEnabled(isWritable());
    }

    @Override
    public boolean hasValue(Evaluable scope) {
        return item.getValue(scope) != null;
    }

    /**
     * The spinner reports selections after refresh sets them, so only a changed value is written.
     */
    @Override
    protected boolean update(Evaluable scope) throws ScriptError {
        Object value = adapter.getValue(getSpinner().getSelectedItemPosition());
        Object current = item.getValue(scope);
        // Null-aware comparison. Null against null, or two equal values, writes nothing. Example:
        // selected "B" with bound "A" evaluates the binding with "B" and returns true.
        if (isWritable() && (value == null ? current != null : !value.equals(current))) {
            scope.evaluate(item.getBinding(), value);
            return true;
        }
        return false;
    }
}
