/*
 * Unchecked exception with an optional message, needing no throws clause.
 */
package com.brinorio.data;

public class UndefinedTypeException extends RuntimeException {
  public UndefinedTypeException() {
    super();
  }
  public UndefinedTypeException(String message) {
    super(message);
  }
}
