/*
 * Shows a single choice as a RadioGroup with one button per valid option. constructView gives the
 * buttons ids 0, 1, 2… in the options map's iteration order and fills idMap and valueMap to
 * translate between bound values and button ids. refresh checks the button for the current value
 * with autoChange set, so the change listener does not write it back. A user click runs
 * updateAndValidate, and update writes the mapped value of the checked button into the binding.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ButtonValidatable;
import com.brinorio.android.ui.InputField;
import com.brinorio.rhino.ui.SingleChoiceRadioItem;

import java.util.HashMap;
import java.util.Map;

public class RadioBoxImpl extends InputWidget<SingleChoiceRadioItem> {
   /**
    * idMap and valueMap are filled together in constructView and are inverses of each other.
    */
   private Map<Object, Integer> idMap = new HashMap<Object, Integer>();
   private Map<Integer, Object> valueMap = new HashMap<Integer, Object>();
   /**
    * True only while refresh changes the check state itself, so the listener can tell those
    * changes from user clicks.
    */
   private boolean autoChange = false;

   public RadioBoxImpl(WidgetEnvironment environment, SingleChoiceRadioItem item) {
      super(environment, item);
   }

   public void constructView(ViewGroup parent) {
      super.constructView(parent);
      InputField inputField = inflateFormComponent(parent, R.layout.form_radio_group);

      RadioGroup radioGroup = (RadioGroup) inputField.getField();
      Map<Object, String> options = item.getValidOptions();
      idMap.clear();
      // Ids follow the iteration order of getValidOptions: the first option gets id 0, the next 1,
      // and so on.
      int id = 0;
      for (Map.Entry<Object, String> entry : options.entrySet()) {
         Object value = entry.getKey();
         String label = entry.getValue();
         RadioButton button = inflateFormComponent(radioGroup, R.layout.form_radio_button);
         button.setText(label);
         button.setId(id);
         idMap.put(value, id);
         valueMap.put(id, value);
         radioGroup.addView(button);
         addValidatable(new ButtonValidatable(button, R.drawable.btn_radio, R.drawable.btn_radio_red));
         id++;
      }
      radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Changes made by refresh are skipped; only user clicks trigger updateAndValidate.
            if (!autoChange) {
               updateAndValidate();
            }
         }
      });
      setView(inputField);
   }

   public int getRequiredValidationMessage() {
      return R.string.validation_select_one;
   }

   public void refresh(Evaluable scope) {
      super.refresh(scope);
      boolean enabled = isWritable();
      autoChange = true;
      try {
         Object value = item.getValue(scope);
         RadioGroup rg = getRadioGroup();
         Integer id = idMap.get(value);
         // A null value, or a value with no button, clears the group through check(-1).
         if (id == null) {
            rg.check(-1);
         } else {
            rg.check(id);
         }
         for (int i = 0; i < rg.getChildCount(); i++) {
            rg.getChildAt(i).setEnabled(enabled);
         }
      } finally {
         // Runs in finally so that an exception in refresh cannot leave user clicks ignored.
         autoChange = false;
      }
   }

   public boolean hasValue(Evaluable scope) {
      return item.getValue(scope) != null;
   }

   public RadioGroup getRadioGroup() {
      return (RadioGroup) getView().getField();
   }

   public boolean update(Evaluable scope) throws ScriptError {
      super.update(scope);
      if (isWritable()) {
         RadioGroup group = getRadioGroup();
         // With nothing checked this is -1, which valueMap has no entry for, so null is written
         // and the binding is cleared.
         int checkedId = group.getCheckedRadioButtonId();
         Object value = valueMap.get(checkedId);
         scope.evaluate(item.getBinding(), value);
         // Returns true whenever the field is writable, even if the value did not change.
         return true;
      }
      return false;
   }
}
