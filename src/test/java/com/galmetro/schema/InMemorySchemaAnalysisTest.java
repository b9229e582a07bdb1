/*
 * Tests InMemorySchemaAnalysis as filled by SchemaAnalyser through the shared analyse helper,
 * which reads fixture schemas from the test resources folder. The tests check name lookups and the
 * unique-root rule. They also check that an analysis survives Java serialisation with the same
 * answers, and how empty documents, bare document elements and path-built nodes are produced from
 * the analysed types. Each test builds its own analysis, so the only state shared between tests is
 * files written to the working directory.
 */
package com.galmetro.schema;

import static com.galmetro.schema.SchemaAnalyserTest.analyse;
import static com.galmetro.schema.SchemaAnalyserTest.list;
import static com.galmetro.schema.SchemaAnalyserTest.refs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InMemorySchemaAnalysisTest {

  @Test
  public void lookUps() throws Exception {
    // The single fixture declares two global roots, book and magazine, which is why getUniqueRoot
    // below must throw.
    InMemorySchemaAnalysis analysis = analyse("single", "book.xsd", false);
    assertEquals("bookType", analysis.getGlobalElementByName("book").getType());
    assertNull(analysis.getGlobalElementByName("heading"));
    assertEquals(TypeDefinition.COMPLEX, analysis.getTypeDefinition("chapterType").getType());
    assertNull(analysis.getTypeDefinition("noSuchType"));
    assertEquals("src/test/resources/single/book.xsd", analysis.getSchemaFilename());
    // External schema locations are keyed by absolute path, while getSchemaFilename keeps the
    // relative folder-plus-name form that was passed in.
    assertEquals(Arrays.asList(new File("src/test/resources/single/book.xsd").getAbsolutePath()),
                 list(analysis.getExternalSchemaLocations().keySet().iterator()));
    try {
      analysis.getUniqueRoot();
      fail("book and magazine are both roots");
    } catch (SchemaException e) {
    }
    // The multi fixture has order as its only root, so the same call returns a name there.
    assertEquals("order", analyse("multi", "main.xsd", false).getUniqueRoot());
    try {
      // An analysis with no roots at all also throws rather than returning null.
      new InMemorySchemaAnalysis().getUniqueRoot();
      fail("there is no root");
    } catch (SchemaException e) {
    }
  }

  @Test
  public void keptAnalysisAnswersAsBefore() throws Exception {
    // Round-trips an analysis through ObjectOutputStream and back with the flag true, so the
    // currencyType value-to-text map exists and must survive as well.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(analyse("multi", "main.xsd", true));
    InMemorySchemaAnalysis analysis = (InMemorySchemaAnalysis) new ObjectInputStream(
        new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals(Arrays.asList("order"), list(analysis.getPossibleRootIterator()));
    assertEquals("orderType", analysis.getGlobalElementByName("order").getType());
    assertEquals("street string 1 1 a urn:addr, city string 1 1 a urn:addr",
                 refs(analysis.getTypeDefinition("addressType")));
    assertEquals("Euro", analysis.getTypeDefinition("currencyType").getSourceFromValue("EUR"));
    // Building the document element after deserialisation checks that the namespace prefixes were
    // kept along with the type data.
    Element root = analysis.buildDocumentElement("order").getDocumentElement();
    assertEquals("urn:order", root.getAttribute("xmlns:o"));
  }

  @Test
  public void emptyDocumentHasOneChildPerReference() throws Exception {
    // The file is deleted first so the isFile check at the end proves that buildEmptyDocument
    // wrote it during this call, not during an earlier run.
    new File("Test empty doc.xml").delete();
    Document doc = analyse("single", "book.xsd", false).buildEmptyDocument("book");
    Element book = doc.getDocumentElement();
    assertEquals("book", book.getTagName());
    // getAttribute returns "" for a missing attribute too, so the hasAttribute check is what
    // proves lang was created empty.
    assertEquals("", book.getAttribute("lang"));
    assertTrue(book.hasAttribute("lang"));
    NodeList children = book.getChildNodes();
    // bookType has four element references: isbn, title, genre and chapter. The empty document
    // gives one child to each, even genre with min 0 and chapter with max -1, so the count is
    // four.
    assertEquals(4, children.getLength());
    assertEquals("isbn", children.item(0).getNodeName());
    assertEquals("chapter", children.item(3).getNodeName());
    assertEquals("heading", children.item(3).getFirstChild().getNodeName());
    // Simple-typed children such as isbn get no text content.
    assertEquals(0, children.item(0).getChildNodes().getLength());
    assertTrue(new File("Test empty doc.xml").isFile());
  }

  @Test
  public void documentElementDeclaresNamespacesAndSchemaLocation() throws Exception {
    Element root = analyse("multi", "main.xsd", false).buildDocumentElement("order")
        .getDocumentElement();
    assertEquals("order", root.getTagName());
    assertEquals("urn:order", root.getAttribute("xmlns:o"));
    assertEquals("urn:addr", root.getAttribute("xmlns:a"));
    assertEquals("http://www.w3.org/2001/XMLSchema-instance", root.getAttribute("xmlns:xsi"));
    // The schema location pairs the target namespace urn:order with the relative schema path; with
    // xmlns:o, xmlns:a and xmlns:xsi that makes the four attributes counted below.
    assertEquals("urn:order src/test/resources/multi/main.xsd",
                 root.getAttribute("xsi:schemaLocation"));
    // the schema-definition namespace itself is not declared
    assertEquals(4, root.getAttributes().getLength());
    assertEquals(0, root.getChildNodes().getLength());
  }

  @Test
  public void pathsResolveToElementReferences() throws Exception {
    InMemorySchemaAnalysis analysis = analyse("single", "book.xsd", false);
    // Steps are matched from the root element down, and the result is the ElementReference for the
    // last step, carrying its name and its type name.
    ElementReference heading = analysis.getTypeDefinitionUsingPath("/book/chapter/heading");
    assertEquals("heading", heading.getName());
    assertEquals("string", heading.getType());
    // an unknown step stops the search at the reference matched so far
    assertEquals("chapter", analysis.getTypeDefinitionUsingPath("/book/chapter/page").getName());
    // A path naming only the root has no child reference to resolve, so null comes back.
    assertNull(analysis.getTypeDefinitionUsingPath("/book"));
    Document doc = analysis.buildDocumentElement("book");
    // The chapter node gets its heading child; getElementsByTagName("*") counting 1 confirms that
    // heading itself was given no children.
    Node chapter = analysis.createNodeFromSchema(doc, "/book/chapter");
    assertEquals("chapter", chapter.getNodeName());
    assertEquals("heading", chapter.getFirstChild().getNodeName());
    assertEquals(1, ((Element) chapter).getElementsByTagName("*").getLength());
    // a path that resolves to no child reference builds no node
    assertNull(analysis.createNodeFromSchema(doc, "/book"));
  }
}
