/*
 * Holds one parsed schema type: its name, whether it is COMPLEX or SIMPLE, its ordered child
 * element references and, for simple types, patterns, allowed values, length bounds, attributes
 * and a value-to-source mapping. Setters are protected, so the type is filled in within the
 * package, while readers get iterators and read-only map views.
 */
package com.galmetro.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class TypeDefinition implements Serializable {

  public static int COMPLEX = 1;
  public static int SIMPLE = 2;

  private String name;
  private int type;
  private String root_type;

  /**
   * Insertion order is kept so child elements are iterated in the order they were added.
   */
  private LinkedList element_references = new LinkedList(); // Ordered list
  private ArrayList possible_values = new ArrayList();
  private ArrayList patterns = new ArrayList();
  private LinkedHashMap attributes = new LinkedHashMap();
  /**
   * Both bounds stay null until a setter runs; the setters store the int as a decimal string, so
   * 10 becomes "10".
   */
  private String max_length = null;
  private String min_length = null;
  private HashMap value_source_map = new HashMap();

  protected TypeDefinition() {
  }

  protected TypeDefinition(String name) {
    this.name = name;
  }

  public String getMaxLength() {
    return max_length;
  }

  public String getMinLength() {
    return min_length;
  }

  protected void setMaxLength(int max_length) {
    this.max_length = Integer.toString(max_length);
  }

  protected void setMinLength(int min_length) {
    this.min_length = Integer.toString(min_length);
  }

  protected void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  protected void setType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  protected void setRootType(String root_type) {
    this.root_type = root_type;
  }

  /**
   *  Get the original base type of this TypeDefinition.
   */
  public String getRootType() {
    return root_type;
  }

  protected void addElementReference(ElementReference element_ref) {
    element_references.add(element_ref);
  }

  /**
   * Adding "A" twice keeps one entry, at the position of its first insertion.
   */
  protected void addPossibleValue(String possible_value) {
    // values may be repeated, check if the value
    // exists before adding again
    if (!possible_values.contains(possible_value)) {
        possible_values.add(possible_value);
    }
  }

  public Iterator getPossibleValuesIterator() {
    return possible_values.listIterator();
  }

  protected void addPattern(String pattern) {
    patterns.add(pattern);
  }

  public Iterator getPatternIterator() {
    return patterns.listIterator();
  }

  public Iterator getElementRefIterator() {
    return element_references.iterator();
  }

  /**
   * A later attribute with the same name replaces the stored pair but keeps the first one's
   * position in the LinkedHashMap; a null name passes the check and is stored under a null key.
   */
  protected void addAttribute(String name, String value, String type) {
    if (name != null) {
      if (name.equalsIgnoreCase("UniqueElementName")) {
        return; // unique element name attributes are ignored
      }
    }
    AttributePair pair = new AttributePair();
    pair.value = value;
    pair.type = type;
    attributes.put(name,pair);
  }

  /**
   * The view is live, so attributes added afterwards still show through it.
   */
  public Map getAttributeMap() {
    return Collections.unmodifiableMap(attributes);
  }

  public void addValueSourceMapping(String value, String source) {
    value_source_map.put(value,source);
  }

  /**
   * Returns null for a value with no mapping.
   */
  public String getSourceFromValue(String value) {
    return (String)value_source_map.get(value);
  }

  public Map getValueSourceMap() {
    return Collections.unmodifiableMap(value_source_map);
  }

}
