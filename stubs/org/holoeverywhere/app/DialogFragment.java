/*
 * Stand-in for HoloEverywhere's DialogFragment: the support library's, with dialogs of the
 * stand-in Dialog class.
 */
package org.holoeverywhere.app;

import android.os.Bundle;

public class DialogFragment extends android.support.v4.app.DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }
}
