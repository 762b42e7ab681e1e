/*
 * Form input that starts a barcode scan through ZXing's IntentIntegrator and keeps the scanned
 * text as its value. A click on the button claims the integrator's request code with the
 * environment and launches the scanner. The answer arrives in onActivityResult, and
 * barcodeReceived stores the text, runs updateAndValidate and queues the item's onScan script.
 * refresh reloads the prompt, the stored value and the label, and update writes the value back to
 * the item's binding only when the widget is writable.
 */
package com.brinorio.android.widgets;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.Validatable;
import com.brinorio.log.Logger;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.BarcodeItem;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class BarcodeImpl extends InputWidget<BarcodeItem> {

    private static final Logger log = Logger.get("BarcodeImpl");
    
    private View button;
    
    private String prompt;
    
    /**
     * Value read from the binding in refresh or taken from the last scan. update writes it back to
     * the binding.
     */
    private Object barcode;

    public BarcodeImpl(WidgetEnvironment environment, BarcodeItem item) {
        super(environment, item);
    }

    @Override
    public void constructView(ViewGroup parentView) {
        setView(inflateFormComponent(parentView, R.layout.form_barcode_button));
    }

    @Override
    public void setView(View view) {
        button = view.findViewById(R.id.form_barcode_button);
        // The layout's button must implement Validatable, since it is cast here, so that
        // validation errors highlight it.
        addValidatable((Validatable)button);
        super.setView(view);
        
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateScan();
            }
        };
        button.setOnClickListener(listener);
    }

    @SuppressWarnings("deprecation")
    protected void initiateScan() {
        // Registers this widget against IntentIntegrator's request code before the scanner starts,
        // because the scan result comes back in onActivityResult under that code.
        environment.claimRequestCode(this, IntentIntegrator.REQUEST_CODE, null);
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setPrompt(prompt);
        integrator.setDesiredBarcodeFormats(item.getBarcodeTypeSet());
        integrator.autoWide();
        // A duration of zero makes the scanner return as soon as it reads a code, without showing
        // the result first.
        integrator.setResultDisplayDuration(0L);
        int[] eanExtensions = item.getEanExtensions();
        if (eanExtensions != null) {
            // Passed only when the item lists allowed extensions. The scanner then may report an
            // extension that onActivityResult appends.
            integrator.addExtra("ALLOWED_EAN_EXTENSIONS", eanExtensions);
        }
        integrator.initiateScan();
    }

    @Override
    public void refresh(Evaluable scope) {
        super.refresh(scope);
        if (item.getPrompt() != null) {
            prompt = item.getPrompt().format(scope);
        } else {
            prompt = null;
        }
        // Evaluates the binding in the environment's scope, not in the scope passed in, so a scan
        // in progress is overwritten by the stored value on each refresh.
        barcode = environment.getScope().evaluate(item.getBinding());
        if (item.getBinding() != null) {
            button.setEnabled(isWritable());
        } else {
            // With no binding there is nothing to write, but the button stays usable because a
            // scan can still trigger the onScan script.
            button.setEnabled(true);
        }
        TextView label = (TextView)view.findViewById(R.id.form_barcode_label);
        // Falls back to the scan_barcode string when the item gives no label.
        label.setText(LabeledWidget.getLabel(item, scope, getContext().getString(R.string.scan_barcode)));
    }

    @Override
    public boolean hasValue(Evaluable scope) {
        return scope.evaluate(item.getBinding()) != null;
    }

    @Override
    public boolean update(Evaluable scope) throws ScriptError {
        super.update(scope);
        // Read-only widgets leave the binding untouched, yet this always returns true.
        if (isWritable()) {
            scope.evaluate(item.getBinding(), barcode);
        }
        return true;
    }
    
    private void notifyListeners(String contents, byte[] rawBytes) {
        String listener = item.getOnScan();
        // Nothing is queued when the item has no onScan script, but the value is still stored and
        // validated.
        if (listener != null) {
            if (rawBytes != null) {
                // Raw bytes are passed to the script as Base64 text; the default encoding adds
                // line breaks.
                String binary = Base64.encodeToString(rawBytes, Base64.DEFAULT);
                environment.queueAction(new FunctionCall(listener, contents, binary));
            } else {
                environment.queueAction(new FunctionCall(listener, contents));
            }
        }
    }

    /**
     * The barcode has been scanned.
     */
    protected void barcodeReceived(String contents, byte[] rawBytes) {
        // The value is stored and validated before the script call is queued.
        barcode = contents;
        updateAndValidate();
        notifyListeners(contents, rawBytes);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Returns null when the request code is not IntentIntegrator's, so unrelated results are
        // ignored. Null contents mean the scan was cancelled and leave the value unchanged.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String result = scanResult.getContents();
            if (result != null) {
                if (intent != null) {
                    String ean = intent.getStringExtra("SCAN_RESULT_UPC_EAN_EXTENSION");
                    if (ean != null && item.getEanExtensions() != null) {
                        // The extension is joined with a comma, so contents "012345678905" with
                        // extension "12" become "012345678905,12". This happens only when the item
                        // allows extensions.
                        result += "," + ean;
                    }
                }
                
                // No raw bytes are passed on this path, so the onScan script receives only the
                // text.
                barcodeReceived(result, null);
            }
        }
    }
}
