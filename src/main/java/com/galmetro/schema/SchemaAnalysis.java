package com.galmetro.schema;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract class which holds analytical information about an XML schema.
 * A schema can be loaded, parsed, analysied and then the analysis stored
 * for later use.
 * <p> The schema analysis can be used to:
 * <ul><li>Build empty documents of the correct structure to contain the data</li></ul>
 *
 * @see com.galmetro.schema.SchemaAnalyser The schema analyser creates a SchemaAnalysis
 */
public abstract class SchemaAnalysis {
  /**
   * SchemaAnalysis is not Serializable, so this field is not written with a subclass; on
   * deserialization the no-arg constructor runs and recreates it.
   */
  private Logger cat = Logger.getLogger("com.galmetro.schema.test.SchemaAnalysis");

  protected abstract void addPossibleRootElement(String root_element);

  /**
   * Get a list of the possible root elements from this XML definition
   *
   * @return an iterator for the String forms of possible root elements
   */
  public abstract Iterator getPossibleRootIterator();

  protected abstract void addExternalSchemaLocation(String schema_name, String location);

  /**
   * Schemas may reference external schema files.
   *
   * @return a map of schema name to the location of that schema.
   */
  public abstract Map getExternalSchemaLocations();

  /** Get a global element definition by name */
  public abstract ElementDefinition getGlobalElementByName(String element_name);

  protected abstract ElementDefinition getLocalElementByName(String element_name);

  protected abstract void addElementDefinition(ElementDefinition element_definition);

  protected abstract void addLocalElementDefinition(ElementDefinition element_definition);

  protected abstract void addTypeDefinition(TypeDefinition type_definition);

  public abstract TypeDefinition getTypeDefinition(String name);

  protected abstract void setNamespaces(Map namespace_map);

  protected abstract Map getNamespaces();

  protected abstract void setTargetNamespace(String target_namespace);

  protected abstract String getTargetNamespace();

  protected abstract void setSchemaFilename(String schema_filename);

  public abstract String getSchemaFilename();

  /** What is the unique root of the documents, if there is one */
  public abstract String getUniqueRoot() throws SchemaException;

