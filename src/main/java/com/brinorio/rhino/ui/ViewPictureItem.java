package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.AttachmentType;

public class ViewPictureItem extends ViewItem {
    private String bind;
    private AttachmentType type;

    /*
     * @param bind the binding to the Attachment
     */
    public ViewPictureItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label);
        this.bind = bind;

        // Reuse PictureItem's logic to resolve the attachment type
        this.type = PictureItem.getAttachmentType(view.getExpressionType(bind), bind, "image/jpeg" );
    }

    @Override
    public String getBinding() {
        return bind;
    }
}
