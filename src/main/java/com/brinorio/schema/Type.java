package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.ScriptError;
import com.brinorio.data.ValidationError;

import java.util.Collections;
import java.util.List;

public abstract class Type<T> {
	public static final Message.Value PB_NULL = Message.Value.newBuilder().setType(Message.Value.Type.NULL).build();

	private Class<T> klass;
	
	protected Type(Class<T> klass) {
		this.klass = klass;
	}

	/**
	 * Gets the type of the values.
	 * @return	The Java type of the field's value.
	 */
	public Class<T> getValueClass() {
		return klass;
	}
	
	/**
	 * Gets a property/field/attribute of this type.
	 * @param key	The name of the property/field/attribute.
	 * @return	The property/field/attribute or <code>null</code> if no such thing exists.
	 */
	public Variable getAttribute(String key) {
		return null;
	}
		
	/**
	 * Unknown attributes are treated as not writable.
	 */
	public final boolean isWritable(String key) {
		Variable attribute = getAttribute(key);
		return attribute != null ? attribute.isWritable() : false;
	}

	/**
	 * Casts the value to the field's type.
	 * @param value			The value to test.
	 * @throws ScriptError	The <var>value</var> is not the field's type.
	 */
	public T checkType(Object value) throws ScriptError {
		// Null passes for every type and is returned as null.
		if (value == null)
			return null;

		// Throws rather than converting, so e.g. an Integer given to a String type is rejected.
		if (!klass.isInstance(value))
			throw new ScriptError(klass + " expected, not " + value.getClass());

		return cast(value);
	}

	/**
	 * Validates a value against the field definition.  By default, every value is considered valid.
	 * @param value	A non-null instance to validate.
	 * @return		A list of validation errors
	 */
	public List<ValidationError> validate(T value) {
		return Collections.emptyList();
	}

	/**
	 * Like checkType, null counts as the correct type.
	 */
	public boolean isCorrectType(Object value) {
		return value == null ? true : klass.isInstance(value);
	}

	/**
	 * Gets the string representation of a value.
	 * @param value		The value to represent.
	 * @param format	The format to use, which may be ignored.
	 * @return			The string.
	 */
	public String toString(Object value, String format) {
		// A value of the wrong type or null renders as an empty string instead of failing.
		T castedValue = getValue(value);
		return castedValue == null ? "" : valueToString(castedValue, format);
	}

	protected String valueToString(T value, String format) {
		return value.toString();
	}

	/**
	 * Unchecked cast of a value presumed to be of this type.
	 * @param value		A value presumed to be of this type.
	 * @return			The value as the correct type.
	 */
	@SuppressWarnings("unchecked")
	public T cast(Object value) {
		return (T)value;
	}
	
	/**
	 * Gets the value, if it is the correct type.
	 * @param value		The value to be converted.
	 * @return			The value as the correct type or <code>null</code> if it is not.
	 */
	public T getValue(Object value) {
		// Returns null for a wrong type rather than throwing, unlike checkType.
		return (value != null && klass.isInstance(value)) ? cast(value) : null;
	}
	
	protected int safeParseNumber(String format, int defaultValue) {
		try {
			// Used to read numeric formats; any unparsable text, including empty, yields the
			// default.
			return Integer.parseInt(format);
		} catch (NumberFormatException exception) {
			return defaultValue;
		}
	}

	public final Message.Value toPb(Object value) {
		// Subclasses never see null; it is always encoded as PB_NULL.
		return value == null ? PB_NULL : toPbImplementation(value);
	}
	
	public final Object fromPb(Message.Value pb) {
		return (pb == null || pb.getType() == Message.Value.Type.NULL) ? null : fromPbImplementation(pb);
	}
	
	/**
	 * Types that cannot be serialized keep this default and throw when given a non-null value.
	 */
	protected Message.Value toPbImplementation(Object value) {
		throw new UnsupportedOperationException();
	}
	
	protected Object fromPbImplementation(Message.Value pb) {
		throw new UnsupportedOperationException();
	}
}
