/*
 * Multi-select input with one CheckBox per entry of the item's valid options. Each box's tag holds
 * the option value and its text holds the option label. refresh checks each box whose tag is in
 * the bound set and enables the boxes only when the widget is writable. Any change to a box runs
 * updateAndValidate, and update collects the checked tags into a sorted set and writes it to the
 * item. A value counts as present when at least one option is selected.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ButtonValidatable;
import com.brinorio.android.ui.InputField;
import com.brinorio.rhino.ui.ChecklistItem;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ChecklistImpl extends InputWidget<ChecklistItem> {

    /**
     * Android also calls this for setChecked changes made in code, so refresh can trigger
     * updateAndValidate for each box it flips.
     */
    CompoundButton.OnCheckedChangeListener clickListener = new CompoundButton.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateAndValidate();
        }
    };
    
    public ChecklistImpl(WidgetEnvironment environment, ChecklistItem item) {
        super(environment, item);
    }

    @Override
    public void constructView(ViewGroup parentView) {
        super.constructView(parentView);
        
        InputField input = inflateFormComponent(parentView, R.layout.form_checklist);
        
        LinearLayout checklist = (LinearLayout) input.getField();
        
        Map<?,String> options = item.getValidOptions();
        
        // The boxes follow the map's iteration order, and refresh and update rely on the children
        // being exactly these CheckBoxes.
        for (Map.Entry<?, String> entry : options.entrySet()) {
            Object value = entry.getKey();
            String label = entry.getValue();
            
            CheckBox button = inflateFormComponent(checklist, R.layout.form_checkbox);
            button.setText(label);
            button.setOnCheckedChangeListener(clickListener);
            button.setTag(value);
            checklist.addView(button);
            // Each box is registered separately, so a validation error turns every box's check
            // drawable to the red variant.
            addValidatable(new ButtonValidatable(button, R.drawable.btn_check, R.drawable.btn_check_red));
        }
        
        setView(input);
    }
    
    @Override
    public void refresh(Evaluable scope) {
        super.refresh(scope);
        boolean writable = isWritable();
        LinearLayout checklist = getChecklist();
        // The bound set must not be null, and a box is checked when contains finds its tag value.
        Set<?> selected = item.getValue(scope);
        for (int i = 0; i < checklist.getChildCount(); i++) {
            CheckBox button = (CheckBox) checklist.getChildAt(i);
            Object value = button.getTag();
            button.setChecked(selected.contains(value));
            button.setEnabled(writable);
        }
    }

    public LinearLayout getChecklist() {
        return (LinearLayout)getField();
    }

    @Override
    public boolean hasValue(Evaluable scope) {
        return item.getValue(scope).size() > 0;
    }
    
    @Override
    public int getRequiredValidationMessage() {
        return R.string.validation_select_any;
    }

    @Override
    public boolean update(Evaluable scope) throws ScriptError {
        super.update(scope);
        if (isWritable()) {
            LinearLayout checklist = getChecklist();
            // A TreeSet sorts the values, so the option values must be mutually Comparable.
            // Checking values 3 and 1 stores {1, 3} whatever the box order.
            Set<Object> selected = new TreeSet<Object>();
            for (int i = 0; i < checklist.getChildCount(); i++) {
                CheckBox button = (CheckBox) checklist.getChildAt(i);
                Object value = button.getTag();
                if (button.isChecked()) {
                    selected.add(value);
                }
            }
            // The set is written on every change, including an empty one. hasValue then reports it
            // missing.
            item.setValue(scope, selected);
        }
        return true;
    }

}
