/*
 * Pairs an integer error code with the exception that caused it.
 */
package com.obvifen.model2;

public class ErrorResult {
  public ErrorResult(int code, Exception cause) {
    this.code = code;
    this.cause = cause;
  }
  public int code;
  public Exception cause;
}
