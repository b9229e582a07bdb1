package com.galmetro.schema;

/**
 * Represents the definition of an element: its name and the name of its type.
 */
public class ElementDefinition implements java.io.Serializable {
  /**
   * These fields are protected so same-package code such as SchemaAnalyser can read and set them
   * without getters.
   */
  protected String name;
  protected String type;
  /**
   * Set when a local declaration of this element carries its own anonymous type.
   */
  protected boolean has_local_definitions;

  public ElementDefinition(String name, String type) {
    this.name = name;
    this.type = type;
  }

  /**
   * The name of the element being defined.
   */
  public String getName() {
    return name;
  }

  /**
   * The name of the element's type.
   */
  public String getType() {
    return type;
  }
}
