/*
 * Thrown by FeatureExtractor when the native library has not been marked as loaded.
 */
package com.torvemex.afplib;

public class LibraryLoadingException extends Exception {
  public LibraryLoadingException() {
    super("LibraryLoadingException");
  }
}
