/*
 * Shows a validation error on any view by switching its background to a resource and back to the
 * drawable it had when wrapped.
 */
package com.brinorio.android.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

public class BackgroundValidatable implements Validatable {
  
  private View view;
  private Drawable normalBackground;
  private int errorBackground;
  private boolean error;
  
  public BackgroundValidatable(View view, int errorBackground) {
    this.view = view;
    
    // Captured once, so a background set on the view later is replaced by this one when the error
    // clears.
    this.normalBackground = view.getBackground();
    this.errorBackground = errorBackground;
  }
  
  @Override
  public void setError(boolean error) {
    this.error = error;
    
    updateState();
  }
  
  private void updateState() {
    if(error) {
      view.setBackgroundResource(errorBackground); 
    } else {
      view.setBackgroundDrawable(normalBackground);
    }
  }
}
