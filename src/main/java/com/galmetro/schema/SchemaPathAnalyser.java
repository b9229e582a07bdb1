package com.galmetro.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SchemaPathAnalyser {

  private SchemaAnalysis schema_analysis;
  private String element_path;
  private PathContextAnalysis path_context_analysis;
  private NodeContextAnalysis node_context_analysis;
  private Document doc;
  private boolean is_col_schema;
  /**
   * "name type" of each element from the root down to the one whose contexts are being generated
   */
  private LinkedList ancestors = new LinkedList();


  public SchemaPathAnalyser(
           SchemaAnalysis schema_analysis,
           PathContextAnalysis path_context_analysis,
           NodeContextAnalysis node_context_analysis) throws SchemaException {
    this.schema_analysis = schema_analysis;
    this.path_context_analysis = path_context_analysis;
    this.node_context_analysis = node_context_analysis;

    // parse all possible roots
    Iterator i = schema_analysis.getPossibleRootIterator();
    // After this loop doc refers to the document built for the last root iterated, and every node
    // created later is made from that document.
    while (i.hasNext()) {
      // build a new document and add to the node context analysis object
      String root = (String)i.next();
      doc = schema_analysis.buildEmptyDocument(root);
      node_context_analysis.addRootDocument(root,doc);
    }

  }

  public void populateContexts() {
    // loop over roots and add path contexts
    Iterator i = schema_analysis.getPossibleRootIterator();
    while (i.hasNext()) {
      String root = (String)i.next();
      ElementDefinition root_element = schema_analysis.getGlobalElementByName(root);
      // Each root is processed depth first, so the whole tree under one root is registered before
      // the next root starts.
      generateRootContext(root_element);
    }
  }

  private void generateRootContext(ElementDefinition root_element_def) {
    String name = root_element_def.getName();

    String path = "/" + name;
    PathContext root_context = new PathContext();
    root_context.path = path;
    // A root always occurs exactly once and is never optional.
    root_context.max_occurs = 1;
    root_context.min_occurs = 1;
    root_context.has_optional_parent = false;
    root_context.namespace_aware_path = path;

    TypeDefinition type_definition = schema_analysis.getTypeDefinition(root_element_def.getType());
    if (type_definition.getType() == TypeDefinition.SIMPLE) {
      generateSimplePathContext(type_definition,root_context);
    } else {
      generateComplexPathContexts(type_definition,root_context);
    }    
  }


  /**
   * Iterate definition using dfs adding each element to the path_context_analyis
   * and the node_context_analysis
   */
  private void generateComplexPathContexts(TypeDefinition type_definition,
                                           PathContext path_context ) {
    path_context.max_length = type_definition.getMaxLength();
    path_context.min_length = type_definition.getMinLength();
    path_context.attribute_map = type_definition.getAttributeMap();


    Iterator i = type_definition.getElementRefIterator();

    ArrayList child_elements = new ArrayList();
    ArrayList mandatory_child_elements = new ArrayList();
    ancestors.add(path_context.path.substring(path_context.path.lastIndexOf("/") + 1) + " " + type_definition.getName());

    while (i.hasNext()) {
      ElementReference element_ref = (ElementReference)i.next();
      String child_name = element_ref.getName();
      /* if the element is the same as the parent element or another ancestor then forget it */
      TypeDefinition ref_type_def = schema_analysis.getTypeDefinition(element_ref.getType());
      // A child with the name and type of its parent or another ancestor is skipped, so an
      // element referencing itself, directly or through others, does not recurse without end.
      if ((ref_type_def != null) && ancestors.contains(child_name + " " + ref_type_def.getName())) {
        /* skip */
        continue;
      }

      // grp.any is a wildcard, not a named child: it is never listed as mandatory or as a child
      // and only sets allow_any on its context.
      if ((element_ref.min_occurs > 0) && (!child_name.equals("grp.any"))) {
        mandatory_child_elements.add(child_name);
      }


      PathContext child_context = new PathContext();

      if (!child_name.equals("grp.any")) {
        // add to child_elements array
        child_elements.add(child_name);
      }  else {
        // it is the grp.any element
        child_context.allow_any = true;
      }

      child_context.path =  path_context.path + "/" + child_name;

      child_context.min_occurs = element_ref.getMinOccurs();
      child_context.max_occurs = element_ref.getMaxOccurs();

      String prefix = element_ref.getNamespacePrefix();
      if (prefix != null) {
        // For example, parent "/a" with child "b" and prefix "x" gives "/a/x:b", while path stays
        // "/a/b".
        child_context.namespace_aware_path = path_context.namespace_aware_path + "/" +  prefix + ":" + element_ref.getName();
      } else {
        child_context.namespace_aware_path = path_context.namespace_aware_path + "/" +  element_ref.getName();
      }

      // Optionality is inherited: under /a (min 1), /a/b (min 0) gets false, but /a/b/c gets true
      // because b may be absent.
      if ((path_context.min_occurs != 0) && (!path_context.has_optional_parent)) {
        child_context.has_optional_parent = false;
      } else {
        child_context.has_optional_parent = true;
      }


      // get type definition
      TypeDefinition child_type_def = schema_analysis.getTypeDefinition(element_ref.getType());
      // A child whose type cannot be resolved gets no path context and no node.
      if (child_type_def != null) {
        if (child_type_def.getType() == TypeDefinition.SIMPLE) {
          generateSimplePathContext(child_type_def,child_context);
        } else {
          generateComplexPathContexts(child_type_def,child_context);
        }
      }
    }
    ancestors.removeLast();

    String[] children = new String[0];
    String[] mandatory_children = new String[0];
    // With no children both arrays are empty, not null.
    path_context.mandatory_child_elements = (String[])mandatory_child_elements.toArray(mandatory_children);
    path_context.child_elements = (String[])child_elements.toArray(children);

    // Parents are registered after all their descendants, in post order.
    path_context_analysis.addPathContext(path_context.path,path_context);

    // "/name" has its only slash at index 0, so only roots return here.
    if (path_context.path.lastIndexOf("/") == 0) {
      // this is a root, so we can't create a model as we can't populate it
      return;
    }


    // The stored node is a deep copy, detached from the tree of doc.
    Node the_node = schema_analysis.createNodeFromSchema(doc,path_context.path);
    // clone the node
    Node clone = the_node.cloneNode(true);

    node_context_analysis.addNode(path_context.path,clone);
  }

  private void generateSimplePathContext(TypeDefinition type_definition,
                                         PathContext path_context) {
    // simple path context, we need to add attributes, pattern and possible values
    path_context.max_length = type_definition.getMaxLength();
    path_context.min_length = type_definition.getMinLength();
    path_context.attribute_map = type_definition.getAttributeMap();

    Iterator i = type_definition.getPatternIterator();
    // Only the first pattern is used; any others are ignored.
    if (i.hasNext()) {
      // assume only 1
      path_context.pattern = (String)i.next();
    }
    // possible values
    ArrayList values = new ArrayList();
    i = type_definition.getPossibleValuesIterator();
    while (i.hasNext()) {
      values.add(i.next());
    }

    String[] possible_values = new String[0];
    path_context.possible_values = (String[])values.toArray(possible_values);

    // insert the path context into the map
    path_context_analysis.addPathContext(path_context.path,path_context);

    // Roots also skip the value source map, not just node creation.
    if (path_context.path.lastIndexOf("/") == 0) {
      // this is a root, so we can't create a model as we can't populate it
      return;
    }

    Map the_map = type_definition.getValueSourceMap();
    // An empty map leaves associated_value_map unset.
    if (the_map.size() > 0) {
       path_context.associated_value_map = the_map;
    }

    // there are no children here, but we must add a node entry to the node context analysis object
   
    Node the_node = schema_analysis.createNodeFromSchema(doc,path_context.path);
    // clone the node
    Node clone = the_node.cloneNode(true);

    node_context_analysis.addNode(path_context.path,clone);
  }

}
