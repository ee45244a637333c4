/*
 * Stores objects as pretty-printed JSON files named after a key inside a folder, and reads them
 * back by key and class. writeObject and readObject build the path with getPersistenceFilename,
 * then go through the stream-based readValue and writeValue wrappers; the string-based overloads
 * serve callers that hold JSON in memory. Every Jackson call, and the file work in writeObject and
 * readObject, holds the one static lock bug987186, so across all instances only one such operation
 * runs at a time. The nested synchronized blocks re-enter the same monitor, which Java allows.
 * IOException and JsonProcessingException are turned into PersistenceException subtypes.
 */
package com.vmware.ph.phservice.collection.file;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.vmware.ph.exceptions.Exceptions;
import com.vmware.ph.phservice.exceptions.system.DataValidationException;
import com.vmware.ph.phservice.exceptions.system.PersistenceException;
import com.vmware.ph.phservice.exceptions.system.ReadFailed;
import com.vmware.ph.phservice.exceptions.system.WriteFailed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/////////////////////////////////////////////////////////////////////////////////////
/**
 * Service for saving and retrieving object from and to the Jackson data format.
 */
public class JacksonSerializer {

   /**
    * Appended to every key to form the file name; key "AboutInfo" in folder /w becomes
    * /w/AboutInfo.json where the separator is /.
    */
   public static final String JSON_SUFFIX = ".json";

   /////////////////////////////////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////////
   // fields
   /////////////////////////////////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////////

   private static final Logger log = LoggerFactory.getLogger(JacksonSerializer.class);

   /**
    * Per instance, but only used while holding the static lock, so two instances never run their
    * mappers at the same moment.
    */
   private final ObjectMapper mapper = new ObjectMapper();
   /**
    * Derived from mapper, so it shares its configuration; every write goes through this
    * pretty-printing writer, so stored files hold indented, multi-line JSON.
    */
   private final ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();

   /////////////////////////////////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////////

   /**
    * Returns the file where a particular object with the specified key is to be
    * stored.
    * 
    * @param key
    *           the key of the object.
    * @param fFolder
    *           the folder holding the file.
    * @return the file for the key.
    */
   public File getPersistenceFilename(final String key, final File fFolder) {
      // The key is used as given, with no escaping, so it must already be a valid file name on its
      // own.
      final File resultFile = new File(fFolder.getPath() + File.separator + key + JSON_SUFFIX);
      return resultFile;
   }

