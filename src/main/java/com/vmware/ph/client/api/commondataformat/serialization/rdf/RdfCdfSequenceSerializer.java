/*
 * Builds an in-memory Jena model from the resources and free forms passed to the write methods, in
 * any number and order, and writes all of it as RDF/XML in one go when close is called. The
 * property constants name the predicates in the cdf namespace. literal turns each value into a
 * typed literal, and encode fits type and id into a resource URI. Nothing reaches the stream
 * before close.
 */
package com.vmware.ph.client.api.commondataformat.serialization.rdf;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * Writes CDF resources and free forms as RDF/XML. A resource is the node
 * urn:cdf:resource/TYPE/ID with its cdf:type and cdf:id, one cdf:attribute node (cdf:key and a
 * typed cdf:value) per attribute and one cdf:relation node (cdf:name, cdf:target) per relation.
 * A free form is a node with its cdf:category and cdf:resourceId and one cdf:row node per row
 * (cdf:index, and cdf:values as an RDF list of typed values). The model is written on close.
 */
public final class RdfCdfSequenceSerializer {

   /**
    * All predicates share this namespace, which close also binds to the prefix cdf in the output.
    */
   public static final String NS = "urn:cdf:";
   public static final Property TYPE = ResourceFactory.createProperty(NS, "type");
   public static final Property ID = ResourceFactory.createProperty(NS, "id");
   public static final Property ATTRIBUTE = ResourceFactory.createProperty(NS, "attribute");
   public static final Property KEY = ResourceFactory.createProperty(NS, "key");
   public static final Property VALUE = ResourceFactory.createProperty(NS, "value");
   public static final Property RELATION = ResourceFactory.createProperty(NS, "relation");
   public static final Property NAME = ResourceFactory.createProperty(NS, "name");
   public static final Property TARGET = ResourceFactory.createProperty(NS, "target");
   public static final Property CATEGORY = ResourceFactory.createProperty(NS, "category");
   public static final Property RESOURCE_ID = ResourceFactory.createProperty(NS, "resourceId");
   public static final Property ROW = ResourceFactory.createProperty(NS, "row");
   public static final Property INDEX = ResourceFactory.createProperty(NS, "index");
   public static final Property VALUES = ResourceFactory.createProperty(NS, "values");

   /**
    * Holds every statement written so far; nothing here empties it, so all content stays in memory
    * until close.
    */
   private final Model model = ModelFactory.createDefaultModel();
   private final OutputStream out;

   RdfCdfSequenceSerializer(OutputStream out) {
      this.out = out;
   }

   public void write(Resource resource) {
      // Same type and id give the same URI and so the same node: writing a resource twice adds a
      // second set of attribute and relation nodes to that one node. Example: type VirtualMachine
      // and id "vm 1" give urn:cdf:resource/VirtualMachine/vm+1.
      org.apache.jena.rdf.model.Resource node = model.createResource(
            NS + "resource/" + encode(resource.getType()) + "/" + encode(resource.getId()));
      node.addProperty(TYPE, resource.getType()).addProperty(ID, resource.getId());
      for (Resource.KeyValue attribute : resource.getAttributes()) {
         // Each attribute gets its own blank node, so attributes with the same key stay apart.
         node.addProperty(ATTRIBUTE, model.createResource()
               .addProperty(KEY, attribute.getKey())
               .addProperty(VALUE, literal(attribute.getValue())));
      }
      for (RelatedResource relation : resource.getRelations()) {
         node.addProperty(RELATION, model.createResource()
               .addProperty(NAME, relation.getName())
               .addProperty(TARGET, relation.getTarget()));
      }
   }

   public void write(FreeFormData freeForm) {
      org.apache.jena.rdf.model.Resource node = model.createResource()
            .addProperty(CATEGORY, freeForm.getCategory())
            .addProperty(RESOURCE_ID, freeForm.getResourceId());
      // Rows are numbered from 0 in list order; the index keeps the order that the unordered row
      // properties lose.
      long index = 0;
      for (AnyPrimitive[] row : freeForm.getData()) {
         List<RDFNode> values = new ArrayList<>();
         for (AnyPrimitive value : row) {
            values.add(literal(value));
         }
         node.addProperty(ROW, model.createResource()
               .addLiteral(INDEX, index++)
               .addProperty(VALUES, model.createList(values.iterator())));
      }
   }

   /**
    * Writes what was given; the stream stays open.
    */
   public void close() throws IOException {
      // Every call writes the whole model again, including what earlier calls already wrote.
      model.setNsPrefix("cdf", NS);
      model.write(out, "RDF/XML");
      out.flush();
   }

   private RDFNode literal(AnyPrimitive value) {
      // Jena picks the XSD datatype from the Java class of the value, so a Long, a Double and a
      // String become long, double and string literals.
      return model.createTypedLiteral(value.getValue());
   }

   private static String encode(String text) {
      // String.valueOf turns null into the text null; URLEncoder turns spaces into + and escapes
      // slashes, so an id can't add path levels to the URI.
      return URLEncoder.encode(String.valueOf(text), StandardCharsets.UTF_8);
   }
}
