/*
 * A radio-button variant of the single-choice input that adds nothing to the checks its parent
 * makes.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;

public class SingleChoiceRadioItem extends SingleChoiceItem {
    public SingleChoiceRadioItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label, bind);
    }
}
