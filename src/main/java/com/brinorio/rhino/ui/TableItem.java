/*
 * A group of info items shown as a table, with optional headings for the label column and the
 * value column.
 */
package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

public class TableItem extends ItemGroup<InfoItem> {
    
    private FormatString labelHeading;
    private FormatString valueHeading;
    
    public TableItem(View view) {
        super(view);
    }
    
    public FormatString getLabelHeading() {
        return labelHeading;
    }
    
    public void setLabelHeading(FormatString labelHeading) {
        this.labelHeading = labelHeading;
    }
    
    public FormatString getValueHeading() {
        return valueHeading;
    }
    
    public void setValueHeading(FormatString valueHeading) {
        this.valueHeading = valueHeading;
    }
    
    /**
     * The headings count only as a pair: if either one is null, the table reports no heading.
     */
    public boolean hasHeading() {
        return labelHeading != null && valueHeading != null;
    }
}
