/*
 * Keeps one PaymentInfo in a record store whose name is built from the game, channel and pack
 * codes plus a version number. loadRecord and saveRecord each open the store, work only on record
 * 1 and close it again. They share one layout: a leading int version, then the remaining fields
 * only when that version is below the version argument. Failures are printed and swallowed; load
 * reports them as null and save reports nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreHelper {
   private static RecordStore openStore(String gameCode, String channelCode, String packId, String payType, int version) {
      RecordStore recordStore = null;

      try {
         // Opens the store, creating it when absent, with any-application access (authmode 1) and
         // writes allowed; any failure yields null instead of an exception.
         recordStore = RecordStore.openRecordStore(buildStoreName(gameCode, channelCode, packId, payType, version), true, 1, true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return recordStore;
   }

   /**
    * Builds "dcn" + gameCode + channelCode + packId + version, e.g. "G1", "402", an empty packId
    * and version 3 give "dcnG1402003". The whole name must fit the platform's 32-character
    * store-name limit.
    */
   public static String buildStoreName(String gameCode, String channelCode, String packId, String payType, int version) {
      if (packId == null || packId.length() == 0) {
         packId = "00";
      }

      if (payType == null || payType.length() == 0) {
         payType = "000";
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append("dcn").append(gameCode).append(channelCode).append(packId).append(version);
      return buffer.toString();
   }

   public static PaymentInfo loadRecord(String gameCode, String channelCode, String packId, String payType, int version) {
      RecordStore recordStore = openStore(gameCode, channelCode, packId, payType, version);
      if (recordStore == null) {
         return null;
      }

      try {
         // An empty store gives null, the same result as a failure.
         if (recordStore.getNumRecords() == 0) {
            return null;
         }

         // The buffer is sized from record 1, and the stream covers only the length that getRecord
         // reports.
         byte[] recordBytes = new byte[recordStore.getRecordSize(1)];
         int length = recordStore.getRecord(1, recordBytes, 0);
         ByteArrayInputStream inputStream = new ByteArrayInputStream(recordBytes, 0, length);
         DataInputStream dataInputStream = new DataInputStream(inputStream);
         PaymentInfo paymentInfo = new PaymentInfo();
         int storedVersion = dataInputStream.readInt();
         paymentInfo.setVersion(storedVersion);
         // The body is read only under the same test saveRecord used when writing it: stored
         // version below the current one. The length check skips a record that holds only the
         // 4-byte version, which then returns a PaymentInfo carrying just that version.
         if (storedVersion < version && recordBytes.length > 4) {
            paymentInfo.setChannel(dataInputStream.readInt());
            paymentInfo.setName(dataInputStream.readUTF());
            paymentInfo.setCode(dataInputStream.readUTF());
            paymentInfo.setLabel(dataInputStream.readUTF());
            paymentInfo.setAmount(dataInputStream.readInt());
            paymentInfo.setNote(dataInputStream.readUTF());
            paymentInfo.setMemo(dataInputStream.readUTF());
            paymentInfo.setPaid(dataInputStream.readBoolean());
            paymentInfo.setCount(dataInputStream.readInt());
            paymentInfo.setTimestamp(dataInputStream.readLong());
         }

         inputStream.close();
         dataInputStream.close();
         return paymentInfo;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         // The store is closed on every path, including the early null return for an empty store.
         try {
            recordStore.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

    /**
     * Serialises the version int and, when that version is below the version argument, the full
     * field list in the order loadRecord reads it. Nothing is written if the store cannot be
     * opened.
     */
    public static void saveRecord(PaymentInfo paymentInfo, String gameCode, String channelCode, String packId, String payType, int version) {
        RecordStore recordStore = openStore(gameCode, channelCode, packId, payType, version);
        if (recordStore != null) {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                dataOutputStream.writeInt(paymentInfo.getVersion());
                if (paymentInfo.getVersion() < version) {
                    dataOutputStream.writeInt(paymentInfo.getChannel());
                    dataOutputStream.writeUTF(paymentInfo.getName());
                    dataOutputStream.writeUTF(paymentInfo.getCode());
                    dataOutputStream.writeUTF(paymentInfo.getLabel());
                    dataOutputStream.writeInt(paymentInfo.getAmount());
                    dataOutputStream.writeUTF(paymentInfo.getNote());
                    dataOutputStream.writeUTF(paymentInfo.getMemo());
                    dataOutputStream.writeBoolean(paymentInfo.isPaid());
                    dataOutputStream.writeInt(paymentInfo.getCount());
                    dataOutputStream.writeLong(paymentInfo.getTimestamp());
                }

                byte[] recordBytes = outputStream.toByteArray();
                // A new store gets the record through addRecord, and later saves overwrite record
                // 1 in place.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(recordBytes, 0, recordBytes.length);
                } else {
                    recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
                }
            } catch (Exception e) {
                // A null string field makes writeUTF throw before any record call, so the failure
                // lands here, the stored record stays as it was, and the caller is not told.
                e.printStackTrace();
            } finally {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
