/*
 * Runs records through RecordStore. Its file, named rms_ plus the store name, lives in the
 * activity's files directory, so ActivityHolder is set before any open. Each test opens with
 * create set to true, writes, closes and reopens, so what is read comes back from the file. The
 * tests also check that a closed store refuses reads, that a deleted store is gone and a second
 * delete fails, and that a file cut short by one byte makes open fail.
 */
package com.game.sdk.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.ActivityHolder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
	private Activity activity;

	@Before
	public void publishActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHolder.set(activity, new Handler(Looper.getMainLooper()));
	}

	@Test
	public void aRecordIsReadBackFromItsFile() throws Exception {
		RecordStore store = RecordStore.open("temp", true);
		// Offset 1 and length 3 store only the bytes 2, 3 and 9.
		store.addRecord(new byte[] { 1, 2, 3, 9 }, 1, 3);
		store.close();
		assertTrue(new File(activity.getFilesDir(), "rms_temp").isFile());

		store = RecordStore.open("temp", true);
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		assertTrue(records.hasNextElement());
		assertArrayEquals(new byte[] { 2, 3, 9 }, store.getRecord(records.nextRecordId()));
		assertFalse(records.hasNextElement());
		store.close();
		// Once closed, the same store object refuses a read with RecordStoreNotOpenException.
		try {
			store.getRecord(1);
			fail();
		} catch (RecordStoreNotOpenException expected) {
		}
	}

	@Test
	public void aDeletedStoreIsGone() throws Exception {
		RecordStore store = RecordStore.open("temp", true);
		store.addRecord(new byte[] { 7 }, 0, 1);
		store.close();
		RecordStore.deleteStore("temp");
		try {
			// Deleting a store that no longer exists throws RecordStoreNotFoundException.
			RecordStore.deleteStore("temp");
			fail();
		} catch (RecordStoreNotFoundException expected) {
		}
		// Opening the name again creates a fresh store with no records.
		store = RecordStore.open("temp", true);
		assertFalse(store.enumerateRecords(null, null, false).hasNextElement());
		store.close();
	}

	@Test
	public void aRecordCutShortIsNotReadAsWhole() throws Exception {
		RecordStore store = RecordStore.open("temp", true);
		store.addRecord(new byte[] { 1, 2, 3 }, 0, 3);
		store.close();
		try (RandomAccessFile file = new RandomAccessFile(new File(activity.getFilesDir(), "rms_temp"), "rw")) {
			// Dropping the last byte leaves the record shorter than its stored form. The next open
			// throws rather than return a partial record.
			file.setLength(file.length() - 1);
		}
		try {
			RecordStore.open("temp", true);
			fail();
		} catch (RecordStoreException expected) {
		}
	}
}
