/*
 * String type tagged with a format such as plain, e-mail, number or phone. A format can be looked
 * up by two names, a spec and a subtype, through static maps built from the enum, and an unknown
 * name falls back to plain. Validation appends at most one format-specific error to the parent's
 * list. Rendering right-pads the text to a width given as the format string.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.data.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringType extends Primitive<String> {
	/**
	 * Never null, because the constructor replaces null with PLAIN.
	 */
	private final Format format;

    /**
     * Each constant holds its subtype name, its spec name and whether it is an integer kind. A
     * null name leaves the constant out of that lookup.
     */
    public enum Format {
        PLAIN(null, "text", false),
        EMAIL("email", "text.email", false),
        ADDRESS("address", "text.address", false),
        NAME("name", "text.name", false),
        URL("url", "text.url", false),
        PARAGRAPH("paragraph", "text.paragraph", false),
        SIGNED_NUMBER("signed-number", "number", true),
        UNSIGNED_NUMBER("number", null, true),
        SOUTH_AFRICAN_ID("south-african-id", "number.za_id", true),
    	PHONE_NUMBER("phone-number", "phone", true),
    	PHONE_NUMBER_ZA_CELL(null, "phone.za_cell", true),
    	DECIMAL_NUMBER("decimal-number", "decimal", false),
        PASSWORD("password", "password", false);

		private final String subtype;
        private final String spec;
        private final boolean integer;

		Format(String subtype, String spec, boolean integer) {
			this.subtype = subtype;
            this.spec = spec;
            this.integer = integer;
		}

		public boolean isInteger() {
			return integer;
		}

        public boolean isDecimal() { return this == DECIMAL_NUMBER; }

		public boolean isPhone() {
			return this == PHONE_NUMBER || this == PHONE_NUMBER_ZA_CELL;
		}

		/**
		 * Phone numbers count as unsigned, so isSignedNumber is false for them even though they
		 * are integer formats. SIGNED_NUMBER and DECIMAL_NUMBER are the only formats for which
		 * isSignedNumber is true.
		 */
		public boolean isUnsignedNumber() { return isPhone() || this == UNSIGNED_NUMBER || this == SOUTH_AFRICAN_ID; }

		public boolean isSignedNumber() {
            return (isInteger() || isDecimal()) && !isUnsignedNumber();
        }
    };

    private static Map<String, Format> SPEC_MAPPING = new HashMap<String, Format>();
    private static Map<String, Format> SUBTYPE_MAPPING = new HashMap<String, Format>();

	static {
        // The name "number" means different formats in the two maps: as a spec it gives
        // SIGNED_NUMBER, as a subtype UNSIGNED_NUMBER. PLAIN can only be found by spec, and
        // UNSIGNED_NUMBER only by subtype.
        for (Format format : Format.values()) {
            if (format.spec != null)
                SPEC_MAPPING.put(format.spec, format);
            if (format.subtype != null)
                SUBTYPE_MAPPING.put(format.subtype, format);
        }
    }

	protected StringType() {
		this(Format.PLAIN);
	}

	protected StringType(Format format) {
		super(String.class);

		this.format = format == null ? Format.PLAIN : format;
	}
	
	public static StringType get() {
		return STRING;
	}
	
	public Format getFormat() {
		return format;
	}
	
	public static StringType withSpec(String typeSpec)	{
		// A null name gives the shared plain instance. An unknown name makes the map return null,
		// which the constructor turns into PLAIN, so the result is a new plain instance.
		return typeSpec == null ? get() : new StringType(SPEC_MAPPING.get(typeSpec)); 
	}
	
	public static StringType withSubtype(String subtype) {
		return subtype == null ? get() : new StringType(SUBTYPE_MAPPING.get(subtype));
	}

	@Override
	public List<ValidationError> validate(String value) {
		List<ValidationError> parent = super.validate(value);
		ValidationError error = validateString(value, format);

		List<ValidationError> list;
		// A new list is built so that the list returned by the parent is left unchanged.
		if (error != null) {
			list = new ArrayList<ValidationError>(parent);
			list.add(error);
		} else {
			list = parent;
		}

		return list;
	}

	@Override
	protected String valueToString(String value, String format) {
		if (format != null && format.length() > 0) {
			// A format that is not an integer gives padding 0 and leaves the value as is. For
			// example, format "5" turns "ab" into "ab" followed by three spaces. A zero or
			// negative width adds nothing.
			int padding = safeParseNumber(format, 0);
			value = padRight(value, ' ', padding);
		}
		
		return value;
	}
	
	protected static String padRight(String value, char padCharacter, int minimumLength) {
	    while (value.length() < minimumLength)
	        value = value + padCharacter;
	    return value;
	}

	@Override
	protected Message.Value toPbImplementation(Object value) {
		Message.Value.Builder v = Message.Value.newBuilder();
		v.setType(Message.Value.Type.TEXT);
		v.setText((String) value);
		return v.build();
	}

	@Override
	protected Object fromPbImplementation(Message.Value pb) {
		return pb.hasText() ? pb.getText() : null;
	}
	
	@Override
	public String toString() {
		return "String";
	}
}
