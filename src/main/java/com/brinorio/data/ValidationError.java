/*
 * Describes a failed field validation as a kind plus the arguments its message needs. Each
 * ValidationType holds a String.format template and the number of arguments it takes. The
 * constructor and getMessage both reject a wrong count with IllegalArgumentException. toString
 * renders the message, and equals compares the kind and the arguments element by element.
 */
package com.brinorio.data;

import java.util.Arrays;

public class ValidationError {
  public enum ValidationType {
    ERROR("Unable to set value", 0),
    NOT_PRESENT("Value is required", 0),
    /**
     * The %d templates need an integral argument: TOO_SMALL with 3 renders "Value must be at least
     * 3", and a non-integral argument makes String.format throw.
     */
    TOO_SMALL("Value must be at least %d", 1),
    TOO_LARGE("Value must be at most %d", 1),
    INVALID_NUMBER("Not a valid number", 0),
    INVALID_EMAIL("Not a valid email address", 0),
    INVALID_PHONE_NUMBER("Not a valid phone number", 0),
    INVALID_PHONE_NUMBER_DIGITS("Not a valid phone number - must have 10 digits", 0),
    INVALID_PHONE_NUMBER_START("Not a valid phone number - must start with 0", 0),
    INVALID_ID("Not a valid ID number", 0),
    INVALID_ID_DIGITS("Not a valid ID number - must have 13 digits", 0);

    private String message;
    private int args;
    
    private ValidationType(String message, int args) {
      this.message = message;
      this.args = args;
    }
    
    public String getMessage(Object... args) {
      if (args.length != this.args)
        throw new IllegalArgumentException(this.args + " arguments expected, got " + args.length);
      return String.format(message, args);
    }
  }
  
  private ValidationType type;
  private Object[] args;
  
  public ValidationError(ValidationType type, Object... args) {
    this.type = type;
    this.args = args;
    // The count is checked after the fields are set, but a mismatch still throws, so no object
    // with a wrong count is ever returned.
    if (args.length != type.args)
      throw new IllegalArgumentException(type.args + " arguments expected, got " + args.length);
  }
  
  public Object[] getArgs() {
    return args;
  }
  
  public ValidationType getType() {
    return type;
  }
  
  @Override
  public String toString() {
    return type.getMessage(args);
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ValidationError that = (ValidationError) o;

    if (type != that.type) return false;
    if (!Arrays.equals(args, that.args)) return false;

    return true;
  }
}
