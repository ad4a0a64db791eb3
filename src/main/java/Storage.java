import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's resources and record stores.
 */
public final class Storage {

	/**
	 * Opens a resource of the game's jar.
	 * @param name resource path
	 * @return the resource, or null when there is none
	 */
	public static DataInputStream openStream(String name) {
		InputStream in = Storage.class.getResourceAsStream(name);
		return in == null ? null : new DataInputStream(in);
	}

	public static boolean exists(String store) {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores gives null when the MIDlet has no record stores.
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(store)) {
				return true;
			}
		}
		return false;
	}

	public static void create(String store) {
		try {
			// Creating the store means opening it with create set. It is closed at once because
			// every call opens its own.
			RecordStore.openRecordStore(store, true).closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void addRecord(String store, byte[] data) {
		RecordStore rs = null;
		try {
			// Without create, a missing store throws. The catch swallows it, so the write does
			// nothing.
			rs = RecordStore.openRecordStore(store, false);
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
		}
		// Runs after the catch, so the store closes on success and on failure.
		close(rs);
	}

	/**
	 * @return the record's data, or null when it can't be read
	 */
	public static byte[] getRecord(String store, int id) {
		RecordStore rs = null;
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore(store, false);
			data = rs.getRecord(id);
		} catch (Exception e) {
		}
		close(rs);
		return data;
	}

	public static void setRecord(String store, int id, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, false);
			rs.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
		}
		close(rs);
	}

	/** Closes a store that was opened, also when reading or writing a record failed. */
	private static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
