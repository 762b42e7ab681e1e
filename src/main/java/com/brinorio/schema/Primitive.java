/*
 * Base class for the built-in value types and home of their shared instances, the lookups that map
 * a schema type name to one of them, and the string validators chosen by a StringType.Format.
 * validateString picks a validator by format, and each validator returns null when the text passes
 * or one ValidationError for the first check that fails.
 */
package com.brinorio.schema;

import com.brinorio.data.ValidationError;
import com.brinorio.util.IdUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Primitive<T> extends Type<T> {

    /**
     * Basic types
     */
    public static final StringType STRING = new StringType();
    public static final IntegerType INT = new IntegerType();
    public static final DecimalType DECIMAL = new DecimalType();
    /**
     * Must stay after DECIMAL: LocationType's field initializers read DECIMAL while this
     * constructor runs, and an earlier position would leave their type null.
     */
    public static final LocationType LOCATION = new LocationType();
    public static final DateType DATE = new DateType(false);
    public static final DateType DATE_DAY = new DateType(true);
    public static final DateTimeType DATETIME = new DateTimeType();

    /**
     * Attachment types
     */
    public static final AttachmentType PHOTO = new AttachmentType("image/jpeg");
    public static final AttachmentType SIGNATURE = new AttachmentType("image/svg+xml");

    private static final Pattern rfc2822 = Pattern
            .compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");

    protected Primitive(Class<T> klass) {
        super(klass);
    }

    public static Primitive getTypeOld(String name) {
        // Knows date, datetime, decimal, int, string and location; any other name gives null.
        return name.equals("date") ? DATE : name.equals("datetime") ? DATETIME : name
                .equals("decimal") ? DECIMAL : name.equals("int") ? INT : name.equals("string") ? STRING :
                name.equals("location") ? LOCATION : null;
    }

    public static Primitive getType(String name) {
        // Here "date" maps to DATE_DAY, and the names number, integer and text select the numeric
        // and string types.
        return name.equals("date") ? DATE_DAY : name.equals("datetime") ? DATETIME : name
                    .equals("number") ? DECIMAL : name.equals("integer") ? INT : name.equals("text") ? STRING :
                        name.equals("location") ? LOCATION : null;

    }

    public static Primitive getType3_0(String name) {
        // Same names as getType except decimal for number, and "date" gives DATE instead of
        // DATE_DAY.
        return name.equals("date") ? DATE : name.equals("datetime") ? DATETIME : name
                .equals("decimal") ? DECIMAL : name.equals("integer") ? INT : name.equals("text") ? STRING :
                name.equals("location") ? LOCATION : null;
    }

    public static ValidationError validatePhoneNumber(String text, StringType.Format format) {
        try {
            // The whole text must parse as an integer, so an empty string or one with spaces
            // fails, while a leading sign is still allowed by BigInteger.
            new BigInteger(text);
        } catch (NumberFormatException e) {
            return new ValidationError(ValidationError.ValidationType.INVALID_PHONE_NUMBER);
        }
        // For PHONE_NUMBER_ZA_CELL, "0821234567" passes, while "821234567" fails the start check
        // before its length is tested.
        if (format == StringType.Format.PHONE_NUMBER_ZA_CELL) {
            if (!text.startsWith("0")) {
                return new ValidationError(ValidationError.ValidationType.INVALID_PHONE_NUMBER_START);
            }
            if (text.length() != 10) {
                return new ValidationError(ValidationError.ValidationType.INVALID_PHONE_NUMBER_DIGITS);
            }
        }

        return null;
    }

    public static ValidationError validateEmailAddress(String email) {
        Matcher m = rfc2822.matcher(email);
        // matches() requires the whole address to fit the pattern, not just part of it.
        if (m.matches()) {
            return null;
        }
        return new ValidationError(ValidationError.ValidationType.INVALID_EMAIL);
    }

    public static ValidationError validateNumericString(String text, StringType.Format format) {
        // Empty text skips the integer parse, but with SOUTH_AFRICAN_ID it still fails the
        // 13-digit length test.
        if (text.length() > 0) {
            try {
                new BigInteger(text);
            } catch (NumberFormatException e) {
                return new ValidationError(ValidationError.ValidationType.INVALID_NUMBER);
            }
        }

        if (format == StringType.Format.SOUTH_AFRICAN_ID) {
            if (text.length() != 13) {
                return new ValidationError(ValidationError.ValidationType.INVALID_ID_DIGITS);
            }

            // Reached only with exactly 13 characters; IdUtils decides whether they form a valid
            // ID.
            IdUtils.IdComponents result = IdUtils.parse(text);

            if (!result.isValid()) {
                return new ValidationError(ValidationError.ValidationType.INVALID_ID);
            }
        }

        return null;
    }

    public static ValidationError validateDecimalString(String text, StringType.Format format) {
        // Empty text passes; otherwise anything BigDecimal parses is accepted, such as "1.5" or
        // "1e3".
        if (text.length() > 0) {
            try {
                new BigDecimal(text);
            } catch (NumberFormatException e) {
                return new ValidationError(ValidationError.ValidationType.INVALID_NUMBER);
            }
        }
        return null;
    }

    public static ValidationError validateString(String text, StringType.Format format) {
        // The format must be non-null; phone, integer and decimal checks are tried in that order
        // before email, and any other format passes.
        if (format.isPhone()) {
            return validatePhoneNumber(text, format);
        } else if (format.isInteger()) {
            return validateNumericString(text, format);
        } else if (format.isDecimal()) {
            return validateDecimalString(text, format);
        } else if (format == StringType.Format.EMAIL) {
            return validateEmailAddress(text);
        }
        else {
            return null;
        }
    }
}
