/*
 * Serializable pair of public type and value strings, both null until assigned.
 */
package com.galmetro.schema;

public class AttributePair implements java.io.Serializable {
  public String type;
  public String value;
}
