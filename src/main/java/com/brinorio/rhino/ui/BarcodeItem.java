/*
 * Describes an editable barcode-scanning field in a view. It holds an optional binding expression,
 * a prompt, a scan callback string, the allowed barcode formats and the EAN add-on extensions. The
 * constructor normalizes the format list. When a binding is given, the constructor resolves its
 * type through the view, so an unknown expression fails at construction. The two derived getters
 * split the stored comma-separated strings each time they are called.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BarcodeItem extends ViewItem {
	
    private String bind;
    private String barcodeTypes;
    private String extensions;
    private FormatString prompt;
    private String onScan;
    private Type type;

    public BarcodeItem(View view, FormatString label, String binding, FormatString prompt, String barcodeType, String extensions) throws CodeError {
        super(view, label);
        this.bind = binding;
        this.prompt = prompt;
        // With no format given, three formats are used as the default list; the literal ALL is
        // stored as null, so getBarcodeTypeSet returns null rather than a set.
        if (barcodeType == null) {
            barcodeTypes = "QR_CODE,CODE_39,CODE_128";
        } else if (barcodeType.equals("ALL")) {
            barcodeTypes = null;
        } else {
        	barcodeTypes = barcodeType;
        }
        
        this.extensions = extensions;
        // A null binding is accepted and leaves type null; only a binding the view cannot type
        // raises UndefinedError.
        if (binding != null) {
        	type = view.getExpressionType(binding);
        	if (type == null) {
	            throw new UndefinedError(binding);
	        }
        }
    }
    
    public String getOnScan() {
		return onScan;
	}

	public void setOnScan(String onScan) {
		this.onScan = onScan;
	}
	
    @Override
    public String getBinding() {
    	return bind;
    }

    public FormatString getPrompt() {
		return prompt;
	}

    @Override
    public boolean isEditable() {
    	return true;
    }
    
    /**
     * Scans the comma-separated extensions for exact EAN_2 and EAN_5 tokens and ignores any
     * others, returning the matches in ascending order. For example, "EAN_5,EAN_2" gives {2, 5}
     * and "EAN_5" gives {5}, while null or no matching token gives null. Tokens are not trimmed,
     * so " EAN_2" does not match.
     */
    public int[] getEanExtensions() {
        int[] eans = null;
        if (extensions != null) {
            boolean has2 = false;
            boolean has5 = false;
            for (String e : extensions.split(",")) {
                if (e.equals("EAN_2")) {
                    has2 = true;
                } else if (e.equals("EAN_5")) {
                    has5 = true;
                }	
            }
            if (has2 && has5) {
                eans = new int[]{2, 5};
            } else if (has2) {
                eans = new int[]{2};
            } else if (has5) {
                eans = new int[]{5};
            }
        }
        return eans;
    }

    public Set<String> getBarcodeTypeSet() {
        // Each call builds a fresh set, so changing it does not affect the item; duplicate names
        // in the string collapse into one entry.
        return barcodeTypes == null ? null : new HashSet<String>(Arrays.asList(barcodeTypes.split(",")));
    }
	
}
