/*
 * Runs SchemaPathAnalyser over analysed fixtures and checks the PathContext recorded for each
 * element path, together with the nodes and root documents it stores. Lookup paths are written
 * without prefixes, while namespace_aware_path carries them. The three tests use the one-file book
 * schema, the multi-file namespaced schema with the flag on, and a schema where part and assembly
 * nest inside each other.
 */
package com.galmetro.schema;

import static com.galmetro.schema.SchemaAnalyserTest.analyse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.w3c.dom.Node;

public class SchemaPathAnalyserTest {

  @Test
  public void everyPathGetsAContextAndANode() throws Exception {
    // populateContexts fills both of the stores passed to the constructor.
    InMemoryPathContextAnalysis contexts = new InMemoryPathContextAnalysis();
    InMemoryNodeContextAnalysis nodes = new InMemoryNodeContextAnalysis();
    new SchemaPathAnalyser(analyse("single", "book.xsd", false), contexts, nodes).populateContexts();
    PathContext book = contexts.getPathContext("/book");
    assertArrayEquals(new String[] {"isbn", "title", "genre", "chapter"}, book.child_elements);
    // genre has min 0, so it is still listed as a child but left out of the mandatory list.
    assertArrayEquals(new String[] {"isbn", "title", "chapter"}, book.mandatory_child_elements);
    assertTrue(book.attribute_map.containsKey("lang"));
    PathContext genre = contexts.getPathContext("/book/genre");
    assertArrayEquals(new String[] {"novel", "poetry"}, genre.possible_values);
    assertEquals(0, genre.min_occurs);
    assertEquals(3, genre.max_occurs);
    assertEquals("[0-9]{13}", contexts.getPathContext("/book/isbn").pattern);
    PathContext title = contexts.getPathContext("/book/title");
    assertEquals("1", title.min_length);
    assertEquals("80", title.max_length);
    PathContext heading = contexts.getPathContext("/book/chapter/heading");
    assertEquals("/book/chapter/heading", heading.namespace_aware_path);
    assertFalse(heading.has_optional_parent);
    // No value-to-text map is set when the analysis was made with the flag false.
    assertNull(heading.associated_value_map);
    assertNull(contexts.getPathContext("/book/chapter/page"));
    // one node per non-root path, one document per root
    assertNull(nodes.getNode("/book"));
    Node chapter = nodes.getNode("/book/chapter");
    assertEquals("chapter", chapter.getNodeName());
    assertEquals("heading", chapter.getFirstChild().getNodeName());
    assertEquals("isbn", nodes.getNode("/book/isbn").getNodeName());
    // Each root gets its own document, looked up by element name rather than by path.
    assertEquals("book", nodes.getRootDocument("book").getDocumentElement().getTagName());
    assertEquals("magazine", nodes.getRootDocument("magazine").getDocumentElement().getTagName());
  }

  @Test
  public void namespacedOptionalAndCollaboratorPaths() throws Exception {
    InMemoryPathContextAnalysis contexts = new InMemoryPathContextAnalysis();
    new SchemaPathAnalyser(analyse("multi", "main.xsd", true), contexts,
                           new InMemoryNodeContextAnalysis()).populateContexts();
    // The lookup key has no prefixes; the namespace-aware form adds o for shipTo and a for street.
    assertEquals("/order/o:shipTo/a:street",
                 contexts.getPathContext("/order/shipTo/street").namespace_aware_path);
    assertFalse(contexts.getPathContext("/order/shipTo/street").has_optional_parent);
    assertFalse(contexts.getPathContext("/order/note").has_optional_parent);
    // The flag marks what lies above an element, not the element itself: note is false while its
    // child author is true.
    assertTrue(contexts.getPathContext("/order/note/author").has_optional_parent);
    // With the flag true, the path context carries the same value-to-text map as currencyType.
    assertEquals("US dollar",
                 contexts.getPathContext("/order/currency").associated_value_map.get("USD"));
  }

  @Test
  public void elementsNestedThroughOthersAreNotFollowedAgain() throws Exception {
    InMemoryPathContextAnalysis contexts = new InMemoryPathContextAnalysis();
    InMemoryNodeContextAnalysis nodes = new InMemoryNodeContextAnalysis();
    new SchemaPathAnalyser(analyse("nesting", "nesting.xsd", false), contexts, nodes)
        .populateContexts();
    // part contains assembly, which contains part again; the inner part is built as a bare element
    // and not expanded, and this stops the nesting.
    Node inner_part = nodes.getRootDocument("part").getDocumentElement().getFirstChild().getFirstChild();
    assertEquals("part", inner_part.getNodeName());
    assertFalse(inner_part.hasChildNodes());
    // /part/assembly records no children and /part/assembly/part gets no context, even though the
    // node stored for /part/assembly still holds a part child.
    assertArrayEquals(new String[] {"assembly"}, contexts.getPathContext("/part").child_elements);
    assertEquals(0, contexts.getPathContext("/part/assembly").child_elements.length);
    assertNull(contexts.getPathContext("/part/assembly/part"));
    assertEquals("part", nodes.getNode("/part/assembly").getFirstChild().getNodeName());
  }
}
