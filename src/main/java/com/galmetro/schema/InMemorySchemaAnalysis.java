/*
 * Holds a schema analysis in collections owned by this object, filled through the protected add
 * and set methods and read by the getters that SchemaAnalysis's document-building code calls.
 * Global and local element definitions are kept in separate lists, and each add also appends to a
 * combined list. Type definitions are keyed by name, so a later type with the same name replaces
 * the earlier one. Because it is Serializable, a populated analysis can be written out with
 * ObjectOutputStream and read back.
 */
package com.galmetro.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Holds the schema analysis in memory.
 */
public class InMemorySchemaAnalysis extends SchemaAnalysis 
                                    implements java.io.Serializable {
  /**
   * Kept in insertion order; duplicates are allowed and count toward getUniqueRoot's size check.
   */
  private ArrayList possible_root_elements = new ArrayList();
  private LinkedList element_definitions = new LinkedList();
  private HashMap type_definitions = new HashMap();
  private Map namespace_map = new HashMap();
  private LinkedList local_element_definitions = new LinkedList();
  private LinkedList all_element_definitions = new LinkedList();
  private String target_namespace = null;
  private String target_namespace_attr = null;
  private String schema_file_name = null;
  private HashMap schema_locations = new HashMap();

  protected void addPossibleRootElement(String root_element) {
    possible_root_elements.add(root_element);
  }

  public Iterator getPossibleRootIterator() {
    return possible_root_elements.iterator();
  }

  protected void addExternalSchemaLocation(String key, String location) {
    // The first location recorded for a key wins; later calls with the same key are ignored.
    if (!schema_locations.containsKey(key)) {
      schema_locations.put(key, location);
    }
  }

  public Map getExternalSchemaLocations() {
    // The returned view is read-only but still shows locations added later.
    return Collections.unmodifiableMap(schema_locations);
  }

  public ElementDefinition getGlobalElementByName(String element_name) {
    Iterator i = element_definitions.iterator();
    ElementDefinition retval = null;
    while (i.hasNext()) {
      ElementDefinition element_def = (ElementDefinition) i.next();
      // Returns the first match in insertion order; a null name matches nothing and yields null.
      if (element_def.name.equals(element_name)) {
        retval = element_def;
        break;
      }
    }
    return retval;
  }

  protected ElementDefinition getLocalElementByName(String element_name) {
    ElementDefinition retval = null;
    Iterator i = local_element_definitions.iterator();
    while (i.hasNext()) {
      ElementDefinition element_def = (ElementDefinition) i.next();
      if (element_def.name.equals(element_name)) {
        // There is no break, so when several local definitions share a name, the last one added is
        // returned, unlike the global lookup.
        retval = element_def; 
      }
    }
    return retval;
  }

  protected void addElementDefinition(ElementDefinition the_element_definition) {
    element_definitions.add(the_element_definition);
    all_element_definitions.add(the_element_definition);
  }

  protected void addLocalElementDefinition(ElementDefinition the_element_definition) {
    local_element_definitions.add(the_element_definition);
    all_element_definitions.add(the_element_definition);
  }

  protected void addTypeDefinition(TypeDefinition type_def) {
    type_definitions.put(type_def.getName(), type_def);
  }

  public TypeDefinition getTypeDefinition(String name) {
    return (TypeDefinition) type_definitions.get(name);
  }

  protected void setNamespaces(Map namespace_map) {
    // Entries are copied into the existing map, so keys from earlier calls stay and repeated keys
    // are overwritten.
    Iterator i = namespace_map.keySet().iterator();
    while (i.hasNext()) {
      String key = (String) i.next();
      this.namespace_map.put(key, namespace_map.get(key));
    }
  }

  protected Map getNamespaces() {
    // Returns the live map, so a caller's changes alter this analysis.
    return namespace_map;
  }

  protected void setTargetNamespace(String target_namespace) {
    this.target_namespace = target_namespace;
  }

  protected String getTargetNamespace() {
    return target_namespace;
  }

  protected void setSchemaFilename(String name) {
    this.schema_file_name = name;
  }

  public String getSchemaFilename() {
    return schema_file_name;
  }

  /**
   * Example: roots added ["a"] gives "a"; none, or ["a","b"], throws.
   */
  public String getUniqueRoot() throws SchemaException {
    // No candidate root, or more than one, is an error here.
    if (possible_root_elements.size() != 1) {
      throw new SchemaException("No single root possibility");
    }
    return (String) possible_root_elements.get(0);
  }
}
