package com.philips.decepticons.utils;

/**
 * Checked failure of a step of the run.
 */
public class ExecutionException extends Exception {

  public ExecutionException(String message) {
    super(message);
  }

  public ExecutionException(String message, Throwable cause) {
    super(message, cause);
  }

}
