/*
 * Offers the query's results as a dropdown spinner. The adapter holds the objects shown, and
 * setSelection and getSelectedItem translate between items and spinner positions. Every selection
 * change is written back through updateAndValidate.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.InputField;
import com.brinorio.android.ui.ValidationSpinner;
import com.brinorio.data.DataSet;
import com.brinorio.data.Item;
import com.brinorio.data.ListDataSet;
import com.brinorio.rhino.ui.ListItem;

import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;

public class ListDropdownImpl extends QueryWidget {
    private ObjectListAdapter adapter;

    public ListDropdownImpl(WidgetEnvironment environment, ListItem item) {
        super(environment, item);
    }

    @Override
    public void constructView(ViewGroup container) {
        super.constructView(container);

        InputField view = inflateFormComponent(container, R.layout.form_dropdown);
        adapter = new ObjectListAdapter(activity.getLayoutInflater(), true);
        // The adapter starts with a ListDataSet of the item's type until setObjects replaces it.
        adapter.setObjects(new ListDataSet(item.getType()));
        Spinner spinner = (Spinner) view.findViewById(R.id.form_dropdown_spinner);
        spinner.setAdapter(adapter);
        // The spinner is registered so validation errors are styled on it; the cast requires the
        // layout to use a ValidationSpinner.
        addValidatable((ValidationSpinner) spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                updateAndValidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Losing the selection also writes through, so the item is updated whichever way
                // the selection changes.
                updateAndValidate();
            }
        });
        // setView comes last so that InputWidget.setView applies the current error state to the
        // spinner, which is already registered.
        setView(view);
    }

    public Spinner getSpinner() {
        return (Spinner) getField();
    }

    @Override
    public void refresh(Evaluable scope) {
        super.refresh(scope);
        // The label also serves as the spinner's prompt title.
        if (item.hasLabel()) {
            String label = item.getLabel(scope);
            getSpinner().setPrompt(label);
        }
    }

    @Override
    protected void setObjects(DataSet objects) {
        this.adapter.setObjects(objects);
    }

    @Override
    protected void setSelection(Item object) {
        // Selects the object's position in the adapter, then enables the spinner only when the
        // item is writable.
        int index = adapter.getIndex(object);
        getSpinner().setSelection(index);
        getSpinner().setEnabled(isWritable());
    }

    @Override
    protected Item getSelectedItem() {
        return adapter.getItem(getSpinner().getSelectedItemPosition());
    }
}
