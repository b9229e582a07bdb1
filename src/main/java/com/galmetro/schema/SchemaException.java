/*
 * Checked exception for schema analysis errors, offering every message-and-cause constructor
 * combination of Exception.
 */
package com.galmetro.schema;

public class SchemaException extends Exception {
  public SchemaException() {
    super();
  }

  public SchemaException(String message) {
    super(message);
  }

  public SchemaException(String message, Throwable cause) {
    super(message, cause);
  }

  public SchemaException(Throwable cause) {
    super(cause);
  }
}
