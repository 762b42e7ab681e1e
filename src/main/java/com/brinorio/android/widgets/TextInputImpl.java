/*
 * Keeps an EditText and a text input item's bound value in step in both directions. setView picks
 * the keyboard from the item's format, registers the field's background as its validatable, and
 * adds a watcher that calls updateAndValidate after user edits. refresh writes the bound value
 * into the field only when it is not equivalent to what is shown. update writes the typed text
 * back only when the item is writable and the text is not equivalent. Both directions use
 * isEquivalentValue, so one direction does not set off the other.
 */
package com.brinorio.android.widgets;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.BackgroundValidatable;
import com.brinorio.rhino.ui.TextInputItem;
import com.brinorio.schema.StringType;

/**
 * A text field bound to a text, integer or decimal value. The keyboard follows the field's
 * format; every edit is written back and validated.
 */
public class TextInputImpl extends InputWidget<TextInputItem> {
    private EditText editText;
    /**
     * Set while refresh writes the text in code, so the watcher does not write it back.
     */
    private boolean autoChange = false;

    public TextInputImpl(WidgetEnvironment environment, TextInputItem item) {
        super(environment, item);
    }

    @Override
    public void constructView(ViewGroup parent) {
        super.constructView(parent);
        setView(inflateFormComponent(parent, R.layout.form_text_input));
    }

    @Override
    public void setView(View view) {
        editText = (EditText) view.findViewById(R.id.form_text_input_field);
        // Every text input's field has the same id; refresh draws the text from the variables.
        editText.setSaveEnabled(false);
        editText.setInputType(getInputType(item.getFormat()));
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (!autoChange) {
                    // Each keystroke runs updateAndValidate, so the binding and error state follow
                    // the text as it is typed.
                    updateAndValidate();
                }
            }
        });
        // Errors are shown by swapping the field's background to textfield_error.
        addValidatable(new BackgroundValidatable(editText, R.drawable.textfield_error));
        super.setView(view);
    }

    private static int getInputType(StringType.Format format) {
        // Any format without a case here gets TYPE_CLASS_TEXT with no variation. Example:
        // DECIMAL_NUMBER allows both a decimal point and a sign, so "-3.5" can be typed, while
        // UNSIGNED_NUMBER and SOUTH_AFRICAN_ID allow digits only.
        switch (format) {
        case EMAIL:
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        case ADDRESS:
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
        case NAME:
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        case URL:
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        case PARAGRAPH:
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        case SIGNED_NUMBER:
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        case UNSIGNED_NUMBER:
        case SOUTH_AFRICAN_ID:
            return InputType.TYPE_CLASS_NUMBER;
        case PHONE_NUMBER:
        case PHONE_NUMBER_ZA_CELL:
            // Both phone formats share the phone dial pad.
            return InputType.TYPE_CLASS_PHONE;
        case DECIMAL_NUMBER:
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED;
        case PASSWORD:
            // The password variation masks the characters on screen.
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        default:
            return InputType.TYPE_CLASS_TEXT;
        }
    }

    @Override
    public void refresh(Evaluable scope) {
        super.refresh(scope);
        String value = item.getTextValue(scope);
        // An equivalent value (such as "1.0" for 1) keeps what the user typed and the cursor.
        if (!item.isEquivalentValue(editText.getText().toString(), value)) {
            autoChange = true;
            // The finally block lowers the flag even if setText throws. If it stayed raised, later
            // user edits would never be written back.
            try {
                editText.setText(value);
            } finally {
                autoChange = false;
            }
        }
        // A read-only binding still shows its value but cannot be edited.
        editText.setEnabled(isWritable());
        // A null placeholder clears any hint left from an earlier refresh.
        editText.setHint(item.getPlaceholder() == null ? null : item.getPlaceholder().format(scope));
    }

    @Override
    protected boolean update(Evaluable scope) throws ScriptError {
        String text = editText.getText().toString();
        // Returns true only when setTextValue actually ran. A read-only item or equivalent text
        // changes nothing and returns false.
        if (isWritable() && !item.isEquivalentValue(text, item.getTextValue(scope))) {
            item.setTextValue(scope, text);
            return true;
        }
        return false;
    }
}
