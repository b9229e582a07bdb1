/*
 * Tests SchemaAnalyser against fixture schema folders and provides the analyse, list and refs
 * helpers that the other test classes import statically. analyse wires a fresh
 * InMemorySchemaAnalysis into populateSchemaAnalysis, list drains a raw Iterator into a List, and
 * refs flattens a type's element references into one comparable string. The tests cover a one-file
 * schema, a schema spread over several files, the value-to-text mapping, a missing referenced
 * file, the file timestamp, attribute defaults and attribute-only elements, and anonymous local
 * types.
 */
package com.galmetro.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchemaAnalyserTest {
  /**
   * The path is relative, so it resolves against the working directory, and tests must run from
   * the project root for the fixtures to be found.
   */
  static final String RESOURCES = "src/test/resources/";

  /**
   * TemporaryFolder gives each test a fresh directory that JUnit deletes afterwards; only the
   * timestamp test uses it.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The schema folder is the resources root plus dir, and is_col_schema goes straight to the
   * analyser; tests that check getSourceFromValue text pass true.
   */
  static InMemorySchemaAnalysis analyse(String dir, String name, boolean is_col_schema)
  throws SchemaException {
    InMemorySchemaAnalysis analysis = new InMemorySchemaAnalysis();
    new SchemaAnalyser(name, RESOURCES + dir, is_col_schema).populateSchemaAnalysis(analysis);
    return analysis;
  }

  /**
   * Raw types let it take any of the iterators the analysis hands out, and it keeps their
   * iteration order.
   */
  static List list(Iterator i) {
    List result = new ArrayList();
    while (i.hasNext()) {
      result.add(i.next());
    }
    return result;
  }

  /**
   * The element references of a type as "name type min max prefix uri", comma separated.
   */
  static String refs(TypeDefinition type_def) {
    List result = new ArrayList();
    Iterator i = type_def.getElementRefIterator();
    while (i.hasNext()) {
      ElementReference ref = (ElementReference) i.next();
      result.add(ref.getName() + " " + ref.getType() + " " + ref.getMinOccurs() + " "
                 + ref.getMaxOccurs() + " " + ref.getNamespacePrefix() + " " + ref.getNamespaceURI());
    }
    return String.join(", ", result);
  }

  @Test
  public void oneFileSchemaIsAnalysed() throws Exception {
    // Comparing sets ignores the order in which roots are reported.
    InMemorySchemaAnalysis analysis = analyse("single", "book.xsd", false);
    assertEquals(new HashSet(Arrays.asList("book", "magazine")),
                 new HashSet(list(analysis.getPossibleRootIterator())));
    TypeDefinition book = analysis.getTypeDefinition("bookType");
    assertEquals(TypeDefinition.COMPLEX, book.getType());
    // Each entry gives the name, type, min, max, prefix and URI; genre 0 3 and chapter 1 -1 show
    // how occurrence limits come through.
    assertEquals("isbn isbnType 1 1 null null, title titleType 1 1 null null, "
                 + "genre genreType 0 3 null null, chapter chapterType 1 -1 null null", refs(book));
    // AttributePair's type field holds the attribute's type name.
    assertEquals("language", ((AttributePair) book.getAttributeMap().get("lang")).type);
    TypeDefinition genre = analysis.getTypeDefinition("genreType");
    assertEquals(TypeDefinition.SIMPLE, genre.getType());
    // genreType is simple, reports string as its root type, and lists its enumerated values in
    // declaration order.
    assertEquals("string", genre.getRootType());
    assertEquals(Arrays.asList("novel", "poetry"), list(genre.getPossibleValuesIterator()));
    assertEquals(Arrays.asList("[0-9]{13}"),
                 list(analysis.getTypeDefinition("isbnType").getPatternIterator()));
    TypeDefinition title = analysis.getTypeDefinition("titleType");
    // Length facets come back as strings, not numbers.
    assertEquals("1", title.getMinLength());
    assertEquals("80", title.getMaxLength());
  }

  @Test
  public void directivesAreFollowed() throws Exception {
    // main.xsd draws in addr.xsd, currency.xsd and note.xsd, so types declared in those files must
    // be found in the same analysis.
    InMemorySchemaAnalysis analysis = analyse("multi", "main.xsd", false);
    TypeDefinition address = analysis.getTypeDefinition("addressType");
    assertEquals(TypeDefinition.COMPLEX, address.getType());
    // References from addr.xsd carry the prefix a and the namespace urn:addr.
    assertEquals("street string 1 1 a urn:addr, city string 1 1 a urn:addr", refs(address));
    TypeDefinition currency = analysis.getTypeDefinition("currencyType");
    assertEquals(Arrays.asList("EUR", "USD"), list(currency.getPossibleValuesIterator()));
    // With the flag false, the value-to-text map stays empty even though the enumerated values are
    // still read.
    assertTrue(currency.getValueSourceMap().isEmpty());
    // the redefinition in main.xsd replaces the text element of note.xsd
    assertEquals("author string 1 1 o urn:order", refs(analysis.getTypeDefinition("noteType")));
    HashSet locations = new HashSet();
    for (String name : new String[] {"main.xsd", "addr.xsd", "currency.xsd", "note.xsd"}) {
      locations.add(new File(RESOURCES + "multi/" + name).getAbsolutePath());
    }
    // Every file visited appears once, including main.xsd itself; each is keyed by absolute path
    // and mapped to its target namespace.
    assertEquals(locations, analysis.getExternalSchemaLocations().keySet());
    assertEquals("urn:addr", analysis.getExternalSchemaLocations().get(
                 new File(RESOURCES + "multi/addr.xsd").getAbsolutePath()));
  }

  @Test
  public void collaboratorValuesMapToTheirText() throws Exception {
    // This is the same schema with the flag true, so each enumerated value maps to its text.
    TypeDefinition currency = analyse("multi", "main.xsd", true).getTypeDefinition("currencyType");
    assertEquals("Euro", currency.getSourceFromValue("EUR"));
    assertEquals("US dollar", currency.getSourceFromValue("USD"));
  }

  @Test
  public void missingReferencedSchemaEndsTheAnalysis() {
    try {
      // The missing fixture refers to absent.xsd, and the exception message must name that file.
      analyse("missing", "main.xsd", false);
      fail("expected a SchemaException");
    } catch (SchemaException e) {
      assertTrue(e.getMessage().contains("absent.xsd"));
    }
  }

  @Test
  public void schemaTimestampIsTheFileModificationTime() throws Exception {
    // Copying to the temporary folder lets the test set the modification time without touching the
    // fixture.
    File copy = new File(folder.getRoot(), "book.xsd");
    Files.copy(new File(RESOURCES + "single/book.xsd").toPath(), copy.toPath());
    copy.setLastModified(1500000000000L);
    SchemaAnalyser analyser = new SchemaAnalyser("book.xsd", folder.getRoot().getPath(), false);
    // getSchemaTimestamp returns the millisecond value set just above, read from the file in the
    // given folder.
    assertEquals(1500000000000L, analyser.getSchemaTimestamp());
  }

  @Test
  public void typedBaseDefaultsAndAttributeOnlyElementsAnalyse() throws Exception {
    // forms.xsd gives jobType a priority attribute whose value is read as 1.
    InMemorySchemaAnalysis analysis = analyse("forms", "forms.xsd", false);
    AttributePair priority =
        (AttributePair) analysis.getTypeDefinition("jobType").getAttributeMap().get("priority");
    assertEquals("1", priority.value);
    Document doc = analysis.buildEmptyDocument("task");
    // flag gets exactly one attribute, an empty on, and no children in the empty document.
    Element flag = (Element) doc.getElementsByTagName("flag").item(0);
    assertEquals("", flag.getAttribute("on"));
    assertEquals(1, flag.getAttributes().getLength());
    assertEquals(0, flag.getChildNodes().getLength());
    // SchemaPathAnalyser must also carry that attribute into the path context for /task/flag.
    InMemoryPathContextAnalysis contexts = new InMemoryPathContextAnalysis();
    new SchemaPathAnalyser(analysis, contexts, new InMemoryNodeContextAnalysis()).populateContexts();
    assertTrue(contexts.getPathContext("/task/flag").attribute_map.containsKey("on"));
  }

  @Test
  public void anonymousLocalTypesKeepTheirOwnNames() throws Exception {
    // catalogueType's first three references have anonymous local types. Each must resolve under
    // its own type name to a type holding only its own value, S, red and round in turn.
    InMemorySchemaAnalysis analysis = analyse("nesting", "nesting.xsd", false);
    Iterator i = analysis.getTypeDefinition("catalogueType").getElementRefIterator();
    for (String value : new String[] {"S", "red", "round"}) {
      TypeDefinition local_type = analysis.getTypeDefinition(((ElementReference) i.next()).getType());
      assertEquals(Arrays.asList(value), list(local_type.getPossibleValuesIterator()));
    }
  }
}