   /////////////////////////////////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////////
   // wrappers translating checked exceptions into persistence exceptions
   /**
    * Safely writes the specified object. A <b><code>null</code></b> value
    * deletes the stored file.
    * 
    * @param key
    *           the key under which it is to be saved.
    * @param folder
    *           the folder where it is to be saved.
    * @param oValue
    *           the object to be saved.
    * @throws IllegalArgumentException
    * @throws PersistenceException
    */
   public <T> void writeObject(final String key, final File folder, final T oValue) throws PersistenceException,
         IllegalArgumentException {
      Validate.notNull(key, "key");
      Validate.notNull(folder, "folder");

      // Creates the folder, parents included, when it is missing; if the path is a plain file or
      // cannot be created, IllegalArgumentException is thrown before anything is written.
      Validate.isTrue((folder.isDirectory() || folder.mkdirs()), "Failed ensuring folder " + folder + " exists.");

      Validate.notNull(key, "key");
      // Built once up front and used both for the log entry and for the wrapping exception; it
      // includes the toString of oValue.
      final String msg = "Error reading object with key '" + key + "' to folder '" + folder + "'. Object = " + oValue;
      try {
         // Holding the static lock across lookup, delete and move means readObject, which takes
         // the same lock, never sees the file between its removal and its replacement by a write
         // through this class.
         synchronized (bug987186) {
            final File resultFile = getPersistenceFilename(key, folder);
            // A null value means removal: an existing file is deleted and a missing one is left
            // alone, so deleting the same key twice is not an error.
            if (oValue == null) {
               if (resultFile.exists()) {
                  // a deletion, but be careful:
                  Files.delete(resultFile.toPath());
               } // else nothing to do
            } else {
               // a real value, execute the write
               // write it to a temporary file and the move the working file
               File resultFileTmp = File.createTempFile(resultFile.getName(), null, resultFile.getParentFile());

               // The temp file was created in the target's own folder, with the target's name as
               // prefix, so the move below stays within one file system.
               OutputStream out = new FileOutputStream(resultFileTmp);
               // With Jackson's default settings the stream is closed once writing ends, which
               // releases the temp file before it is moved.
               writeValue(out, oValue);

               // ATOMIC_MOVE makes the new JSON appear in one step where the file system supports
               // it; otherwise an IOException is thrown and reported as WriteFailed. Whether an
               // existing target is replaced depends on the platform.
               java.nio.file.Files
                     .move(resultFileTmp.toPath(), resultFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
         }
      } catch (final JsonProcessingException e) {
         // JsonProcessingException extends IOException, so its catch must come first; in the other
         // order the code would not compile and malformed data could not be reported as
         // DataValidationException.
         log.error(msg, e);
         Exceptions.logAsErrorAndThrow(log, msg, new DataValidationException(msg, e));
      } catch (final IOException e) {
         log.error(msg, e);
         Exceptions.logAsErrorAndThrow(log, msg, new WriteFailed(msg, e));
      }
   }

   /////////////////////////////////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////////

   /**
    * Reads an object of the specified type, identified by the specified key
    * and safely returns it.
    * 
    * @param <T>
    * @param key
    *           the key of the object to be read.
    * @param folder
    *           the folder from which the object is to be read.
    * @param clazz
    *           the type of the object to be read.
    * @return the object read, or <b><code>null</code></b>, if no object is
    *         present in the specified folder with corresponding key.
    * @throws IllegalArgumentException
    *            in case some of the parameters is <b><code>null</code></b>.
    * @throws PersistenceException
    *            wrapping <b><code>IOException</code></b> or
    *            <b><code>JsonProcessingException</code></b>.
    */
   @SuppressWarnings("unchecked")
   public <T> T readObject(final String key, final File folder, final Class<T> clazz) throws PersistenceException,
         IllegalArgumentException {
      Validate.notNull(key, "key");
      Validate.notNull(folder, "folder");
      Validate.notNull(clazz, "clazz");
      // Stays null when no file exists for the key, which is how callers tell an absent object
      // from a present one.
      T res = null;

      final String msg = "Error reading object with key '" + key + "' from folder '" + folder + "'.";

      try {
         final File file = getPersistenceFilename(key, folder);

         synchronized (bug987186) {
            // exists and isFile are checked under the lock, so a write through this class cannot
            // delete or swap the file between the check and the open.
            if (file.exists()) {
               // the file is present, read it:
               if (file.isFile()) {
                  final InputStream in = new FileInputStream(file);
                  res = readValue(in, clazz);
               } else {
                  // A directory at the key's path is reported as IllegalArgumentException rather
                  // than as a read failure.
                  final String message = msg + " Not a file: " + file.getAbsolutePath(); 
                  Exceptions.logAsErrorAndThrow(log, message, new IllegalArgumentException(message));
               }
            } else {
               // the file is not present
               log.debug("{} does not exist. No problem. Returnning null.", file.getAbsolutePath());
               // leave res==null here
            }
         }
      } catch (final JsonProcessingException e) {
         log.error(msg, e);
         Exceptions.logAsErrorAndThrow(log, msg, new DataValidationException(msg, e));
      } catch (final IOException e) {
         log.error(msg, e);
         Exceptions.logAsErrorAndThrow(log, msg, new ReadFailed(msg, e));
      }
      return res;
   }

   /////////////////////////////////////////////////////////////////////////////////////

   // Global lock serializing all Jackson reads and writes done through this class.
   private static final Object bug987186 = new Object();

   /**
    * Synchronized wrapper over {@link ObjectMapper#readValue(InputStream,
    * Class)}.
    * 
    * @param in
    * @param clazz
    * @return the value read.
    * @throws JsonProcessingException
    * @throws IOException
    */
   public <T> T readValue(final InputStream in, final Class<T> clazz) throws IOException, JsonParseException,
         JsonMappingException {
      T result;
      // The lock is re-entrant, so this nests inside the block already held by readObject without
      // deadlock.
      synchronized (bug987186) {
         result = mapper.readValue(in, clazz);
      }
      return result;
   }

   /**
    * Synchronized wrapper over
    * {@link ObjectMapper#writeValue(OutputStream, Object)}.
    * 
    * @see #readValue(InputStream, Class)
    * @param out
    * @param oValue
    * @throws JsonGenerationException
    * @throws JsonMappingException
    * @throws IOException
    */
   public void writeValue(final OutputStream out, final Object oValue) throws JsonGenerationException,
         JsonMappingException, IOException {
      synchronized (bug987186) {
         // Same lock as the read methods, so a serialization never overlaps a parse done through
         // this class.
         writer.writeValue(out, oValue);
      }
   }

   /**
    * Synchronized wrapper over
    * {@link ObjectMapper#readValue(String, Class)}.
    * 
    * @see #readValue(InputStream, Class)
    * @param in
    * @param clazz
    * @return the value read.
    * @throws IOException
    * @throws JsonParseException
    * @throws JsonMappingException
    */
   public <T> T readValue(final String in, final Class<T> clazz) throws IOException, JsonParseException,
         JsonMappingException {
      T result;
      synchronized (bug987186) {
         // Same lock as the stream variants; meant for JSON already held in a String.
         result = mapper.readValue(in, clazz);
      }
      return result;
   }

   /**
    * Synchronized wrapper over {@link ObjectMapper#writeValueAsString(Object)}.
    * 
    * @see #readValue(InputStream, Class)
    * @param oValue
    * @return the serialized value.
    * @throws JsonGenerationException
    * @throws JsonMappingException
    * @throws IOException
    */
   public String writeValue(final Object oValue) throws JsonGenerationException, JsonMappingException, IOException {
      String res;
      synchronized (bug987186) {
         // Uses the same pretty-printing writer as writeObject, so the string matches what would
         // be stored in a file.
         res = writer.writeValueAsString(oValue);
      }
      return res;
   }

}
