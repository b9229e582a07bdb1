package com.galmetro.schema;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeContent;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDCompositor;
import org.eclipse.xsd.XSDContentTypeCategory;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDEnumerationFacet;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDNamedComponent;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDParticleContent;
import org.eclipse.xsd.XSDPatternFacet;
import org.eclipse.xsd.XSDRedefine;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.XSDSchemaDirective;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTerm;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.impl.XSDModelGroupDefinitionImpl;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.eclipse.xsd.util.XSDUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SchemaAnalyser {

  private static Logger cat = Logger.getLogger("com.galmetro.schema.test.SchemaAnalyser");

  private SchemaAnalysis schema_analysis;

  /**
    * contains namespace<->prefix mappings
    */
  private Map namespace_map = new HashMap();
  /**
    * A list of any redefined schema content so that we don't treat it as normal type definintions
    */
  private LinkedList redefined_content = new LinkedList();
  /**
    * List of schema files already parsed
    */
  private LinkedList files = new LinkedList();

  /**
    * A map of all global element declarations in all schemas
    */
  private Map global_elements = new HashMap();

   /**
  * A map of global definitions
  */
  private Map global_definitions = new HashMap();

  /**
    * Map of lists of all redefined type definitions.
    * key is redefined type name, value is list of XSDTypeDefinitions
    */
  private Map redefined_type_map = new HashMap();

  /**
    * A types already analysed
    * Key is name value is XSDTypeDefinition
    */
  private Map xsd_type_map = new HashMap();
  /**
    * All global type definitions
    */
  private Map global_types = new HashMap();
  /**
    * the schemas to search whilst creating the structure
    */
  private LinkedList schemas = new LinkedList();
  /**
    * Is it a collaborator schema?
    */
  private boolean is_col_schema = false;

  private String schema_name;
  private File schema_file;
  private File schema_dir;
  private String schema_dir_name;

  /**
    * Every schema read is loaded into this set, so that the xsd api resolves the directives between them
    */
  private ResourceSet resource_set = new ResourceSetImpl();

  /**
   * Only paths and the resource set are set up here; nothing is read until populateSchemaAnalysis.
   * The schema file is schema_dir_name + "/" + schema_name, so "xsd" and "doc.xsd" give "xsd/doc.xsd".
   */
  public SchemaAnalyser(String schema_name, String schema_dir_name, boolean is_col_schema)
  throws SchemaException {
    this.is_col_schema = is_col_schema;
    this.schema_name = schema_name;
    this.schema_dir_name = schema_dir_name;
    schema_dir      = new File(schema_dir_name);
    schema_file = new File(schema_dir_name + "/" + schema_name);
    // initialise the resource set to read .xsd files
    resource_set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xsd", new XSDResourceFactoryImpl());
  }

  /**
   * The steps must stay in this order. analyseSchema fills schemas, global_elements, global_types
   * and redefined_content. createRedefinedTypeMap reads redefined_content. createTheStructure
   * depends on the redefined type map. Element definitions are added before the structure is
   * built, so that getGlobalElementByName can find them while local types are processed. All maps
   * are instance state and are never cleared, so a second call adds to the first one's results.
   */
  public void populateSchemaAnalysis(SchemaAnalysis schema_analysis)
  throws SchemaException {
    this.schema_analysis = schema_analysis;
    XSDSchema top_level_schema = loadSchema(schema_file);
    schema_analysis.addExternalSchemaLocation(schema_file.getAbsolutePath(), top_level_schema.getTargetNamespace());
    // populate the namespace map with reverse namespace map
    createNamespaceMap(top_level_schema.getQNamePrefixToNamespaceMap());
    // set namespaces in schema_analysis
    schema_analysis.setNamespaces(top_level_schema.getQNamePrefixToNamespaceMap());
    schema_analysis.setSchemaFilename(schema_dir_name + "/" + schema_name);
    schema_analysis.setTargetNamespace(top_level_schema.getTargetNamespace());
    // analyse the schema
    analyseSchema(top_level_schema, schema_dir);
    // populate the element definition
    Iterator element_iterator = global_elements.values().iterator();
    while (element_iterator.hasNext()) {
      XSDElementDeclaration element_dec = (XSDElementDeclaration)element_iterator.next();
      // An anonymous global element type is given a name on the parsed model: element name +
      // "Type", so element "order" gets "orderType". The ElementDefinition below, xsd_type_map and
      // schema_analysis all key types by name and need it to be non-null.
      if (element_dec.getTypeDefinition().getName() == null) {
        element_dec.getTypeDefinition().setName(element_dec.getName() + "Type");
      }
      ElementDefinition element_def = new ElementDefinition(element_dec.getName(),
                                                            element_dec.getTypeDefinition().getName()); 
      schema_analysis.addElementDefinition(element_def);
    }
    // create the redefined type list
    createRedefinedTypeMap();
    // create the structure
    createTheStructure();
  }

  /**
    * Loads the schema file into the resource set, or returns the schema already loaded there
    */
  private XSDSchema loadSchema(File file) {
    return ((XSDResourceImpl)resource_set.getResource(URI.createURI(file.toURI().toString()), true)).getSchema();
  }

  /**
    * @return the time stamp of the schema file;
    */
  public long getSchemaTimestamp() {
    // java.io.File.lastModified returns 0 when the file does not exist.
    return schema_file.lastModified();
  }

  /**
    * Read the xsd file and analyse it.  This will essentially populate the
    * global_elements and global_types Maps - Form an R2 point of view, global elements are
    * real global elements definitions that can possibly form the root of a document.  A collaborator
    * schema can't form a root and therefore has no global elements, however they do have global
    * element *definitions*.
    */
  private void analyseSchema(XSDSchema the_schema, File schema_dir)
  throws SchemaException {
    // add to schemas
    schemas.add(the_schema);
    // read the global elements from the schema
    EList elements = the_schema.getElementDeclarations();
    // add to the global_elements map
    addElementsToMap(global_elements, elements);
    // get type definitions and add to type map
    EList types = the_schema.getTypeDefinitions();
    addElementsToMap(global_types, types);
    // get the schema content to look for directives and definitions
    EList schema_content = the_schema.getContents();
    Iterator content_iterator = schema_content.iterator();
    while (content_iterator.hasNext()) {
      XSDSchemaContent content = (XSDSchemaContent)content_iterator.next();
      // NOTE !! the xsd api has a redefine element as a schema directive - type must be tested before directives
      if (content instanceof XSDRedefine) {
        cat.fine("Encountered redefine element");
        XSDRedefine redefine_element = (XSDRedefine)content;
        // add the redefinition
        redefined_content.add(redefine_element);
      }
      if (content instanceof XSDSchemaDirective) {
        cat.fine("Encountered schema directive");
        XSDSchemaDirective schema_directive = (XSDSchemaDirective)content;
        // see if we have an actual location for the element
        String schema_location = schema_directive.getSchemaLocation();
        if (schema_location == null) {
          // can't do anything without a schema location, 
          cat.warning("No schema location is present for " + schema_directive.toString());
        } else {
          // if the location is a URL get the last part (ie location is relative to this xsd)
          if (schema_location.startsWith("http:")) {
            schema_location = schema_location.substring(schema_location.lastIndexOf("/") + 1,
                                                           schema_location.length());
          }
          // the referenced schema is looked up in the schema directory
          File new_location = new File(schema_dir, schema_location);
          XSDSchema schema = null;
            if (new_location.isFile()) {
              schema = loadSchema(new_location);
              if (schema == null) {
                throw new SchemaException("Unable to parse the schema " + new_location.getAbsolutePath());
              } else if (files.contains(new_location.getName()) == false) {
                cat.fine("Adding schema " + new_location);
                files.add(new_location.getName());
                String schema_namespace = schema.getTargetNamespace();
                schema_analysis.addExternalSchemaLocation(new_location.getAbsolutePath(), schema_namespace);
                cat.fine("Adding external schema " + schema_namespace + " " + schema_location + ", " + 
                         schema_namespace + " " + new_location.getAbsolutePath());
                analyseSchema(schema, schema_dir);
              } else {
                // do nothing as this has already been analysed
              }
            } else {
              // A referenced schema that is missing locally aborts the whole analysis.
              throw new SchemaException("Cant find the referenced schema " + new_location + " locally");
            }
        }
      }
    }
  }

  /**
    * Analyse redefined contents and create a map of redefined type definitions
    */
  public void createRedefinedTypeMap() {
    cat.fine("Creating redefined type map");
    // iterate through the redefine elements
    Iterator redefined_elements_iterator = redefined_content.listIterator();
    while (redefined_elements_iterator.hasNext()) {
      XSDRedefine redefine = (XSDRedefine)redefined_elements_iterator.next();
      Iterator redefined_content_iterator = redefine.getContents().iterator();
      while (redefined_content_iterator.hasNext()) {
        XSDSchemaContent content = (XSDSchemaContent)redefined_content_iterator.next();
        if (content instanceof XSDTypeDefinition) {
          XSDTypeDefinition type = (XSDTypeDefinition)content;
          cat.fine("Encountered redefined type " + type.getName());
          // type definition encountered
          // check for already redefined
          if (redefined_type_map.containsKey(type.getName()) == false) {
            cat.finest("It hasn't already been redefined");
            // not already added
            LinkedList redefinitions = new LinkedList();
            redefinitions.add(type);
            redefined_type_map.put(type.getName(), redefinitions);
          } else {
            cat.finest("It has already been redefined - adding this definiton to the start of the list");
            // already added
            LinkedList redefinitions = (LinkedList)redefined_type_map.get(type.getName());
            redefinitions.add(0, type);
          }
        }
      }
    }
  }

  /**
    * Creates our representation of the schema structure, traversing the tree from element declarations
    * to element definitions to type definitions.  One potentially problematic point about this is that 
    * any collaborator schemas treat all global element definitions as root elements when in-fact they are
    * unlikely to exist, but then what is the point in having them there?
    * Anyway, the way the element definitions are created, and the traversal is done means that we only 
    * ever get actual root elements, even though we may start at element definitions in the global element
    * structures.
    */
  public void createTheStructure() {
    Iterator element_value_iterator = global_elements.values().iterator();
    // treat top level defined global elements as doc roots if that element is not referenced
    // by any type definition
    while(element_value_iterator.hasNext()) {
      XSDElementDeclaration element = (XSDElementDeclaration)element_value_iterator.next();
      // count the references to this element from the type definitions of all schemas
      int x_ref_counter = 0;
      Iterator schema_iterator = schemas.iterator();
      while (schema_iterator.hasNext()) {
        XSDSchema the_schema = (XSDSchema)schema_iterator.next();
        EList type_defs = the_schema.getTypeDefinitions();
        // Counts the usages of this element inside the type definitions of every analysed schema,
        // and inside the anonymous types of its global elements.
        // Any usage means the element is not a possible document root.
        Collection the_collection = XSDUtil.UsageCrossReferencer.find(element, type_defs);
        x_ref_counter = x_ref_counter + the_collection.size();
        Iterator declaration_iterator = the_schema.getElementDeclarations().iterator();
        while (declaration_iterator.hasNext()) {
          XSDTypeDefinition anonymous_type = ((XSDElementDeclaration)declaration_iterator.next()).getAnonymousTypeDefinition();
          if (anonymous_type != null) {
            x_ref_counter = x_ref_counter + XSDUtil.UsageCrossReferencer.find(element, anonymous_type).size();
          }
        }
      }
      // if not referenced yet then look for references in the redefinitions
      if (x_ref_counter == 0) {
        Iterator i = redefined_content.iterator();
        while (i.hasNext()) {
          XSDRedefine redefine = (XSDRedefine)i.next();
          EList redefine_content = redefine.getContents();
          Collection the_collection = XSDUtil.UsageCrossReferencer.find(element, redefine_content);
          x_ref_counter = x_ref_counter + the_collection.size();
        }
      }
      if (x_ref_counter == 0) {
        cat.fine("Adding possible document root" + element.getName());
        schema_analysis.addPossibleRootElement(element.getName());
      }
      cat.fine("Analysing element - " + element.getName());
      XSDTypeDefinition type_def = element.getTypeDefinition();
      String type_name = type_def.getName();
      // Recording the type here stops processElementDeclaration from analysing it again through
      // its local-type path.
      xsd_type_map.put(type_name, type_def);
      cat.fine("Adding type definition to map" + type_def.getName());
      analyseTypeDef(type_def);
    }
    // Runs last, so that only named global types not already produced from some element get
    // analysed.
    createUnreferencedTypeDefs();
  }

  /**
    * Create entries for all unreferenced type definitions
    */
  private void createUnreferencedTypeDefs() {
    Iterator i = global_types.keySet().iterator();
    while (i.hasNext()) {
      String type_name = (String) i.next();
      if (schema_analysis.getTypeDefinition(type_name) == null) {
        XSDTypeDefinition type_def = (XSDTypeDefinition) global_types.get(type_name);
        analyseTypeDef(type_def);
      }
    }
  }

  /**
    * Creates the namespace map from the reverse namespace map
    */
  private void createNamespaceMap(Map reverse_namespace_map) {
    Iterator qname_iterator = reverse_namespace_map.keySet().iterator();
    while (qname_iterator.hasNext()) {
      String qname = (String)qname_iterator.next();
      String namespace = (String)reverse_namespace_map.get(qname);
      namespace_map.put(namespace, qname);
    }
  } 

  /**
    * Analyses the type defininition
    */ 
  private void analyseTypeDef(XSDTypeDefinition type_def) {
    cat.fine("analysing type def for " + type_def.getName());
    // work out if it is simple/complex  and pass off to appropriate method
    if (type_def instanceof XSDSimpleTypeDefinition) {
      analyseSimpleType((XSDSimpleTypeDefinition)type_def);
    } else if (type_def instanceof XSDComplexTypeDefinition) {
      analyseComplexType((XSDComplexTypeDefinition)type_def);
    }
  }

  /**
    * Initial analysis of a simple type definition
    */
  private void analyseSimpleType(XSDSimpleTypeDefinition simple_type_def)
  {
    TypeDefinition type_def = new TypeDefinition();
    type_def.setType(TypeDefinition.SIMPLE);
    analyseSimpleType(simple_type_def, type_def, null);
  }

  /**
    * Simple typedef analyser that will analyse inheritance from base simple types
    */

  private void analyseSimpleType(XSDSimpleTypeDefinition xsd_simple_type_def, TypeDefinition k_int_type_def, String derivation_type)
  {
    String name = xsd_simple_type_def.getName();
    cat.fine("analyse simple type   - analysing " + name);
    k_int_type_def.setName(name);

    // save some time is we assume that a redefinition is the real definition
    if (redefined_type_map.containsKey(name)) {
      cat.fine("It is a member of the refdefined types");
      // the first in the list is the actual definition
      LinkedList redefined = (LinkedList)redefined_type_map.get(name);
      Object xsd_type_object = redefined.get(0);
      if (xsd_type_object instanceof XSDSimpleTypeDefinition) {
        xsd_simple_type_def = (XSDSimpleTypeDefinition)xsd_type_object;
      }
    }
    // An existing entry is reused, so analysing the same type again adds to that entry, and the
    // object passed in is then dropped.
    if (schema_analysis.getTypeDefinition(name) != null) {
      cat.fine("k-int type definition already in schema analysis");
      k_int_type_def = schema_analysis.getTypeDefinition(name);
    }
    k_int_type_def.setType(TypeDefinition.SIMPLE);
    // root type definition is the highest possible base type.  For example, an enumeration
    // is based on a built in xml schema string, or a complex type based on a collaborator type
    String root_type = xsd_simple_type_def.getRootType().getName();
    // base type is the immediate base type, which may actually be the root type
    String derived_type;
    // setRootType receives the immediate base name when there is one. For example, a type
    // restricting "codeType", which restricts "string", gets "codeType" rather than "string".
    if (xsd_simple_type_def.getBaseType() != null) {
      derived_type = xsd_simple_type_def.getBaseType().getName();
    } else {
      derived_type = root_type;
    }
    TypeDefinition root_type_def;
    k_int_type_def.setRootType(derived_type);
    root_type_def = schema_analysis.getTypeDefinition(derived_type);
    // if we are using a restriction, then there can be no direct
    // relationship to any element or attributes.
    if ((derivation_type == null) || (! derivation_type.equals("restriction"))) {
      if (root_type_def != null) {
        // we can copy the references from the root_type_def
        Iterator i = root_type_def.getElementRefIterator();
        while (i.hasNext()) {
          k_int_type_def.addElementReference((ElementReference)i.next());
        }
        Map attr_map = root_type_def.getAttributeMap();
        i = attr_map.keySet().iterator();
        while (i.hasNext()) {
          String attr_name = (String)i.next();
          cat.fine("Adding attribute " + attr_name);
          AttributePair pair = (AttributePair)attr_map.get(attr_name);
          k_int_type_def.addAttribute(attr_name, pair.value, pair.type);
        }
      } else {
        // we need to search the schema for the facet information of the base type
        if (xsd_simple_type_def.getBaseType() != null) {
          addFacetInformation((XSDSimpleTypeDefinition)xsd_simple_type_def.getBaseType(), k_int_type_def);
        } else {
          addFacetInformation((XSDSimpleTypeDefinition)xsd_simple_type_def.getRootType(), k_int_type_def);
        }
      }
    }
    // now add my facet information after base refs and such
    addFacetInformation(xsd_simple_type_def, k_int_type_def);
    cat.fine("Adding type definition to schema analysis " + name);
    schema_analysis.addTypeDefinition(k_int_type_def);
  }

  /*
    * we need to override some facet data only where it is not already present, this is ordered from least precedence
    */
  private void addFacetInformation(XSDSimpleTypeDefinition xsd_simple_type_def, TypeDefinition k_int_type_def) {
    Iterator i = xsd_simple_type_def.getEnumerationFacets().iterator();
    while (i.hasNext()) {
      XSDEnumerationFacet enum_facet = (XSDEnumerationFacet)i.next();
      String value = enum_facet.getLexicalValue();
      cat.fine("Adding possible value " + value);
      k_int_type_def.addPossibleValue(value);
      // For collaborator schemas, the text found inside the enumeration's DOM element (for example
      // in an annotation) becomes the source value for this enumeration value.
      if (is_col_schema == true) {
        Element enum_element = enum_facet.getElement();
        Node text = recurseElement(enum_element);
        if (text != null) {
          k_int_type_def.addValueSourceMapping(value, text.getNodeValue());
          cat.fine("COl schema - adding source value mapping - " + value + ", " + text.getNodeValue());
        }
      }
    }
    i = xsd_simple_type_def.getPatternFacets().iterator();
    while (i.hasNext()) {
      String pattern = ((XSDPatternFacet)i.next()).getLexicalValue();
      cat.fine("Adding pattern value " + pattern);
      k_int_type_def.addPattern(pattern);
    }
    // if we already have it, then overwrite as this is a more 
    // precedent definition
    if (xsd_simple_type_def.getMaxLengthFacet() != null) {
      k_int_type_def.setMaxLength(xsd_simple_type_def.getMaxLengthFacet().getValue());
    }
    if (xsd_simple_type_def.getMinLengthFacet() != null) {
      k_int_type_def.setMinLength(xsd_simple_type_def.getMinLengthFacet().getValue());
    }    
  }


  /*
    * recurse down and return the last text node
    */
  private Node recurseElement(Node element) {
    NodeList children = element.getChildNodes();
    Node retval = null;
    for (int i = 0;i < children.getLength();i ++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        // recursion
        retval = recurseElement(child);
      } else if (child.getNodeType() == Node.TEXT_NODE) {
        if (child.getNodeValue().trim().equals("") == false) {
          retval = child;
        }
      }
    }
    return retval;
  }

  /**
   * A new TypeDefinition is always built here. If the name was redefined, every redefinition is
   * walked into that same object, newest first, and the definition passed in is not walked. The
   * cast in the loop below expects every redefinition of this name to be complex.
   */
  private void analyseComplexType(XSDComplexTypeDefinition xsd_complex_type_def) {
    cat.fine("analysing complex type - creating k-int type def");
    TypeDefinition k_int_type_def = new TypeDefinition();
    k_int_type_def.setType(TypeDefinition.COMPLEX);
    k_int_type_def.setName(xsd_complex_type_def.getName());
    k_int_type_def.setRootType(xsd_complex_type_def.getRootType().getName());
    // if there have been any redefinitions then analyse those instead of the definition itself
    if (redefined_type_map.containsKey(k_int_type_def.getName())) {
      // get it
      LinkedList redefined = (LinkedList)redefined_type_map.get(k_int_type_def.getName());
      // iterator
      Iterator i = redefined.iterator();
      while (i.hasNext()) {
        XSDComplexTypeDefinition complex_type = (XSDComplexTypeDefinition)i.next();
        cat.fine("Redefined element " + complex_type.getName() + " - analysisng the redefinition");
        walkComplexType(complex_type, k_int_type_def);
      }
    } else {
      walkComplexType(xsd_complex_type_def, k_int_type_def);
    }
  }

  private void walkComplexType(XSDComplexTypeDefinition xsd_complex_type_def,
                               TypeDefinition k_int_type_def) 
  {
    cat.fine("Walking complex type " + xsd_complex_type_def.getName());
    // add base type attributes if they exist
    String base_type_name = xsd_complex_type_def.getBaseTypeDefinition().getName();
    Object base_object = global_types.get(base_type_name);
    XSDComplexTypeDefinition base_def = null;
    if ((base_object != null) && (base_object instanceof XSDComplexTypeDefinition)) {
      base_def = (XSDComplexTypeDefinition)base_object;
    }
    if (base_def != null) {
      EList attribute_uses = base_def.getAttributeUses();
      Iterator i = attribute_uses.iterator();
      while (i.hasNext()) {
        XSDAttributeUse attr_use = (XSDAttributeUse)i.next();
        String value = attr_use.getLexicalValue();
        XSDAttributeDeclaration attr_dec = attr_use.getContent();
        String name = attr_dec.getResolvedAttributeDeclaration().getName();
        String namespace = attr_dec.getTargetNamespace();
        // A namespaced attribute is named "prefix:name". namespace_map holds only the top-level
        // schema's prefixes, so a namespace declared elsewhere falls back to "xml", for example
        // "xml:lang".
        if (namespace != null) {
          String prefix = (String)namespace_map.get(namespace);
          if (prefix == null) {
            prefix = "xml";
          }
          name = prefix + ":" + name;
        }
        String type = null;
        if (attr_dec.getResolvedAttributeDeclaration().getType() != null) {
          type = attr_dec.getResolvedAttributeDeclaration().getType().getName();
        }
        cat.fine("attribute added from base definition" + name);
        k_int_type_def.addAttribute(name, value, type);
      }
    }  
    // then any attributes added locally
    EList attribute_uses = xsd_complex_type_def.getAttributeUses();
    Iterator i = attribute_uses.iterator();
    while (i.hasNext()) {
      XSDAttributeUse attr_use = (XSDAttributeUse)i.next();
      String value = attr_use.getLexicalValue();
      XSDAttributeDeclaration attr_dec = attr_use.getContent();
      String name = attr_dec.getResolvedAttributeDeclaration().getName();
      String type = null;
      if (attr_dec.getTypeDefinition() != null) {
        XSDSimpleTypeDefinition attr_type_def = attr_dec.getTypeDefinition();
        // The attribute's simple type is analysed and registered before the attribute refers to it
        // by name.
        analyseSimpleType(attr_type_def);
        type = attr_type_def.getName();
      }
      String namespace = attr_dec.getTargetNamespace();
      if (namespace != null) {
        String prefix = (String)namespace_map.get(namespace);
        if (prefix == null) {
          prefix = "xml";
        }
        name = prefix + ":" + name;
      }
      k_int_type_def.addAttribute(name, value, type);
      cat.fine("Attribute added from complex type definition " + name + " for " + value);
    }
    // get the content
    XSDComplexTypeContent the_content = xsd_complex_type_def.getContent();
    XSDContentTypeCategory the_category = xsd_complex_type_def.getContentTypeCategory();
    // find out what sort of content it is
    if (the_category == XSDContentTypeCategory.ELEMENT_ONLY_LITERAL) {
      cat.fine("element only literal");
      // Element-only content with no particle is handled as empty content.
      if (the_content == null) {
        // this means that element content can be another element or an attribute or cdata - eg a date
        analyseEmptyLiteral(xsd_complex_type_def, k_int_type_def);
      } else {
        analyseMixedOrElement((XSDParticle)the_content, k_int_type_def);
      }
    } else if (the_category == XSDContentTypeCategory.EMPTY_LITERAL) {
      cat.fine("empty literal " + the_content);
      analyseEmptyLiteral(xsd_complex_type_def, k_int_type_def);
    } else if (the_category == XSDContentTypeCategory.MIXED_LITERAL) {
      cat.fine("mixed literal");
      analyseMixedOrElement((XSDParticle)the_content, k_int_type_def);
    } else if (the_category == XSDContentTypeCategory.SIMPLE_LITERAL) {
      cat.fine("simple literal");
      // An anonymous simple content type takes the complex type's name, so both share one entry in
      // schema_analysis.
      XSDSimpleTypeDefinition xsd_type_def = (XSDSimpleTypeDefinition) the_content;
      if (xsd_type_def.getName() == null) {
        xsd_type_def.setName(xsd_complex_type_def.getName());
      }
      analyseSimpleType(xsd_type_def, k_int_type_def, xsd_complex_type_def.getDerivationMethod().getName());
    }
  }

  /*
    * An empty literal element.  For all intents and purposes we will only be concerned with
    * the type of element, since an empty complex element will nearly always be a derived type
    * eg <element type="date" />.
    */
  public void analyseEmptyLiteral(XSDComplexTypeDefinition xsd_complex_type_def, TypeDefinition k_int_type_def) {
    XSDTypeDefinition base_type = xsd_complex_type_def.getBaseType();
    XSDTypeDefinition real_base_type = (XSDTypeDefinition)global_types.get(base_type.getName());
    // lets get the base definition and set it up as a base type for our new type
    
    k_int_type_def.setType(TypeDefinition.SIMPLE);
    TypeDefinition k_int_base_type = schema_analysis.getTypeDefinition(base_type.getName());
    // if the base type hasn't been analysed yet then analyse it now, then iterate through the
    // possible values to add them, and if it is a complex base type we must add refs and set
    // the type to complex.
    if ((k_int_base_type == null) && (real_base_type != null)) {
      analyseTypeDef(real_base_type);
      k_int_base_type = schema_analysis.getTypeDefinition(base_type.getName());
    }
    // well, it still can be null at this point, so keep the type without anything from its base.
    if (k_int_base_type == null) {
      schema_analysis.addTypeDefinition(k_int_type_def);
      return;
    }
    // set up attributes
    Map attributes = k_int_base_type.getAttributeMap();
    Iterator i = attributes.keySet().iterator();
    while (i.hasNext()) {
      String name = (String)i.next();
      AttributePair pair = (AttributePair)attributes.get(name);
      k_int_type_def.addAttribute(name, pair.value, pair.type);
    }
    // set up fixed/enumerated values
    i = k_int_base_type.getPossibleValuesIterator();
    while (i.hasNext()) {
      k_int_type_def.addPossibleValue((String)i.next());
    }
    // set up refs.  Note now that since this type def has refs it can't be a simple type so we
    // mark it as a complex type
    i = k_int_base_type.getElementRefIterator();
    while (i.hasNext()) {
      ElementReference element_ref = (ElementReference)i.next();
      k_int_type_def.addElementReference(element_ref);
      k_int_type_def.setType(TypeDefinition.COMPLEX);
    }
    schema_analysis.addTypeDefinition(k_int_type_def);
  }


  /*
    * Element content can comprise of either content, particles etc, or any
    * of these, or simply text (mixed).
    */

  public void analyseMixedOrElement(XSDParticle particle, TypeDefinition k_int_type_def) {
    XSDParticleContent particle_content = particle.getContent();
    schema_analysis.addTypeDefinition(k_int_type_def);
    cat.fine("Adding type definition to schema analysis" + k_int_type_def.getName());
    // only model groups are processed
    if (particle_content instanceof XSDModelGroup) {
      XSDModelGroup model = (XSDModelGroup)particle_content;
      processModelGroup(model, k_int_type_def, particle.getMinOccurs(), particle.getMaxOccurs());
    }
  }

  /**
   * Keys are local names only, with the namespace ignored. The first component with a name wins,
   * and later ones with the same name are dropped. Parents are added before their directives are
   * followed.
   */
  private void addElementsToMap(Map the_map, EList the_list) {
    Iterator the_iterator = the_list.iterator();
    while (the_iterator.hasNext()) {
      XSDNamedComponent element = (XSDNamedComponent)the_iterator.next();
      String name = element.getName();
      if (the_map.containsKey(name) == false) {
        the_map.put(name, element);
      }
    }
  }

  /*
    * process the model group, adding element references for its element declarations
    */

  private void processModelGroup(XSDModelGroup model_group, TypeDefinition k_int_type_def, int min_occurs, int max_occurs) {
    EList sequence = model_group.getContents();
    // if sequence size is 0 then we need to get the model group definiton
    if (sequence.size() == 0) {
      processModelGroupDefinition(model_group, k_int_type_def, min_occurs, max_occurs);
    }
    Iterator i = sequence.iterator();
    while(i.hasNext()) {
      XSDParticle local_particle = (XSDParticle)i.next();
      XSDTerm the_term = local_particle.getTerm();
      if (the_term instanceof XSDElementDeclaration) {
        processElementDeclaration((XSDElementDeclaration)the_term, local_particle, k_int_type_def, Integer.valueOf(min_occurs), Integer.valueOf(max_occurs));
      } else if (the_term instanceof XSDModelGroup) {
        // we need to recurse further down to actually reach the element declaration
        // for a choice the min and max occurs of this group are passed down,
        // otherwise those of the nested particle
        if (model_group.getCompositor().getValue() == XSDCompositor.CHOICE) {
          processModelGroup((XSDModelGroup)the_term, k_int_type_def, min_occurs, max_occurs);
        } else {
          processModelGroup((XSDModelGroup)the_term, k_int_type_def, local_particle.getMinOccurs(), local_particle.getMaxOccurs());
        }
      }
    }
  }
  
  /**
   * The group definition becomes a single element reference whose name and type are the group's
   * name, with the caller's occurrences. Any other container is ignored.
   */
  private void processModelGroupDefinition(XSDModelGroup model_group, TypeDefinition k_int_type_def, int min_occurs, int max_occurs) {
    if (model_group.getContainer() instanceof XSDModelGroupDefinitionImpl == false) {
      // can't do anything
      return;
    }
    XSDModelGroupDefinitionImpl model_def = (XSDModelGroupDefinitionImpl)model_group.getContainer();
    ElementReference ref = new ElementReference();
    ref.name = model_def.getName();
    ref.max_occurs = max_occurs;
    ref.min_occurs = min_occurs;
    ref.type = ref.name;
    k_int_type_def.addElementReference(ref);
   
  }

  /*
    * Create the element reference
    */
  
  private void processElementDeclaration(XSDElementDeclaration the_declaration,
                                         XSDParticle local_particle,
                                         TypeDefinition k_int_type_def,
                                         Integer min_occurs_override,
                                         Integer max_occurs_override) {
    ElementReference k_int_element_ref = new ElementReference();
    String namespace_prefix = (String)namespace_map.get(the_declaration.getTargetNamespace());
    if ((min_occurs_override == null) && (max_occurs_override == null)) {
      k_int_element_ref.max_occurs = local_particle.getMaxOccurs();
      k_int_element_ref.min_occurs = local_particle.getMinOccurs();
    } else {
      k_int_element_ref.max_occurs = max_occurs_override.intValue();
      k_int_element_ref.min_occurs = min_occurs_override.intValue();
    }
    if (local_particle.getMinOccurs() == 0) {
      k_int_element_ref.min_occurs = 0;
    }
    if (k_int_element_ref.max_occurs != XSDParticle.UNBOUNDED) {
      if ((local_particle.getMaxOccurs() > k_int_element_ref.max_occurs) || (local_particle.getMaxOccurs() == XSDParticle.UNBOUNDED)) {
        k_int_element_ref.max_occurs = local_particle.getMaxOccurs();
      }
    }
    k_int_element_ref.name = the_declaration.getName();
    k_int_element_ref.setNamespaceURI(the_declaration.getTargetNamespace());
    k_int_element_ref.setNamespacePrefix(namespace_prefix);
    cat.fine("Sequence Element " + k_int_element_ref.name);
    // if there is a global declaration for this element then take the type from it
    if (global_elements.get(k_int_element_ref.name) != null) {
      k_int_element_ref.type = ((XSDElementDeclaration)global_elements.get(k_int_element_ref.name)).getTypeDefinition().getName();
      cat.fine("Setting element ref type to " + k_int_element_ref.type + " from global declarations");
    }
    k_int_type_def.addElementReference(k_int_element_ref);
    // a local element declaration may carry its own type definition, which can differ from the
    // type of the global declaration with the same name. The local type is analysed here and a
    // local element definition is recorded for it.
    XSDTypeDefinition xsd_local_type_def = the_declaration.getTypeDefinition();
    if (xsd_local_type_def != null) {
      String xsd_type_def_name = xsd_local_type_def.getName();
      cat.fine("Local xsd type definition is  not null - analysing " + xsd_type_def_name);
      k_int_element_ref.type = xsd_type_def_name;  //overriding the global definition with the local one
      // if the type map doesn't already have a local element
      // see if the global definitions have a definition we can use
      if (xsd_type_map.containsKey(xsd_type_def_name) == false) {
        // add to xsd_type_map
        cat.fine("type map doesn't contain " + xsd_type_def_name);
        // An anonymous local type is named after its parent type plus its root type, and the name
        // is set on the XSD model itself. For example, inside "orderType" an anonymous type rooted
        // at "string" becomes "orderTypestring". If that name is already taken, "i" is
        // appended until it is free, giving "orderTypestringi", then "orderTypestringii".
        if (xsd_type_def_name == null) {
          // if it isn't an enumerated type then it must be a
          // passive type.  
          cat.fine("xsd type def name is null - passive type");
          // setup a pseudo name so we can create a parse structure
          xsd_type_def_name = k_int_type_def.getName() + xsd_local_type_def.getRootType().getName();
          // check that this isn't already in the schema_analysis.  If it is then append an 'i'
          // onto it until it is free
          while (schema_analysis.getTypeDefinition(xsd_type_def_name) != null) {
            xsd_type_def_name = xsd_type_def_name + "i";
          }
          cat.fine("Creating pseudo name " + xsd_type_def_name);
          xsd_local_type_def.setName(xsd_type_def_name);
          // mark the global element definition as having local definitions
          ElementDefinition k_int_element_definition = schema_analysis.getGlobalElementByName(k_int_element_ref.name);
          if (k_int_element_definition != null) {
            cat.fine("setting has local definitions true for " + k_int_element_definition.name);
            k_int_element_definition.has_local_definitions = true;
          }
        }
        k_int_element_ref.type = xsd_type_def_name;
        XSDElementDeclaration global_dec = (XSDElementDeclaration)global_elements.get(k_int_element_ref.name); 
        if (global_dec != null) {
          XSDTypeDefinition global_type_def = global_dec.getTypeDefinition();
          if (global_type_def.getName() == null) {
            // unnamed global type definition, use the local definition
            // unless the local one is unnamed as well
            if (xsd_type_def_name == null) {
              xsd_type_map.put(xsd_type_def_name, global_type_def);
              analyseTypeDef(global_type_def);
            } else {
              xsd_type_map.put(xsd_type_def_name, xsd_local_type_def);
              analyseTypeDef(xsd_local_type_def);
            }
          } else if (global_type_def.getName().equals(xsd_type_def_name)) {
            // same!
            xsd_type_map.put(xsd_type_def_name, global_type_def);
            analyseTypeDef(global_type_def);
          } else {
            // not the same!
            xsd_type_map.put(xsd_type_def_name, xsd_local_type_def);
            analyseTypeDef(xsd_local_type_def);
          }
        } else {
          // we don't have a global type definition to play with, lets use the local one
          xsd_type_map.put(xsd_type_def_name, xsd_local_type_def);
          analyseTypeDef(xsd_local_type_def);
        }
      }
      // add the element definition to schema_analysis
      ElementDefinition local_k_int_definition = new ElementDefinition(k_int_element_ref.name,
                                                                 xsd_type_def_name);
      schema_analysis.addLocalElementDefinition(local_k_int_definition);
    }
  }  
}
