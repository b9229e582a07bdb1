/*
 * Fulfils the SchemaAnalysis contract without holding any state: every setter and add method
 * discards its argument and every getter returns null, so the inherited document-building methods
 * get null from each lookup.
 */
package com.galmetro.schema;

import java.util.Iterator;
import java.util.Map;

public class DatabaseSchemaAnalysis extends SchemaAnalysis {
  /**
   * The URL given here, and the driver given to setJDBCDriver, are not kept in any field.
   */
  public void setDbURL(String db_url) {
  }

  public void setJDBCDriver(String driver) {
  }

  protected void addPossibleRootElement(String root_element) {
  }

  /**
   * Returns null, not an empty iterator, so callers must check for null before calling hasNext.
   */
  public Iterator getPossibleRootIterator() {
    return null;
  }

  public ElementDefinition getElementUsingParent(String parent_name,
      String element_name) throws SchemaException {
    return null;
  }

  protected void addExternalSchemaLocation(String schema_name, String location) {
  }

  public Map getExternalSchemaLocations() {
    return null;
  }

  public ElementDefinition getGlobalElementByName(String element_name) {
    return null;
  }

  protected ElementDefinition getLocalElementByName(String element_name) {
    return null;
  }

  protected void addElementDefinition(ElementDefinition element_definition) {
  }

  protected void addLocalElementDefinition(ElementDefinition element_definition) {
  }

  protected void addTypeDefinition(TypeDefinition type_definition) {
  }

  public TypeDefinition getTypeDefinition(String name) {
    return null;
  }

  protected void setNamespaces(Map namespace_map) {
  }

  protected Map getNamespaces() {
    return null;
  }

  protected void setTargetNamespace(String target_namespace) {
  }

  protected String getTargetNamespace() {
    return null;
  }

  protected void setSchemaFilename(String schema_filename) {
  }

  public String getSchemaFilename() {
    return null;
  }

  /**
   * Returns null instead of throwing, whereas InMemorySchemaAnalysis throws unless exactly one
   * root was added.
   */
  public String getUniqueRoot() throws SchemaException {
    return null;
  }
}
