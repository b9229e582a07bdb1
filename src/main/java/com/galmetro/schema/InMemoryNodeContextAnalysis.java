/*
 * Keeps node context results in two HashMaps: DOM nodes keyed by path string, and whole documents
 * keyed by document element name. Adding an existing key replaces the earlier entry, and a lookup
 * of an unknown key returns null.
 */
package com.galmetro.schema;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Class for maintaining NodeContext information in memory.
 */
public class InMemoryNodeContextAnalysis extends NodeContextAnalysis {
  private HashMap node_map = new HashMap();
  private HashMap document_map = new HashMap();

  public void addNode(String path, Node node) {
    node_map.put(path, node);
  }

  public Node getNode(String path) {
    return (Node) node_map.get(path);
  }

  public void addRootDocument(String document_element, Document doc) {
    document_map.put(document_element, doc);
  }

  public Document getRootDocument(String document_element_name) {
    return (Document) document_map.get(document_element_name);
  }
}
