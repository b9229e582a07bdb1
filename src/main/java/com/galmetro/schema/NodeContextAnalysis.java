package com.galmetro.schema;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Implementation of the abstract class is used to keep a record of
 * paths within a document to Nodes.
 */
public abstract class NodeContextAnalysis  implements java.io.Serializable {
  /**
   * Records the Node found at a path within a document.
   */
  public abstract void addNode(String path, Node node);
  public abstract Node getNode(String path);
  public abstract void addRootDocument(String document_element, Document doc);
  public abstract Document getRootDocument(String document_element_name);
}
