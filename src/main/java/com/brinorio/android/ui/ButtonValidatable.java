/*
 * Shows a validation error on a compound button by switching its button drawable between two
 * resource ids.
 */
package com.brinorio.android.ui;

import android.widget.CompoundButton;

public class ButtonValidatable implements Validatable {
  
  private CompoundButton view;
  private int normalBackground;
  private int errorBackground;
  private boolean error;
  
  public ButtonValidatable(CompoundButton view, int normalBackground, int errorBackground) {
    this.view = view;
    this.normalBackground = normalBackground;
    this.errorBackground = errorBackground;
  }
  
  @Override
  public void setError(boolean error) {
    this.error = error;
    
    updateState();
  }
  
  private void updateState() {
    if(error) {
      // Both states load the drawable from a resource id, so each constructor argument must name a
      // drawable resource.
      view.setButtonDrawable(errorBackground); 
    } else {
      view.setButtonDrawable(normalBackground);
    }
  }
}
