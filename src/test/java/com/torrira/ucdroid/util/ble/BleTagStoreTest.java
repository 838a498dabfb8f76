/*
 * Tests BleTagStore's cache of tag records in the SQLite database named ble. Each test answers or
 * withholds ucode 1 on the local server, calls findOrFetchTag, and counts the server's requests to
 * tell a fetch from a cache hit. The private helpers read or rewrite the row's expire_at through
 * their own handle, so a test can force the next lookup back to the server.
 */
package com.torrira.ucdroid.util.ble;

import static com.torrira.ucdroid.util.ble.Advertisements.ucode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrira.ucdroid.util.TestServer;
import com.torrira.ucdroid.util.ble.tracking.DeviceTracker;
import com.torrira.ucdroid.util.ble.tracking.SignalTracker;
import com.torrira.ucdroid.util.etc.CursorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleTagStoreTest {
    /**
     * This is ucode(1) as HexUtil prints it, the key of the tag row and of the server path.
     */
    private static final String UCODE = "FF000000000000000000000000000001";
    private static final String PATH = "/api/v1/tags/" + UCODE;
    private final Context context = RuntimeEnvironment.getApplication();
    private BleTagStore store;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        store = new BleTagStore(context, TestServer.KEY);
    }

    @Test
    public void aSecondLookupIsServedFromTheCache() {
        TestServer.answerTag(UCODE, 139.7, 35.6, 2, "2026-01-01T09:00:00+0900");
        store.findOrFetchTag(ucode(1));
        DeviceTracker tag = store.findOrFetchTag(ucode(1));

        // There was one request for two lookups, so the second came from the cache. The checks
        // below show the cached record still holds what answerTag served.
        assertEquals(1, TestServer.requests(PATH).size());
        assertEquals(139.7, tag.getOriginX(), 0.0);
        assertEquals(35.6, tag.getOriginY(), 0.0);
        assertEquals(2, tag.getOriginZ(), 0.0);
        assertArrayEquals(new double[] {40, 30, 20, 10, 5}, tag.getThresholds(), 0.0);
        // The single tracker is the txp 0 entry. Its intercept and slope come from plz 55 and ple
        // 25.
        SignalTracker txp = (SignalTracker) tag.getTrackers().get(0);
        assertEquals(1, tag.getTrackers().size());
        assertEquals(55, txp.getIntercept(), 0.0);
        assertEquals(25, txp.getSlope(), 0.0);
    }

    @Test
    public void anUnknownTagIsCachedAsUnknown() {
        // No answer is set yet, so the server replies 404.
        assertNull(store.findOrFetchTag(ucode(1)));
        TestServer.answerTag(UCODE, 139.7, 35.6, 2, "2026-01-01T09:00:00+0900");
        // Still null though the server now knows the tag, and still only one request, so the 404
        // itself was cached.
        assertNull(store.findOrFetchTag(ucode(1)));
        assertEquals(1, TestServer.requests(PATH).size());
        // An unknown tag's row expires more than 3,500,000 ms, about 58 minutes, ahead.
        assertTrue(expireAt() > System.currentTimeMillis() + 3500000);
    }

    @Test
    public void aServerErrorIsRetriedAfterTwentySeconds() {
        TestServer.answer(PATH, 500, "");
        long before = System.currentTimeMillis();
        assertNull(store.findOrFetchTag(ucode(1)));
        TestServer.answerTag(UCODE, 139.7, 35.6, 2, "2026-01-01T09:00:00+0900");
        assertNull(store.findOrFetchTag(ucode(1)));
        assertEquals(1, TestServer.requests(PATH).size());
        // The wait is measured from before the lookup, so a 500 must set expire_at between 20 s
        // and 25 s on. That is far shorter than the expiry of a 404.
        long wait = expireAt() - before;
        assertTrue(wait >= 20000 && wait < 25000);

        // An expire_at just before the test started makes the row stale, so the next lookup asks
        // the server again and now gets the tag.
        setExpireAt(before - 1);
        assertEquals(139.7, store.findOrFetchTag(ucode(1)).getOriginX(), 0.0);
        assertEquals(2, TestServer.requests(PATH).size());
    }

    @Test
    public void anExpiredTagIsFetchedAgainAndKeptWhenUnchanged() {
        TestServer.answerTag(UCODE, 139.7, 35.6, 2, "2026-01-01T09:00:00+0900");
        store.findOrFetchTag(ucode(1));
        // An expire_at of 0 is always in the past, so the next lookup refetches.
        setExpireAt(0);
        TestServer.answerTag(UCODE, 139.8, 35.6, 2, "2026-01-01T09:00:00+0900");
        // The updatedAt is unchanged, so the store keeps longitude 139.7 though the server now
        // says 139.8, and it only pushes expire_at out again.
        assertEquals(139.7, store.findOrFetchTag(ucode(1)).getOriginX(), 0.0);
        assertTrue(expireAt() > System.currentTimeMillis() + 3500000);

        setExpireAt(0);
        TestServer.answerTag(UCODE, 139.8, 35.6, 2, "2026-02-01T09:00:00+0900");
        assertEquals(139.8, store.findOrFetchTag(ucode(1)).getOriginX(), 0.0);
        // Three fetches: the first, the unchanged one and the one with a newer updatedAt. The
        // lookup on the next line is served from the cache.
        assertEquals(3, TestServer.requests(PATH).size());
        // One tracker after the replacement, so the new record's txp entries replace the old ones
        // instead of adding to them.
        assertEquals(1, store.findOrFetchTag(ucode(1)).getTrackers().size());
    }

    private SQLiteDatabase database() {
        // Opens the store's own database file by path with a separate handle. The row's expire_at
        // can then be read and changed outside the store.
        return SQLiteDatabase.openDatabase(context.getDatabasePath("ble").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private long expireAt() {
        SQLiteDatabase db = database();
        Cursor cursor = db.rawQuery("SELECT expire_at FROM tag WHERE ucode = ?", new String[] {UCODE});
        // Assumes the row exists. Every caller has done a lookup first, which writes the row even
        // for a 404 or a 500.
        cursor.moveToFirst();
        long expireAt = CursorUtils.getLong(cursor, "expire_at");
        cursor.close();
        db.close();
        return expireAt;
    }

    private void setExpireAt(long time) {
        SQLiteDatabase db = database();
        db.execSQL("UPDATE tag SET expire_at = ? WHERE ucode = ?", new Object[] {time, UCODE});
        db.close();
    }
}
