/*
 * Calls shared by dialog fragments: getting the fragment manager, showing with or without a
 * manager and tag, hiding and dismissing.
 */
package com.brinorio.android.ui;

import android.support.v4.app.FragmentManager;

public interface DialogFragmentInterface
{

    public FragmentManager getFragmentManager();

    public void dismiss();
    
    public void show(FragmentManager fragmentManager, String dialogTag);
    
    public void show();
    
    public void hide();

}
