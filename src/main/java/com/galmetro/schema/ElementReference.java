package com.galmetro.schema;

/**
 * Represents a reference to an element.
 */
public class ElementReference implements java.io.Serializable {
  /**
   * These fields are protected so same-package code such as SchemaAnalysisTest can read them
   * without the getters.
   */
  protected String name;
  protected String type;
  protected int min_occurs;
  protected int max_occurs;
  /**
   * When the prefix is non-null, SchemaAnalysis creates the element with createElementNS using
   * namespace_uri and "prefix:name". When it is null, a plain element is created and the URI is
   * not used.
   */
  private String namespace_prefix;
  private String namespace_uri;

  /**
   * The name of the element being referenced.
   */
  public String getName() {
    return name;
  }

  /**
   * The name of the type being referenced.
   */
  public String getType() {
    return type;
  }

  /**
   * The value of the minOccurs attribute.
   */
  public int getMinOccurs() {
    return min_occurs;
  }

  /**
   * The value of the maxOccurs attribute
   */
  public int getMaxOccurs() {
    return max_occurs;
  }

  /**
   * This is the namespace prefix that should be used when represent this element
   * ref in a document along with the element name.
   */
  public String getNamespacePrefix() {
    return namespace_prefix;
  }

  public void setNamespacePrefix(String namespace_prefix) {
    this.namespace_prefix = namespace_prefix;
  }

  public String getNamespaceURI() {
    return namespace_uri;
  }

  public void setNamespaceURI(String namespace_uri) {
    this.namespace_uri = namespace_uri;
  }
}
