/*
 * Renders an array of query result sets as indented, newline-separated text. renderResultSets
 * hands each set to appendResultSet, which writes the set's fields and passes each item to
 * appendResultItem. That method writes the item's properties and generation numbers one level
 * deeper. Every line goes through writeLine, which indents one space per level, so the depth of
 * each line in the output matches its nesting in the data.
 */
package com.vmware.ph.phservice;

import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;

public final class Utils {

   private static final char INDENTATION_CHAR = ' ';
   private static final String NEW_LINE = "\n";

   /**
    * A null array gives "null" and an empty one gives "[]". Otherwise each set's lines are
    * followed by one extra newline, so a blank line separates consecutive sets.
    */
   public static String renderResultSets(ResultSet[] resultSets) {
      if (resultSets == null) {
         return "null";
      }

      if (resultSets.length == 0) {
         return "[]";
      }

      StringBuilder sb = new StringBuilder();
      for (ResultSet resultSet : resultSets) {
         appendResultSet(sb, resultSet);
         sb.append(NEW_LINE);
      }

      return sb.toString();
   }

   /**
    * A null set writes a single "ResultSet: null" line at depth 0. Otherwise the set's fields go
    * at depth 1 and its items at depth 2. Facets are only counted, never expanded.
    */
   private static void appendResultSet(StringBuilder output, ResultSet resultSet) {
      if (resultSet == null) {
         writeLine(output, "ResultSet: null", 0);
         return;
      }

      writeLine(output, "ResultSet", 0);

      if (!StringUtil.isNullOrEmpty(resultSet.queryName)) {
         writeLine(output, "QueryName: " + resultSet.queryName, 1);
      }

      writeLine(output, "TotalMatchedObjectCount: " + resultSet.totalMatchedObjectCount, 1);

      if (resultSet.error != null) {
         writeLine(output, "Error: " + resultSet.error, 1);
      }

      if (resultSet.items != null) {
         writeLine(output, "Items[" + resultSet.items.length + "]", 1);
         for (ResultItem item : resultSet.items) {
            appendResultItem(output, item, 2);
         }
      } else {
         writeLine(output, "Items: null", 1);
      }

      if (resultSet.facets != null) {
         writeLine(output, "Facets[" + resultSet.facets.length + "]", 1);
      }
   }

   /**
    * Properties and generations are written only when their array is non-null and non-empty, so an
    * item with neither produces exactly two lines.
    */
   private static void appendResultItem(StringBuilder output, ResultItem item, int indentation) {
      writeLine(output, "ResultItem", indentation);
      writeLine(output, "ResourceObject: " + item.resourceObject, indentation + 1);

      if (!ArrayUtil.isNullOrEmpty(item.properties)) {
         writeLine(output, "Properties[" + item.properties.length + "]", indentation + 1);
         for (PropertyValue propertyValue : item.properties) {
            appendPropertyValue(output, propertyValue, indentation + 2);
         }
      }

      if (!ArrayUtil.isNullOrEmpty(item.currentGenerations)) {
         writeLine(output, "CurrentGenerations[" + item.currentGenerations.length + "]", indentation + 1);
         for (IdentifiableGenerationNumber gnum : item.currentGenerations) {
            appendGenerationNumber(output, gnum, indentation + 2);
         }
      }
   }

   /**
    * Null entries in the properties array print as a literal "null" line.
    */
   private static void appendPropertyValue(
      StringBuilder output, PropertyValue propertyValue, int indentation) {
      if (propertyValue == null) {
         writeLine(output, "null", indentation);
      } else {
         writeLine(output, propertyValue.toString(), indentation);
      }
   }

   private static void appendGenerationNumber(
      StringBuilder output, IdentifiableGenerationNumber generationNumber, int indentation) {
      if (generationNumber == null) {
         writeLine(output, "null", indentation);
      } else {
         // Prints key=value; for example, key "a" with value 5 gives "a=5".
         writeLine(output, generationNumber.key + "=" + generationNumber.value, indentation);
      }
   }

   /**
    * At depth 2, message "x" produces two spaces, then "x", then a newline.
    */
   private static void writeLine(StringBuilder output, String message, int indentation) {
      for (int i = 0 ; i < indentation ; i++) {
         output.append(INDENTATION_CHAR);
      }
      output.append(message);
      output.append(NEW_LINE);
   }
}
