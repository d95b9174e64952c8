/*
 * Checks that PersistentStore records, keyed by table and id, outlive the instance that wrote
 * them. Also checks that each operation reports a failing SQL statement as
 * PersistentStoreException.
 */
package com.calrolix.lokplatform.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.util.Enumeration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsReadsAndDeletesRecordsAcrossInstances() throws PersistentStoreException {
        PersistentStore store = new PersistentStore(context);
        store.put("apps", "a", new byte[] {1});
        store.put("apps", "b", new byte[] {2});
        // Same table and id, so this replaces the first record rather than adding a third.
        store.put("apps", "a", new byte[] {3});
        store.put("config", "a", new byte[] {4});

        PersistentStore reopened = new PersistentStore(context);
        assertArrayEquals(new byte[] {3}, reopened.get("apps", "a"));
        // Two, not three, because "a" was overwritten; the config record sits in another table.
        assertEquals(2, reopened.count("apps"));
        Enumeration<byte[]> all = reopened.readAll("apps");
        int total = 0;
        while (all.hasMoreElements()) {
            total += all.nextElement()[0];
        }
        // 3 from "a" plus 2 from "b" gives 5, whatever order readAll returns them in.
        assertEquals(5, total);

        reopened.remove("apps", "a");
        assertNull(new PersistentStore(context).get("apps", "a"));
        reopened.clear("apps");
        // An emptied table gives null from readAll, not an empty enumeration.
        assertNull(reopened.readAll("apps"));
        // Clearing one table leaves the other tables untouched.
        assertArrayEquals(new byte[] {4}, new PersistentStore(context).get("config", "a"));
    }

    @Test
    public void reportsAFailedStatement() {
        PersistentStore store = new PersistentStore(context);
        // "order" is an SQL keyword, so its table cannot be created
        assertThrows(PersistentStoreException.class, () -> store.put("order", "a", new byte[] {1}));
        assertThrows(PersistentStoreException.class, () -> store.get("order", "a"));
        assertThrows(PersistentStoreException.class, () -> store.readAll("order"));
        assertThrows(PersistentStoreException.class, () -> store.count("order"));
        assertThrows(PersistentStoreException.class, () -> store.clear("order"));
    }
}