  /**
   * Build an empty document of the schema type that we have been presented with.
   */
  public Document buildEmptyDocument(String root_name) throws SchemaException {
    // root_name must name a global element, because its definition's type is looked up directly.
    Document doc = buildDocumentElement(root_name);
    ElementDefinition element_def = getGlobalElementByName(root_name);
    TypeDefinition element_type = getTypeDefinition(element_def.getType());
    Element root = doc.getDocumentElement();
    walkTheSchemaStructure(doc, root, element_type, root_name);
    // Per DOM, normalize also drops the empty text nodes added by walkTheSchemaStructure while
    // leaving the empty attribute values.
    doc.normalize();
    try {
      FileWriter writer = new FileWriter("Test empty doc.xml");
      XMLSerializer serializer =
              new XMLSerializer(writer, new OutputFormat(doc));
      serializer.serialize(doc);
      writer.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return doc;
  }

  /**
   * The root is created without a namespace, and every namespace is declared as a plain xmlns
   * attribute on it.
   */
  public Document buildDocumentElement(String root_name) throws SchemaException {
    Map namespaces = getNamespaces();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document root = null;
    try {
      DocumentBuilder builder = factory.newDocumentBuilder();
      root = builder.newDocument();
    } catch (ParserConfigurationException e) {
      throw new SchemaException("Error creating root element from factory");
    }
    Element doc_node = root.createElement(root_name);
    root.appendChild(doc_node);
    String target_namespace_attr = null;
    Iterator i = namespaces.keySet().iterator();
    while (i.hasNext()) {
      String prefix = (String) i.next();
      String namespace = (String) namespaces.get(prefix);
      // Skips the schema-definition namespace itself. "XMLSchema-instance" does not end with
      // "XMLSchema", so it is still declared.
      if (!namespace.endsWith("XMLSchema")) {
        Attr attr = null;
        // A null prefix stands for the default namespace and becomes a bare xmlns attribute.
        if (prefix == null) {
          attr = root.createAttribute("xmlns");
        } else {
          attr = root.createAttribute("xmlns:" + prefix);
        }
        if (namespace.endsWith("XMLSchema-instance")) {
          // The instance namespace's prefix is reused below for schemaLocation.
          target_namespace_attr = prefix;
        }
        attr.appendChild(root.createTextNode(namespace));
        doc_node.setAttributeNode(attr);
      }
    }
    // When the schema declared no instance namespace, xsi is added so schemaLocation has a bound
    // prefix.
    if (target_namespace_attr == null) {
      Attr attr = root.createAttribute("xmlns:xsi");
      attr.appendChild(root.createTextNode("http://www.w3.org/2001/XMLSchema-instance"));
      doc_node.setAttributeNode(attr);
      target_namespace_attr = "xsi";
    }
    Attr schema_location =
            root.createAttribute(target_namespace_attr + ":schemaLocation");
    // The value is "target namespace, space, schema file", e.g. "urn:x page.xsd".
    schema_location.appendChild(root.createTextNode(getTargetNamespace() + " " + getSchemaFilename()));
    doc_node.setAttributeNode(schema_location);
    return root;
  }

  /**
   * Depth-first, this adds one child element per element reference regardless of its occurrence
   * bounds, then an empty-valued attribute for every attribute in the type's map. parent_path
   * holds the names from the first element walked down to the parent, separated by '/'.
   */
  private void walkTheSchemaStructure(Document doc, Element result,
                                      TypeDefinition type_def, String parent_path) {
    // Unknown or simple types get no children or attributes.
    if (type_def == null) {
      return;
    }
    Iterator i = type_def.getElementRefIterator();
    while (i.hasNext()) {
      ElementReference element_ref = (ElementReference) i.next();
      String prefix = element_ref.getNamespacePrefix();
      TypeDefinition element_ref_type = getTypeDefinition(element_ref.getType());
      Element the_element;
      if (prefix != null) {
        the_element = doc.createElementNS(element_ref.getNamespaceURI(),
                prefix + ":" + element_ref.getName());
      } else {
        the_element = doc.createElement(element_ref.getName());
      }
      result.appendChild(the_element);
      // A child with the same name as its parent or another ancestor is added but not expanded,
      // which stops an element nesting itself, directly or through others, from recursing forever.
      if (!("/" + parent_path + "/").contains("/" + element_ref.getName() + "/")) {
        walkTheSchemaStructure(doc, the_element, element_ref_type,
                               parent_path + "/" + element_ref.getName());
      }
    }
    Map attributes = type_def.getAttributeMap();
    i = attributes.keySet().iterator();
    while (i.hasNext()) {
      String name = (String) i.next();
      Attr the_attr = doc.createAttribute(name);
      the_attr.appendChild(doc.createTextNode(""));
      result.setAttributeNode(the_attr);
    }
    result.appendChild(doc.createTextNode(""));
  }

  /**
   * The path is split on '/' and resolved through getTypeDefinitionUsingPath before the node is
   * built. Returns null when the path resolves to no child reference.
   */
  public Node createNodeFromSchema(Document doc, String full_path) {
    String[] path_elements = SchemaHelper.splitPath(full_path);
    ElementReference ref = getTypeDefinitionUsingPath(path_elements);
    return (ref == null) ? null : createNodeFromSchema(doc, ref);
  }

  /**
   * Returns null when the reference's type is not defined; otherwise the element is built with its
   * full empty subtree.
   */
  protected Node createNodeFromSchema(Document doc, ElementReference element_ref) {
    Element result = null;
    TypeDefinition type_def = getTypeDefinition(element_ref.getType());
    if (type_def != null) {
      String prefix = element_ref.getNamespacePrefix();
      if (prefix != null) {
        result = doc.createElementNS(element_ref.getNamespaceURI(),
                prefix + ":" + element_ref.getName());
      } else {
        result = doc.createElement(element_ref.getName());
      }
      walkTheSchemaStructure(doc, result, type_def, element_ref.getName());
    }
    return result;
  }

  public ElementReference getTypeDefinitionUsingPath(String path) {
    return getTypeDefinitionUsingPath(SchemaHelper.splitPath(path));
  }

  /**
   * path_elements[0] must name a global element, so the array cannot be empty. Each later step
   * must match exactly one child reference by name. A path of only the root returns null, since
   * element_ref is set only from children. For "/metadata/classification/taxonPath", the reference
   * for taxonPath is returned.
   */
  protected ElementReference getTypeDefinitionUsingPath(String[] path_elements) {
    ElementDefinition element_def = getGlobalElementByName(path_elements[0]);
    ElementReference element_ref = null;
    if (element_def != null) {
      TypeDefinition type_def = getTypeDefinition(element_def.getType());
      for (int i=1; i < path_elements.length; i++) {
        String path_element = path_elements[i];
        Iterator element_refs = type_def.getElementRefIterator();
        ArrayList matching_element_refs = new ArrayList();
        while (element_refs.hasNext()) {
          ElementReference local_element_ref = (ElementReference) element_refs.next();
          if (local_element_ref.getName().equals(path_element)) {
            matching_element_refs.add(local_element_ref);
          }
        }
        // No child has this name, so the search stops and returns the reference matched so far.
        if (matching_element_refs.size() == 0) {
          type_def = null;
          cat.finest("No matching path found in schema");
          break;
        } else if (matching_element_refs.size() == 1) {
          element_ref= (ElementReference) matching_element_refs.get(0);
          // Descend into the matched element's type for the next path step
          type_def = getTypeDefinition(element_ref.getType());
          // The matched element's type is undefined, so the search stops here even when path steps
          // remain, and this reference is returned.
          if (type_def == null) {
            break;
          }
        } else {
          // Two or more children share the name, so the step is ambiguous and the search stops.
          type_def = null;
          cat.finest("Duplicate same name elements in heirarchy with different types");
          break;
        }
      }
    }
    return element_ref;
  }
}
