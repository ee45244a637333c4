/*
 * Turns VMODL data objects and ordinary Java values into org.json trees. The type finder field
 * supplies each data object's WSDL type name, written as "@type", and its property list. serialize
 * walks those properties and hands each one to the field overload of addAttribute, which switches
 * on the property's VMODL kind and recurses into serialize for nested data objects and array
 * elements. Other values go through the Object overload, which dispatches on runtime type.
 * Unsupported kinds or types throw Bug.
 */
package com.vmware.ph.phservice.cdf._20.json;

import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.phservice.collection.non_dataservice.SingletonVimVmodlContext;
import com.vmware.ph.phservice.collection.non_dataservice.VmodlTypeFinder;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.ComplexTypeField;
import com.vmware.vim.vmomi.core.types.DataObjectType;
import com.vmware.vim.vmomi.core.types.VmodlArrayType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Cdf20Serializer {

   /**
    * Maps a Java class to its VMODL type, so the constructor chosen decides which VMODL context
    * names and describes every type.
    */
   final VmodlTypeFinder typeFinder;

   public Cdf20Serializer() {
      this(SingletonVimVmodlContext.getInstance().getVmodlContext());
   }

   public Cdf20Serializer(final VmodlContext vmodlContext) {
      // Fetches the type map from the context on each lookup instead of capturing it once.
      this(new VmodlTypeFinder() {
         @Override
         public VmodlType getVmodlType(final Class<?> clazz) {
            final VmodlTypeMap vmodlTypeMap = vmodlContext.getVmodlTypeMap();
            return vmodlTypeMap.getVmodlType(clazz);
         }
      });
   }

   public Cdf20Serializer(final VmodlTypeFinder typeFinder) {
      this.typeFinder = typeFinder;
   }

   /**
    * Renders the given JSONObject indented by two spaces.
    */
   public String toString(final JSONObject j) {
      return j.toString(2);
   }

   /**
    * True only for values org.json writes unchanged as JSON scalars: characters, char sequences,
    * numbers, booleans and enums.
    */
   public boolean isSupportedForJsonSerializationByOrgJson(Object o) {
      return o instanceof Character
             || o instanceof CharSequence
             || o instanceof Number
             || o instanceof Boolean
             || o instanceof Enum;
   }

   /**
    * Guards the branches that put an untyped value into JSON as it is, throwing Bug with the
    * runtime class otherwise.
    */
   private void validateOrgJsonSupportFor(Object o) {
      if (!isSupportedForJsonSerializationByOrgJson(o)) {
         throw new Bug(o.getClass() + " is not supported for serialization by org.json but I assumed it was.");
      }
   }

   public JSONObject serializeXX(final Object o, final String id) {
      JSONObject res;
      if (o instanceof DataObject) {
         res = new JSONObject();
         VmodlType declaredType = typeFinder.getVmodlType(o.getClass());
         serialize(res, (DataObject) o, declaredType);
         return res;
      }
      res = new JSONObject(o);
      res.put("@type", o.getClass());
      Object wrap = JSONObject.wrap(o);
      res.put("@value", wrap);
      if (null != id) {
         res.put("@id", id);
      }
      return res;
   }

   /**
    * A null declaredType skips both the assignability check and pa__declared_type.
    */
   public void serialize(final JSONObject j, final DataObject o,
         final VmodlType declaredType) {
      @SuppressWarnings("unchecked")
      Class<? extends DataObject> actualClass = (Class<? extends DataObject>) o
            .getClass();
      // Type name and property list come from the runtime class, not the declared type.
      VmodlType vmodlType = typeFinder.getVmodlType(actualClass);
      // We can have different declared and vmodlType for example when:
      // 1. we serialize an object of class that implements a data object type
      // 2. we serialize an array element typed list<DataObject>
      if (null != declaredType) {
         Class<?> declaredClass = declaredType.getTypeClass();
         // The actual class must equal or extend the declared class; otherwise Bug is thrown
         // before j is touched.
         if (!declaredClass.isAssignableFrom(actualClass)) {
            throw new Bug("I was expecting " + actualClass + ""
                  + " to be equal to, or child of " + declaredClass);
         }
      }

      String wsdlName = vmodlType.getWsdlName();
      j.put("@type", wsdlName);

      if (null != declaredType) {
         String declaredInParentAs = declaredType.getWsdlName();
         // Example: a property declared as A holding an object whose WSDL name is B gives "@type":
         // "B" and "pa__declared_type": "A"; matching names write only "@type".
         if (!wsdlName.equals(declaredInParentAs)) {
            j.put("pa__declared_type", declaredInParentAs);
         }
      }

      ComplexTypeField[] props = ((DataObjectType) vmodlType).getProperties();
      for (ComplexTypeField p : props) {
         // These two properties are left out when null and throw Bug when set, so an object
         // carrying dynamic data cannot be serialized.
         if ("dynamicType".equals(p.getName())
               || "dynamicProperty".equals(p.getName())) {
            if (null != p.get(o)) {
               throw new Bug(
                     "dynamicType and dynamicProperty serialization is not implemented:"
                           + o);
            }
         } else {
            addAttribute(j, p, o);
         }
      }
   }

   /**
    * Chooses the JSON form from the property's declared VMODL kind, not the value's class; a null
    * o is written like a null value.
    */
   public void addAttribute(final JSONObject j, final ComplexTypeField p, final DataObject o) {
      String fieldName = p.getName();
      Object fieldValue = null == o ? null : p.get(o);
      // Null values are written as JSON null.
      if(handleNull(j, fieldName, fieldValue)){
          return;
      }

      VmodlType fieldType = p.getType();
      VmodlType.Kind fieldKind = fieldType.getKind();
      // Scalar kinds unbox with a cast, so the stored value must match the kind; a LONG property
      // holding an Integer fails the cast.
      switch (fieldKind) {
      case BYTE:
         j.put(fieldName, (byte) fieldValue);
         break;
      case LONG:
         j.put(fieldName, (long) fieldValue);
         break;
      case BOOL:
         j.put(fieldName, (boolean) fieldValue);
         break;
      case INT:
         j.put(fieldName, (int) fieldValue);
         break;
      case ARRAY:
         VmodlArrayType arrType = (VmodlArrayType) fieldType;
         VmodlType arrElementType = arrType.getComponentType();
         // Primitive arrays are boxed first so every element can be handled as an Object.
         Object[] arrO = arrayToObjectArray(fieldValue);
         JSONArray jsonArr = new JSONArray();
         for (Object e : arrO) {
            // Elements are serialized with the component type as declared type, which allows
            // subclasses and records pa__declared_type when names differ.
            if (DataObject.class.isAssignableFrom(e.getClass())) {
               assert (arrElementType instanceof DataObjectType);
               JSONObject jdo = new JSONObject();
               serialize(jdo, (DataObject) e, arrElementType);
               jsonArr.put(jdo);
               // Bug is thrown before jsonArr is put into j, so this field is then absent from j.
               if (ManagedEntity.class.isAssignableFrom(e.getClass())) {
                  throw new Bug(
                        "Serialization for arrays containing elements of type "
                              + arrElementType + " is not implemented.");
               }
            } else {
              validateOrgJsonSupportFor(e);
              jsonArr.put(e);
            }
         }
         j.put(fieldName, jsonArr);
         break;
      case DATA_OBJECT:
         JSONObject jo = new JSONObject();
         // Recurses with the property's type as the declared type.
         serialize(jo, (DataObject) p.get(o), fieldType);
         j.put(fieldName, jo);
         break;
      case MOREF:
         ManagedObjectReference mor = (ManagedObjectReference) fieldValue;
         // Goes to the reference overload, giving an object with "@type" and "@id".
         addAttribute(j, fieldName, mor);
         break;
      case DATETIME:
         // Written as epoch milliseconds, so one second after the epoch becomes 1000.
         long millis = ((Calendar) fieldValue).getTimeInMillis();
         j.put(fieldName, millis);
         break;
      case STRING:
         j.put(fieldName, fieldValue);
         break;
      case DOUBLE:
         j.put(fieldName, (double) fieldValue);
         break;
      case SHORT:
         j.put(fieldName, (short) fieldValue);
         break;
      case ENUM:
         j.put(fieldName, fieldValue);
         break;
      case ANY:
        validateOrgJsonSupportFor(fieldValue);
        j.put(fieldName, fieldValue);
        break;
      default:
        throw new Bug(fieldKind + " serialization is not implemented.");
      }
   }

   public Object[] arrayToObjectArray(Object array) {
      Object[] arrO = new Object[] { };
      try {
         // The cast succeeds for any reference-typed array, returning that same array, and throws
         // for primitive arrays, which selects the boxing branches; int[]{1,2} becomes
         // Integer[]{1,2}. Any other class throws Bug.
         arrO = (Object[]) array;
      } catch (ClassCastException e) {
         // Probably primitive array.
         if (new short[] { }.getClass().equals(array.getClass())) {
            arrO = ArrayUtils.toObject((short[]) array);
         } else if (new int[] { }.getClass().equals(array.getClass())) {
            arrO = ArrayUtils.toObject((int[]) array);
         } else if (new long[] { }.getClass().equals(array.getClass())) {
            arrO = ArrayUtils.toObject((long[]) array);
         } else if (new float[] { }.getClass().equals(array.getClass())) {
            arrO = ArrayUtils.toObject((float[]) array);
         } else if (new double[] { }.getClass().equals(array.getClass())) {
            arrO = ArrayUtils.toObject((double[]) array);
         } else if (new boolean[] { }.getClass().equals(array.getClass())) {
            arrO = ArrayUtils.toObject((boolean[]) array);
         } else if (new byte[] { }.getClass().equals(array.getClass())) {
            arrO = ArrayUtils.toObject((byte[]) array);
         } else if (new char[] { }.getClass().equals(array.getClass())) {
            arrO = ArrayUtils.toObject((char[]) array);
         } else {
            throw new Bug("ARRAY serialization for class " + array.getClass()
                  + " is not implemented."
                  + " The following data will not be serialized (Is it an array?): "
                  + array);
         }
      }
      return arrO;
   }

   /**
    * Uses no declared type, so neither the assignability check nor pa__declared_type applies.
    */
   public void addAttribute(final JSONObject j, final String attrName, final DataObject attrValue) {
      if(handleNull(j, attrName, attrValue)){
          return;
      }

      JSONObject jAttribute = new JSONObject();
      serialize(jAttribute, attrValue, null);
      j.put(attrName, jAttribute);
   }

   /**
    * The key is made text by concatenation, so a null key becomes "null"; entry a=1 under name m
    * gives "m": {"a": 1}.
    */
   public void addAttribute(final JSONObject j, final String attrName, final Map.Entry<?, ?> attrValue) {
      JSONObject entry = new JSONObject();
      String k = "" + attrValue.getKey();
      Object v = attrValue.getValue();
      addAttribute(entry, k, v);
      j.put(attrName, entry);
   }

   /**
    * Each element is serialized alone under the scratch key "x" and read back, so it takes the
    * same form as an attribute and null becomes JSON null. A map arrives as its entry set, so
    * {a=1, b=2} becomes [{"a":1},{"b":2}] in iteration order.
    */
   public void addAttribute(final JSONObject j, final String attrName, final Iterable<?> attrValue) {
      if(handleNull(j, attrName, attrValue)){
         return;
      }

      if (attrValue.getClass().isArray()) {
         addAttribute(j, attrName, (Object[]) (Object) attrValue);
      }
      else {
         attrValue.iterator();
         JSONArray arr = new JSONArray();
         for (Object o : attrValue) {
            JSONObject el = new JSONObject();
            addAttribute(el, "x" /* ignore */, o);
            Object value = el.get("x");
            arr.put(value);
         }
         j.put(attrName, arr);
      }
   }

   /**
    * Elements pass through the Object overload via the scratch "x" key, so nested arrays and
    * collections become nested JSON arrays.
    */
   public void addAttribute(final JSONObject j, final String attrName, final Object[] attrValue) {
      if(handleNull(j, attrName, attrValue)){
         return;
      }

      // The key is written even for an empty array, since a nested array is read back from it.
      j.put(attrName, new JSONArray());
      for (Object o : attrValue) {
         JSONObject tmp = new JSONObject();
         // Create wrapper that has attribute "x"
         addAttribute(tmp, "x" /* ignore */, o);
         // append adds to the array put above.
         j.append(attrName, tmp.get("x"));
      }
   }

   /**
    * Writes JSONObject.NULL because org.json's put removes the key when given Java null; true
    * tells the caller to stop.
    */
   private boolean handleNull(final JSONObject j, final String attrName, final Object attrValue){
      boolean isNull = (null == attrValue);
      if(isNull){
         j.put(attrName, JSONObject.NULL);
      }
      return isNull;
   }

   /**
    * The order of checks decides which overload wins: data objects, strings, references,
    * iterables, arrays, maps, entries, then org.json scalars. Anything left becomes a JSONObject
    * from its bean getters.
    */
   public void addAttribute(final JSONObject j, final String attrName, final Object attrValue) {
      if(handleNull(j, attrName, attrValue)){
         return;
      }

      if (attrValue instanceof DataObject) {
         addAttribute(j, attrName, (DataObject) attrValue);
      }
      else if (attrValue instanceof String) {
         j.put(attrName, attrValue.toString());
      }
      else if (attrValue instanceof ManagedObjectReference) {
         addAttribute(j, attrName, (ManagedObjectReference) attrValue);
      }
      else if (attrValue instanceof Iterable) {
         addAttribute(j, attrName, (Iterable<?>)attrValue);
      }
      else if (attrValue.getClass().isArray()) {
         Object[] arr = arrayToObjectArray(attrValue);
         addAttribute(j, attrName, arr);
      }
      else if (attrValue instanceof Map) {
         // Maps are not Iterable, so their entry set is used and they end up as an array of
         // one-key objects.
         addAttribute(j, attrName, ((Map<?, ?>)attrValue).entrySet());
      }
      else if (attrValue instanceof Map.Entry) {
         // Map values arrive here one entry at a time via their entry set.
         addAttribute(j, attrName, (Map.Entry<?, ?>) attrValue);
      }
      else if (isSupportedForJsonSerializationByOrgJson(attrValue)) {
         j.put(attrName, attrValue);
      }
      else {
         JSONObject tmp = new JSONObject(attrValue);
         j.put(attrName, tmp);
      }
   }

   /**
    * Has no null check; the Object and field overloads write null themselves before delegating
    * here.
    */
   public void addAttribute(final JSONObject j, final String attrName,
         final ManagedObjectReference attrValue) {
      JSONObject jAttribute = new JSONObject(attrValue);
      VmodlType vmodlType = typeFinder.getVmodlType(ManagedObjectReference.class);
      String type = vmodlType.getWsdlName();
      jAttribute.put("@type", type);
      String id = idFromMor(attrValue);
      jAttribute.put("@id", id);
      j.put(attrName, jAttribute);
   }

   /** Builds the id of a managed object reference. */
   public String idFromMor(ManagedObjectReference attrValue) {
      // format is type:serverGuid:value
      String id = attrValue.getType() + ":" + attrValue.getServerGuid() + ":" + attrValue.getValue();
      // Example: type VirtualMachine, server guid g1 and value vm-42 give VirtualMachine:g1:vm-42;
      // a null part appears as the text null.
      return id;
   }

   /**
    * Returns just the type part, the first segment of the id built by idFromMor.
    */
   public String typeFromMor(final ManagedObjectReference mor) {
      return mor.getType();
   }

}
