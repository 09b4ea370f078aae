import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The Jumpy game uses only a record to save the values.
 * This class only gets instantiated once when the main app is loaded; the
 * data itself is accessed through the static fields.
 */
public final class SaveData {
   /** Our 100% static data */
   protected static int    score;
   protected static byte   level;
   protected static boolean vibrateOn;
   protected static boolean soundOn;
   
   /**
    * Only score gets a default; the other fields keep Java defaults (0, false) until a record is
    * loaded.
    */
   protected SaveData() {
      // Initialize defaults
      score = 10000;
   }
   /**
    * Tries to load the save data.
    * 
    * @return true if data was loaded
    */
   protected static boolean load() {
      try {
         // Opening with create=true makes a missing store an empty one, which is reported as "no
         // data" rather than an error.
         RecordStore saveData = RecordStore.openRecordStore("Jumpy", true);
         if (saveData.getNumRecords() == 0 || !SaveData.parse(saveData.getRecord(SaveData.firstRecordId(saveData))))
         {
            saveData.closeRecordStore();
            return false;
         }
         saveData.closeRecordStore();
      } catch (RecordStoreException e) {
         return false;
      }

      return true;
   }
   
   /**
    * Save data.
    */
   protected static void save() {
      try {
         final RecordStore saveData = RecordStore.openRecordStore("Jumpy", true);
         // An empty placeholder record is added first so that setRecord always has an existing id
         // to overwrite.
         if (saveData.getNumRecords() == 0) saveData.addRecord(null, 0, 0);
         final byte[] byteArray     = SaveData.serialize();
         // A failed serialize writes an empty record, which parse later rejects with an EOF,
         // leaving defaults in place.
         saveData.setRecord(SaveData.firstRecordId(saveData), byteArray, 0, byteArray.length);
         saveData.closeRecordStore();
      } catch (RecordStoreException e) {}
   }
   
   /**
    * Parses the byte array and load the data onto the static accessors.
    * 
    * @param buffer the byte array to parse
    * 
    * @return true if load was successful
    */
   private static boolean parse(byte[] buffer) {
      // Sanity check
      if (buffer == null) return false;

      try {
         final DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(buffer));

         // Read order must match serialize exactly: int score, byte level, then vibrate and sound
         // booleans, seven bytes in all.
         score      = dataStream.readInt();
         level      = dataStream.readByte();
         vibrateOn  = dataStream.readBoolean();
         soundOn    = dataStream.readBoolean();
      } catch (IOException e) {
         return false;
      }

      return true;
   }

   /**
    * Serializes the static fields and flattens them into a single byte array.
    * 
    * @return byte array
    */
   private static byte[] serialize() {
      ByteArrayOutputStream buffer = null;
      try {
         buffer = new ByteArrayOutputStream();
         final DataOutputStream dataStream = new DataOutputStream(buffer);
         dataStream.writeInt(score);
         dataStream.writeByte(level);
         dataStream.writeBoolean(vibrateOn);
         dataStream.writeBoolean(soundOn);
         return buffer.toByteArray();
      } catch (IOException e) {
         // Writing to an in-memory stream is not expected to fail; this empty-array branch just
         // satisfies the checked exception.
         return new byte[0];
      } finally {
         try {
            if (buffer != null) buffer.close();
         } catch (IOException ignored) {}
      }
   }

   /**
    * Returns the first record ID in the RecordStore
    * 
    * @return the first record ID
    */
   private static int firstRecordId(RecordStore saveData) throws RecordStoreException {
      RecordEnumeration enumeration = saveData.enumerateRecords(null, null, false);
      try {
         // Without a filter or comparator the enumeration order is unspecified; with a single
         // record this is that record.
         return enumeration.nextRecordId();
      } finally {
         enumeration.destroy();
      }
   }
}
