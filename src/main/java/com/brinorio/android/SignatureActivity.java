/*
 * Collects a handwritten signature on a screen with dimmed or hidden system bars and hands it back
 * to the calling activity as a result. onCreate sets the layout, shows a title taken from the
 * intent or a default string, and wires the cancel, clear and sign buttons to private methods that
 * act on the SignatureView from the layout. Signing returns RESULT_OK, adding SVG and path extras
 * only when a signature was drawn, while cancelling returns RESULT_CANCELED with no intent.
 */
package com.brinorio.android;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brinorio.android.ui.SignatureView;

import org.holoeverywhere.app.Activity;

public class SignatureActivity extends Activity{
	
	private SignatureView signature;
	
	private void hideSystemBar() {
		// SYSTEM_UI_FLAG_LOW_PROFILE needs API 14, so below API 14 the activity falls back to
		// full-screen mode instead of dimming.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			hideSystemBarICS();
		else
			getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void hideSystemBarICS() {
		View decorView = getWindow().getDecorView();
		// Dim the system bars.
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);
	}

	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);
		hideSystemBar();
		Intent i = getIntent();
		// A missing intent, a missing extra and an empty string all fall back to the sign_below
		// text.
		String title = null;
		if (i != null)
			title = i.getStringExtra("com.brinorio.extra.title");
		if (title == null || title.equals(""))
			title = getString(R.string.sign_below);
		TextView label = (TextView) this.findViewById(R.id.signature_label);
		label.setText(title);
		
		View cancel = findViewById(R.id.button_cancel);
		View clear = findViewById(R.id.button_clear);
		View sign = findViewById(R.id.button_sign);
		// The listeners only fire on later clicks, so they can rely on the signature field
		// assigned at the end of onCreate.
		cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				SignatureActivity.this.cancel();
				
			}
		});
		
		clear.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				SignatureActivity.this.clear();
				
			}
		});
		
		sign.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				SignatureActivity.this.sign();
				
			}
		});
		signature = (SignatureView) findViewById(R.id.signature_area);
	}
	
    private void clear() {
		signature.clear();
	}

	private void sign() {
    	Intent result = new Intent();
    	// With nothing drawn the result is still RESULT_OK but carries neither extra, so callers
    	// must check for the extras rather than the result code alone.
    	if (signature.hasSignature()) {
	    	// The SVG is rendered at the fixed size 400 by 200, whatever the size of the on-screen
	    	// area.
	    	result.putExtra("com.brinorio.result.svg", 
	    			signature.getSvg(400, 200));
	    	result.putExtra("com.brinorio.result.path", 
	    			signature.getPath());
    	}
    	setResult(RESULT_OK, result);
    	finish();
    }
    
    private void cancel() {
    	setResult(RESULT_CANCELED);
    	finish();
    }
}
