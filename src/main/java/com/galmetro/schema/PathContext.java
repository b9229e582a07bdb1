/*
 * Serializable record of what is known about one path, held in public fields that callers set
 * directly; unset fields keep the Java defaults of null, 0 or false.
 */
package com.galmetro.schema;

import java.util.Map;

/**
 * Represents the position of a path within a document.
 */
public class PathContext implements java.io.Serializable {
  public String path;
  public String namespace_aware_path;
  public int min_occurs;
  public int max_occurs;
  public String max_length;
  public String min_length;
  public String pattern;
  public boolean has_optional_parent;
  public String[] possible_values;
  public String[] mandatory_child_elements;
  public Map attribute_map;
  public String[] child_elements;
  public Map associated_value_map;
  public boolean allow_any = false;
}
