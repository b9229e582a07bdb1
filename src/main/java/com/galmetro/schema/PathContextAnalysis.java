package com.galmetro.schema;

/**
 * Implementation of the abstract class is used to keep a record of
 * paths within a document.
 */
public abstract class PathContextAnalysis  implements java.io.Serializable {
  /**
   * Records the path as being an element within the document hierachy.
   */
  public abstract void addPathContext(String path, PathContext path_context);

  /**
   * Returns the child path element record.  This may be null if
   * no element exists with that path.
   */
  public abstract PathContext getPathContext(String path);
}
