/*
 * Runs the schema tools end to end from main and prints what they find. The schema is analysed
 * into an InMemorySchemaAnalysis, which is then written to page.analysis and read back, so every
 * later step uses the deserialized copy. A document element is built for each possible root. The
 * details of one named type are printed. Path and node context analyses are then filled by
 * SchemaPathAnalyser from the reloaded analysis, and one path's children and one node are printed.
 */
package com.galmetro.schema;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

public class SchemaAnalysisTest {
  public static void main (String[] args) throws Exception {
    System.out.println("Starting " + new Date());
    SchemaAnalyser the_analyser = new SchemaAnalyser("content_node2.xsd", "schema", false);

    System.out.println("Bulding in mem analysis");
    SchemaAnalysis the_analysis = new InMemorySchemaAnalysis();
    the_analyser.populateSchemaAnalysis(the_analysis);
    FileOutputStream fos = new FileOutputStream("page.analysis");
    ObjectOutputStream oos = new ObjectOutputStream(fos);
    oos.writeObject(the_analysis);
    FileInputStream fis = new FileInputStream("page.analysis");
    ObjectInputStream ois = new ObjectInputStream(fis);
    // The cast relies on the written object being an InMemorySchemaAnalysis.
    the_analysis = (InMemorySchemaAnalysis) ois.readObject();
    Iterator i = the_analysis.getPossibleRootIterator();
    Document doc = null;
    while (i.hasNext()) {
      String possible_root = (String) i.next();
      System.out.println("POssible roots " + possible_root);
      // Each pass overwrites doc, so only the last root's document element is kept.
      doc = the_analysis.buildDocumentElement(possible_root);
    }
    TypeDefinition type_def = the_analysis.getTypeDefinition("classificationType");
    // Type details are printed only when the schema defines a type named classificationType.
    if (type_def != null) {
      System.out.println("Type is " + type_def.getName());
      System.out.println("Complex or simple is " + type_def.getType());
      System.out.println("Root type is " + type_def.getRootType());
      showChildren(type_def.getElementRefIterator(), the_analysis);
      showValues(type_def.getPossibleValuesIterator(), the_analysis);
      showAttributes(type_def.getAttributeMap());
    }

    PathContextAnalysis path_analysis = new InMemoryPathContextAnalysis();

    NodeContextAnalysis node_analysis = new InMemoryNodeContextAnalysis();
    SchemaPathAnalyser path_analyser = new SchemaPathAnalyser(the_analysis, path_analysis, node_analysis);
    System.out.println("About to populate contexts");
    path_analyser.populateContexts();
    // This path must have been recorded by populateContexts with child_elements set, because the
    // loop reads its length directly.
    PathContext path = path_analysis.getPathContext("/metadata/classification/taxonPath");
    for (int j = 0; j < path.child_elements.length; j++) {
      System.out.println(path.child_elements[j]);
    }
    // Prints the node's string form, or "null" if no node was recorded under this path.
    System.out.println(node_analysis.getNode("/metadata/identifier"));
    System.out.println("Finished " + new Date());
  }

  /**
   * For each child reference, its type is looked up and the type's values and attributes are
   * printed; that lookup must find a type, because its result is used without a null check.
   */
  static public void showChildren(Iterator i, SchemaAnalysis the_analysis) {
    System.out.println("----children ---");
    while (i.hasNext()) {
      ElementReference element_ref = (ElementReference) i.next();
      System.out.println("------------------------------");
      System.out.println("Name is " + element_ref.name);
      System.out.println("Max occurs is " + element_ref.max_occurs);
      System.out.println("Min occurs is " + element_ref.min_occurs);
      System.out.println("Type is " + element_ref.type);
      System.out.println("------------------------------");
      TypeDefinition type = the_analysis.getTypeDefinition(element_ref.type);
      showValues(type.getPossibleValuesIterator(), the_analysis);
      showAttributes(type.getAttributeMap());
    }
  }

  static public void showValues(Iterator i, SchemaAnalysis the_analysis) {
    System.out.println("--------values---------");
    while (i.hasNext()) {
      System.out.println(i.next());
    }
  }

  /**
   * Prints only the attribute names, that is the map's keys, in the map's iteration order.
   */
  static public void showAttributes(Map the_map) {
    System.out.println("-------- attributes ---------");
    Iterator i = the_map.keySet().iterator();
    while (i.hasNext()) {
      System.out.println(i.next());
    }
  }
}
