/*
 * Gathers vCenter metadata into JSON files in a working folder. collect fetches the AboutInfo of
 * the service instance from a VcService, clears its dynamic fields and stores it through
 * JacksonSerializer under the key AboutInfo. The nested VmodlFieldList pairs a list of field names
 * with a type's WSDL name and the VMODL version from VcServerView, and writeFieldsAsJson stores it
 * under the simple name of the field class.
 */
package com.vmware.ph.phservice.collection.file;

import com.vmware.ph.exceptions.Exceptions;
import com.vmware.ph.phservice.exceptions.system.PersistenceException;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects various things the PH service will need to work from the
 * vCenter-side.
 */
public class VcCollector {

   public static final Logger log = LoggerFactory.getLogger(VcCollector.class);

   /////////////////////////////////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////////
   // static nested class
   /**
    * A simple nested static class representing list of VMODL fields of a
    * underlying {@link DataObject} type, as their names would appear in a SOAP
    * XML Vmodl dump. This class is persisted as is.
    * 
    */
   private static final class VmodlFieldList {
      private final String[] arrFieldsAsSoapXml;
      private final String fieldType;
      private final String vimVmodlVersionUsedByVlsiXmlSerialization;

      public VmodlFieldList(final String vmodlVersion, final Class<? extends DataObject> fieldType,
            final String[] arrFieldsAsSoapXml) {
         super();
         this.vimVmodlVersionUsedByVlsiXmlSerialization = vmodlVersion;
         this.arrFieldsAsSoapXml = arrFieldsAsSoapXml;

         // Falls back to the Java class name when there is no type map, no VMODL type for the
         // class, or no WSDL name, so fieldType is never null for a non-null class.
         String wsdlName = fieldType.getName();
         final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
         if (null != typeMap) {
            final VmodlType vmodlType = typeMap.getVmodlType(fieldType);
            if (null != vmodlType) {
               final String n = vmodlType.getWsdlName();
               if (null != n) {
                  wsdlName = n;
               }
            }
         }
         this.fieldType = wsdlName;
      }

      /**
       * Jackson takes the JSON property names from these public getters, so renaming one changes
       * the key written to the file.
       */
      public String[] getArrFieldsAsSoapXml() {
         return arrFieldsAsSoapXml;
      }

      public String getFieldType() {
         return fieldType;
      }

      public String getVimVmodlVersionUsedByVlsiXmlSerialization() {
         return vimVmodlVersionUsedByVlsiXmlSerialization;
      }

      /**
       * A static helper for writing a list of Vmodl field names to a file
       * in the working folder.
       * 
       * @param listFieldsAsXml
       *           the list of Vmodl field names to write.
       * @param fieldClass
       *           the filed class to which the field names belong.
       * @param workingFolder
       *           the working folder to which the list is to be written.
       * @throws IllegalArgumentException
       *            if any of the parameters is illegal.
       * @throws PersistenceException
       *            if an error occurs when persisting the list.
       */
      public static void writeFieldsAsJson(final List<String> listFieldsAsXml,
            final Class<? extends DataObject> fieldClass, final File workingFolder) throws PersistenceException,
            IllegalArgumentException {
         // retrieve the version we used:
         final VmodlVersion ver = VcServerView.getTheVimVmodlVersionWeUse();
         // The version id is read at write time, so each stored list records the VMODL version its
         // names belong to.
         final String versionId = ver.getVersionId();
         // initialize the array of String
         final String[] arr = listFieldsAsXml.toArray(new String[0]);
         // create the list
         final VmodlFieldList oValue = new VmodlFieldList(versionId, fieldClass, arr);
         // now we can persist the list
         JacksonSerializer js = new JacksonSerializer();
         // Keyed by simple name, so classes with the same simple name in different packages share
         // one file; an empty list still writes a file with an empty array.
         js.writeObject(fieldClass.getSimpleName(), workingFolder, oValue);
      }
   }

   /////////////////////////////////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////////
   public void writeVcAboutInfoTo(final File workingFolder, final VcService vcService) throws PersistenceException,
         IllegalArgumentException {
      Exceptions.traceEntering(log);

      final ServiceInstanceContent sic = vcService.getServiceInstanceContent();
      final AboutInfo about = sic.getAbout();

      // Dynamic type and properties are cleared so they do not appear in the JSON; this modifies
      // the object returned by getAbout in place.
      about.setDynamicType(null);
      about.setDynamicProperty(null);
      // Key is the simple class name, so the result is AboutInfo.json inside workingFolder.
      new JacksonSerializer().writeObject(AboutInfo.class.getSimpleName(), workingFolder, about);

      Exceptions.traceExiting(log);
   }

   /////////////////////////////////////////////////////////////////////////////////////
   /**
    * Collects some preliminary metadata such as About info which needs to be persisted.
    */
   public void collect(final VcService vcService, final File workingFolder) {
      // Declares no checked exceptions, so PersistenceException from the write reaches the caller
      // unchecked.
      writeVcAboutInfoTo(workingFolder, vcService);
   }

}
