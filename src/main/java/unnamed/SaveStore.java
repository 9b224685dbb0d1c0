/*
 * Keeps the game's settings and an error log in MIDP record stores, with one typed value in each
 * record. Every operation opens a store into the shared static store field, reads or appends
 * through the read and write helpers, then closes it. saveSettings appends records in a fixed
 * order and loadSettings reads them back from record id 1, with recordIndex moving forward one
 * record per value. The two sequences must therefore list the same fields in the same order with
 * the same types. Failures are swallowed, and readers fall back to default values.
 */
package unnamed;

import Sablona.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SaveStore {
    /**
     * Shared by all methods and holds the store opened last, which may already be closed, or null
     * when no open has succeeded.
     */
    public static RecordStore store = null;

    // Id of the next record to read; settings are stored one value per record
    public static int recordIndex;

    /**
     * Appends the message as one UTF record to the error store, creating the store if needed.
     * Earlier messages are kept, so the log grows until clearErrorStore deletes it.
     */
    public static void saveError(String message) {
        try {
            store = RecordStore.openRecordStore("dmerror", true);
            writeString(message);
            store.closeRecordStore();
            System.gc();
        } catch (Exception ex) { }
    }

    public static void clearErrorStore() {
        try {
            RecordStore.deleteRecordStore("dmerror");
        } catch (Exception ex) { }
    }

    public static void loadSettings() {
        try {
            // Opening with create set to false throws RecordStoreNotFoundException when settings
            // were never saved, and then every Main field keeps its current value.
            store = RecordStore.openRecordStore("dmnastaveni", false);
            // saveSettings recreates the store before writing, so its first record has id 1.
            recordIndex = 1;
            // Reads must follow the exact order of saveSettings. A failed read returns its default
            // (-1, the empty string or false) and does not advance recordIndex.
            Main.savedLevel        = readInt();
            Main.playerName        = readString();
            Main.savedMode         = readInt();
            Main.savedPlayers      = readInt();
            // savedBots is not stored; it is always derived, for example savedPlayers 4 gives
            // savedBots 3.
            Main.savedBots         = Main.savedPlayers - 1;
            Main.savedLimit        = readInt();
            Main.optionSound       = readBoolean();
            Main.optionEffects     = readBoolean();
            Main.savedFriendlyFire = readBoolean();
            Main.savedWeapon       = readInt();
            Main.savedCustomLevel  = readBoolean();
            Main.optionNoDrowning  = readBoolean();
            Main.savedMission      = readInt();
            Main.optionNoDamage    = readBoolean();
            Main.optionMusic       = readBoolean();
            // savedCustomLevel is read to keep the record order, then always reset to false.
            Main.savedCustomLevel  = false;
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) { }

        // Closing runs even after a failed open. A null store raises NullPointerException and a
        // store already closed by an earlier call raises RecordStoreNotOpenException, and both are
        // ignored.
        try {
            store.closeRecordStore();
            System.gc();
        } catch (RecordStoreNotOpenException ex) {
        } catch (RecordStoreException ex) {
        } catch (NullPointerException ex) { }
    }

    // Returns all stored error messages separated by "~", or "Empty" when there is no store
    public static String readErrorLog() {
        String result = "Empty";
        try {
            store = RecordStore.openRecordStore("dmerror", false);
            // Error records are read in id order starting at 1, which matches the order saveError
            // appended them, so messages "a" and "b" give "a~b~".
            recordIndex = 1;
            result = "";
            int count = store.getNumRecords();
            for (int i = 0; i < count; i++) {
                result = result + readString() + "~";
            }
            store.closeRecordStore();
            System.gc();
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            // If a failure comes after the open, the messages gathered so far are returned. If the
            // open itself fails, the result is still "Empty".
            return result;
        }
    }

    /**
     * Decodes the record at recordIndex as a one-byte boolean and moves to the next id only on
     * success. A missing record, or one too short to decode, yields false.
     */
    public static boolean readBoolean() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        boolean result = false;
        try {
            bais = new ByteArrayInputStream(store.getRecord(recordIndex));
            dis = new DataInputStream(bais);
            result = dis.readBoolean();
            recordIndex++;
            bais = null;
            dis = null;
        } catch (IOException ex) {
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) { }
        return result;
    }

    /**
     * Follows the same pattern as readBoolean for a four-byte big-endian int. A failure yields -1,
     * so a field read past the last record, for example after a save that stopped early, loads as
     * -1.
     */
    public static int readInt() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        int result = -1;
        try {
            bais = new ByteArrayInputStream(store.getRecord(recordIndex));
            dis = new DataInputStream(bais);
            result = dis.readInt();
            recordIndex++;
            bais = null;
            dis = null;
        } catch (IOException ex) {
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) { }
        return result;
    }

    /**
     * Decodes a writeUTF record, which is a two-byte length followed by modified UTF-8. A failure
     * yields the empty string.
     */
    public static String readString() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        String result = "";
        try {
            bais = new ByteArrayInputStream(store.getRecord(recordIndex));
            dis = new DataInputStream(bais);
            result = dis.readUTF();
            recordIndex++;
            bais = null;
            dis = null;
        } catch (IOException ex) {
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) { }
        return result;
    }

    public static void saveSettings() {
        try {
            // Deleting first means that reopening with create set to true starts a new store whose
            // record ids begin at 1 again, which loadSettings relies on. A missing store is
            // ignored.
            RecordStore.deleteRecordStore("dmnastaveni");
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) { }

        try {
            store = RecordStore.openRecordStore("dmnastaveni", true);
            // Writes fourteen values, one record each. savedBots is left out because loadSettings
            // derives it.
            writeInt(Main.savedLevel);
            writeString(Main.playerName);
            writeInt(Main.savedMode);
            writeInt(Main.savedPlayers);
            writeInt(Main.savedLimit);
            writeBoolean(Main.optionSound);
            writeBoolean(Main.optionEffects);
            writeBoolean(Main.savedFriendlyFire);
            writeInt(Main.savedWeapon);
            writeBoolean(Main.savedCustomLevel);
            writeBoolean(Main.optionNoDrowning);
            writeInt(Main.savedMission);
            writeBoolean(Main.optionNoDamage);
            writeBoolean(Main.optionMusic);
            store.closeRecordStore();
            System.gc();
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
            // A record that cannot be added (storage full) ends the save, so the records already
            // written keep their ids and loadSettings reads the rest as missing.
            try {
                store.closeRecordStore();
            } catch (RecordStoreException closed) { }
        }
    }

    /**
     * Encodes the value as one byte and appends it as a new record. A RecordStoreException is
     * rethrown so that saveSettings stops at the first failed append.
     * RecordStoreNotFoundException, a subclass, is caught first and ignored.
     */
    public static void writeBoolean(boolean value) throws RecordStoreException {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] buf = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeBoolean(value);
            buf = baos.toByteArray();
            store.addRecord(buf, 0, buf.length);
            baos = null;
            dos = null;
            buf = null;
        } catch (IOException ex) {
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) { throw ex; }
    }

    /**
     * Works like writeBoolean but writes a four-byte big-endian int record.
     */
    public static void writeInt(int value) throws RecordStoreException {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] buf = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(value);
            buf = baos.toByteArray();
            store.addRecord(buf, 0, buf.length);
            baos = null;
            dos = null;
            buf = null;
        } catch (IOException ex) {
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) { throw ex; }
    }

    /**
     * Works like writeBoolean but writes a writeUTF record. A string whose encoding exceeds 65535
     * bytes raises UTFDataFormatException, an IOException, and no record is added.
     */
    public static void writeString(String value) throws RecordStoreException {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] buf = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(value);
            buf = baos.toByteArray();
            store.addRecord(buf, 0, buf.length);
            baos = null;
            dos = null;
            buf = null;
        } catch (IOException ex) {
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) { throw ex; }
    }
}
