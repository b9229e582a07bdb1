/*
 * Stores PathContext records in a HashMap keyed by path string; re-adding a path replaces the
 * earlier record, and unknown paths return null.
 */
package com.galmetro.schema;

import java.util.HashMap;

/**
 * Path contect analysis stores analysis results in memory
 */
public class InMemoryPathContextAnalysis extends PathContextAnalysis {
  private HashMap path_context_analysis = new HashMap();

  public void addPathContext(String path, PathContext path_context) {
    path_context_analysis.put(path, path_context);
  }

  public PathContext getPathContext(String path) {
    return (PathContext) path_context_analysis.get(path);
  }
}
