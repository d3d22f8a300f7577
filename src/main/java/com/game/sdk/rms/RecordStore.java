/*
 * Keeps a named set of byte-array records in memory and mirrors them into
 * org.meteoroid.core.Storage under the "rms_" prefix. open either loads an existing store or
 * writes an empty one, and every addRecord rewrites the whole store with save. Each write
 * increments a version number stored at the start of the file. getRecord and close call
 * reloadIfNewer, which reads just that number and reloads only when storage holds a newer version.
 * Listeners registered by enumerations are told after each add.
 */
package com.game.sdk.rms;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public final class RecordStore {

	public static final int AUTHMODE_ANY = 1;

	public static final int AUTHMODE_PRIVATE = 0;

	private static final String PREFIX = "rms_";

	public static final String LOG_TAG = "RMS";

	private int version;

	private long lastModified;

	/**
	 * Ids come from incrementing this value, and it is saved to storage, so a reopened store
	 * carries on from the last id. An empty store's first record gets id 1.
	 */
	private int lastRecordId;

	/**
	 * A failed read of an existing file, or a failed first save, is logged and becomes a
	 * RecordStoreException. The open flag is set only after one of them succeeds.
	 */
	public static RecordStore open(final String name, final boolean createIfNecessary)
			throws RecordStoreException {
		final RecordStore store = new RecordStore(name);
		boolean isExist = org.meteoroid.core.Storage.exists(PREFIX + name);
		if (isExist) {
			try (final DataInputStream is = new DataInputStream(org.meteoroid.core.Storage.openInput(PREFIX
					+ name))) {
				store.readFrom(is);
			} catch (Exception e) {
                Log.e(LOG_TAG, String.valueOf(e.getMessage()));
				throw new RecordStoreException();
			}
		} else {
			try {
				store.save();
			} catch (Exception e) {
                Log.e(LOG_TAG, String.valueOf(e.getMessage()));
				throw new RecordStoreException();
			}
		}
		store.open = true;
		return store;
	}

	/**
	 * Keeps a missing store, which throws RecordStoreNotFoundException, apart from a failed
	 * delete, which throws a plain RecordStoreException.
	 */
	public static void deleteStore(String RMSName) throws RecordStoreException {
		if (!org.meteoroid.core.Storage.exists(PREFIX + RMSName)) {
			throw new RecordStoreNotFoundException();
		}
		if (!org.meteoroid.core.Storage.delete(PREFIX + RMSName)) {
			throw new RecordStoreException();
		}
	}

	private String name;

	private int recordsSize;

	private HashMap<Integer, byte[]> records = new HashMap<Integer, byte[]>();

	private boolean open;

	private HashSet<RecordListener> listeners = new HashSet<RecordListener>();

	private RecordStore(String name) {
		this.name = name;
	}

	/**
	 * Never returns false: it either returns true or throws, so callers use it as a guard.
	 */
	private boolean isOpen() throws RecordStoreNotOpenException {
		if (!open) {
			Log.e(LOG_TAG, "RecordStoreNotOpenException");
			throw new RecordStoreNotOpenException();
		} else {
			return open;
		}
	}

	/**
	 * Reads the layout that writeTo writes: int version, long timestamp, int last id, int count,
	 * then for each record an int id, an int length and that many bytes. Entries are put into the
	 * existing map.
	 */
	private synchronized void readFrom(DataInputStream is) throws IOException {
		version = is.readInt();
		lastModified = is.readLong();
		lastRecordId = is.readInt();
		int recordCount = is.readInt();
		for (int i = 0; i < recordCount; i++) {
			int id = is.readInt();
			byte[] record = new byte[is.readInt()];
			is.readFully(record);
			records.put(id, record);
		}
		updateSize();
	}

	/**
	 * Increments version before writing, so every save leaves a higher number in the file, which
	 * is what reloadIfNewer compares. Records go out in HashMap iteration order, not by id.
	 */
	private synchronized void writeTo(DataOutputStream os) throws IOException {
		version++;
		os.writeInt(version);
		os.writeLong(System.currentTimeMillis());
		os.writeInt(lastRecordId);
		os.writeInt(records.size());
		Iterator<Entry<Integer, byte[]>> it = records.entrySet().iterator();
		while (it.hasNext()) {
			Entry<Integer, byte[]> item = it.next();
			os.writeInt(item.getKey());
			byte[] record = item.getValue();
			os.writeInt(record.length);
			os.write(record);
		}
	}

	/**
	 * Sums the byte lengths of all records, and is recomputed after each load and save.
	 */
	private void updateSize() {
		recordsSize = 0;
		for (byte[] element : records.values()) {
			recordsSize += element.length;
		}
	}

	/**
	 * Reads only the leading version int first, and reloads the whole file only when that number
	 * is strictly larger. With memory at 3, a file at 4 reloads and a file at 3 does not. Errors
	 * are logged and the in-memory records are kept.
	 */
	private synchronized void reloadIfNewer() {
		if (org.meteoroid.core.Storage.exists(PREFIX + name)) {
			try {
				DataInputStream is = new DataInputStream(org.meteoroid.core.Storage
						.openInput(PREFIX + name));
				int newVersion = is.readInt();
				is.close();
				if (newVersion > this.version) {
					DataInputStream is2 = new DataInputStream(org.meteoroid.core.Storage
							.openInput(PREFIX + name));
					readFrom(is2);
					is2.close();
				}
			} catch (Exception e) {
                Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			}
		}
	}

	/**
	 * try-with-resources closes the stream even when writeTo throws; the IOException then reaches
	 * the caller.
	 */
	private synchronized void save() throws IOException {
		try (DataOutputStream os = new DataOutputStream(org.meteoroid.core.Storage.openOutput(PREFIX
				+ name))) {
			writeTo(os);
			os.flush();
		}
		updateSize();
	}

	/**
	 * Throws when the store is closed. The enumerator builds its id list once, at construction.
	 */
	public final RecordEnumeration enumerateRecords(RecordFilter filter,
			Ordering comparator, boolean keepUpdated) throws RecordStoreNotOpenException {
		isOpen();
		// filter, comparator and keepUpdated are not applied
		return new RecordEnumerator(this, null, null, false);
	}

	public final void addListener(RecordListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * After close, the guarded methods throw RecordStoreNotOpenException, and records, listeners
	 * and name are null.
	 */
	public final void close() throws RecordStoreNotOpenException {
		isOpen();
		reloadIfNewer();
		listeners.clear();
		listeners = null;
		records.clear();
		open = false;
		records = null;
		name = null;
		System.gc();
	}

	public final void removeListener(RecordListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Copies numBytes bytes from offset into a new array, so later changes to data do not touch
	 * the record. For example, offset 2 with numBytes 3 copies data[2] to data[4]. Zero bytes
	 * stores an empty array. Listeners run only after a successful save.
	 */
	public final int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreException {
		isOpen();
		lastRecordId++;
		byte[] newData = new byte[numBytes];
		if (numBytes != 0) {
			System.arraycopy(data, offset, newData, 0, numBytes);
		}
		records.put(lastRecordId, newData);
		try {
			save();
		} catch (Exception e) {
			throw new RecordStoreException();
		}
		for (RecordListener l : listeners) {
			l.onRecordChanged();
		}
		return lastRecordId;
	}

	/**
	 * Returns the stored array itself, so changing it changes the in-memory record.
	 */
	public final byte[] getRecord(int recordId) throws InvalidRecordIdException,
			RecordStoreNotOpenException {
		isOpen();
		reloadIfNewer();
		if (records.containsKey(recordId)) {
			return records.get(recordId);
		} else {
			throw new InvalidRecordIdException("recordId=" + recordId);
		}

	}

	/**
	 * Walks an id list built by rebuild; index points at the next id to return.
	 */
	private static final class RecordEnumerator implements RecordEnumeration {

		private RecordStore store;

		RecordFilter filter;

		Ordering comparison;

		boolean keepUpdated;

		private ArrayList<Integer> recordIds;

		private int index;

		public RecordEnumerator(RecordStore store, RecordFilter filter, Ordering comparison,
				boolean keepUpdated) {
			this.store = store;
			this.filter = filter;
			this.comparison = comparison;
			this.keepUpdated = keepUpdated;
			recordIds = new ArrayList<Integer>();
			if (keepUpdated) {
				this.store.addListener(changeListener);
			} else {
				this.store.removeListener(changeListener);
			}
			this.keepUpdated = keepUpdated;
			rebuild();
			index = 0;
		}

		/**
		 * An index past the end becomes InvalidRecordIdException, and index advances only on
		 * success.
		 */
		public final int nextRecordId() throws InvalidRecordIdException {
			int result;
			try {
				result = recordIds.get(index);
				index++;
			} catch (Exception e) {
				throw new InvalidRecordIdException();
			}
			return result;
		}

		/**
		 * Returns false once the store is closed, even if ids remain. Otherwise, with 3 ids, index
		 * 2 gives true and index 3 gives false.
		 */
		public final boolean hasNextElement() {
			try {
				store.isOpen();
			} catch (RecordStoreNotOpenException e) {
				return false;
			}
			return index <= recordIds.size() - 1;
		}

		private RecordListener changeListener = new RecordListener() {

			public final void onRecordChanged() {
				rebuild();
			}

		};

		/**
		 * Drops entries the filter rejects and sorts with orderComparator only when a comparison
		 * is set, then keeps just the keys. With no comparison, the order is the HashMap's
		 * iteration order.
		 */
		public final void rebuild() {
			synchronized (this) {
				recordIds.clear();
				List<Entry<Integer, byte[]>> list = new ArrayList<Entry<Integer, byte[]>>();
				for (Entry<Integer, byte[]> item : store.records.entrySet()) {
					if (filter != null) {
						if (filter != null) {
							if (!filter.matches()) {
								continue;
							}
						}
					}
					list.add(item);
				}
				if (comparison != null) {
					Collections.sort(list, orderComparator);
				}
				for (Entry<Integer, byte[]> item : list) {
					recordIds.add(item.getKey());
				}
			}
		}

		private Comparator<Entry<Integer, byte[]>> orderComparator = new Comparator<Entry<Integer, byte[]>>() {

			public final int compare(Entry<Integer, byte[]> e1, Entry<Integer, byte[]> e2) {
				// Maps the result onto 1, -1 or 0; any value other than the three Ordering
				// constants sorts as PRECEDES.
				int ret = RecordEnumerator.this.comparison.compareEntries();
				switch (ret) {
				case Ordering.FOLLOWS:
					ret = 1;
					break;
				case Ordering.PRECEDES:
					ret = -1;
					break;
				case Ordering.EQUIVALENT:
					ret = 0;
					break;
				default:
					ret = -1;
					break;
				}
				return ret;
			}
		};
	}

}
