/*
 * Unchecked exception that wraps a cause, optionally with a message, without needing throws
 * clauses.
 */
package com.philips.decepticons.utils;

public class RuntimeExecutionException extends RuntimeException {

  public RuntimeExecutionException(Throwable cause) {
    super(cause);
  }
  
  public RuntimeExecutionException(String message, Throwable cause) {
    super(message, cause);
  }

}
