/*
 * Describes an editable picture capture field bound to an attachment, with a source that defaults
 * to camera and an optional onCapture script. getAttachmentType is shared with SignatureItem to
 * check a binding's type and media type.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.AttachmentType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

public class PictureItem extends ViewItem {

	private String bind;
	private String source;
	private AttachmentType type;
	private String onCapture;

	public PictureItem(View view, FormatString label, String bind, String source) throws CodeError {
		super(view, label);
		this.bind = bind;
		this.source = source == null ? "camera" : source;
		type = getAttachmentType(view.getExpressionType(bind), bind, "image/jpeg");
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

	public String getSource() {
		return source;
	}

	public static AttachmentType getAttachmentType(Type type, String bind, String mediaType) throws CodeError {
		if (type == null) {
			throw new UndefinedError(bind);
		}
		if (!(type instanceof AttachmentType)) {
			throw new UndefinedError(bind, "is not an attachment");
		}
		AttachmentType a = (AttachmentType) type;
		if (mediaType != null) {
			String t = a.getMediaType();
			if (!t.equals(mediaType) && !t.equals("image/*")) {
				throw new CodeError("Only media=\"" + mediaType + "\" is supported.");
			}
		}
		return a;
	}

}
