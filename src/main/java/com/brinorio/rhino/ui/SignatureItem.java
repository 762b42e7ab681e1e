package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.AttachmentType;

public class SignatureItem extends ViewItem {

	private String bind;
	private String onCapture;
	private AttachmentType type;

	public SignatureItem(View view, FormatString label, String bind) throws CodeError {
		super(view, label);
		this.bind = bind;
		type = PictureItem.getAttachmentType(view.getExpressionType(bind), bind, "image/svg+xml");
	}

	public String getOnCapture() {
		return onCapture;
	}

	public void setOnCapture(String onCapture) {
		this.onCapture = onCapture;
	}

	@Override
	public String getBinding() {
		return bind;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

}
