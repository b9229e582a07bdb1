/*
 * Static utility, not instantiable because its constructor is private, that splits a
 * slash-separated path into segments.
 */
package com.galmetro.schema;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SchemaHelper {
  private static final char XML_SEPERATOR = '/';
  private static final String XML_SEPERATOR_STR = String.valueOf(XML_SEPERATOR);
  private SchemaHelper() {
  }

  public static String[] splitPath(String path) {
    ArrayList elements = new ArrayList();
    if (path != null) {
      // StringTokenizer drops empty tokens, so "/a//b/" gives [a, b]; a null or empty path gives
      // an empty array.
      StringTokenizer tokenizer = new StringTokenizer(path, XML_SEPERATOR_STR);
      while (tokenizer.hasMoreTokens()) {
        elements.add(tokenizer.nextToken());
      }
    }
    String[] result = {};
    return (String[]) elements.toArray(result);
  }
}
