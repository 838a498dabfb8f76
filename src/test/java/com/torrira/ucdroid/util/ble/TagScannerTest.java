/*
 * Tests which records TagScanner hands on. A TagTracker subclass only logs what reaches onReceive,
 * and accepts sends one record and checks that it arrived exactly once. Packet types 1 and 2 need
 * only a known 16-bit id in an 0xFF entry. Types 3 and 4 also need the matching 16-bit service
 * UUID listed in a 0x03 entry.
 */
package com.torrira.ucdroid.util.ble;

import static com.torrira.ucdroid.util.ble.Advertisements.deliver;
import static com.torrira.ucdroid.util.ble.Advertisements.enableBluetooth;
import static com.torrira.ucdroid.util.ble.Advertisements.entry;
import static com.torrira.ucdroid.util.ble.Advertisements.record;
import static com.torrira.ucdroid.util.ble.Advertisements.ucode;
import static com.torrira.ucdroid.util.ble.Advertisements.ucodeEntry;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagScannerTest {
    /**
     * A flags entry: {2, 1, 6}. The accepted type 1 and type 2 records carry it in front, and the
     * type 3 and type 4 records pass with only their UUID entry.
     */
    private static final byte[] FLAGS = entry(0x01, 0x06);
    private static final byte[] TAG = ucode(7);
    private final List<int[]> heard = new ArrayList<>();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = enableBluetooth(RuntimeEnvironment.getApplication());
        // The tracker gets nulls because only its overridden onReceive is reached in these tests.
        TagTracker tracker = new TagTracker(null, null, null) {
            @Override
            public synchronized void onReceive(byte[] address, int rssi, int txPower) {
                assertArrayEquals(TAG, address);
                heard.add(new int[] {rssi, txPower});
            }
        };
        assertTrue(new TagScanner(tracker, RuntimeEnvironment.getApplication()).start());
    }

    private boolean accepts(byte[]... entries) {
        heard.clear();
        deliver(adapter, record(entries), -70);
        // Exactly one call means the record was passed on once. Zero means it was rejected.
        return heard.size() == 1;
    }

    @Test
    public void packetTypesOneAndTwoNeedOnlyTheirId() {
        // Type 1 reports the signed third byte after the ucode, -12, as its txPower, next to the
        // -70 RSSI.
        assertTrue(accepts(FLAGS, ucodeEntry(0xFF, 0x0105, 1, TAG, 0, 0, -12, 0)));
        assertArrayEquals(new int[] {-70, -12}, heard.get(0));
        // Id 0x019A is accepted as well, and for type 2 the txPower is the second byte after the
        // ucode, -8.
        assertTrue(accepts(FLAGS, ucodeEntry(0xFF, 0x019A, 2, TAG, 0xA3, -8, 0)));
        assertArrayEquals(new int[] {-70, -8}, heard.get(0));

        // An 0xFF entry with another id is dropped, even with packet type 2.
        assertFalse(accepts(ucodeEntry(0xFF, 0x004C, 2, TAG, 0, 0, 0)));
        // Packet type 4 with id 0x0105 and no service UUID entry is dropped.
        assertFalse(accepts(ucodeEntry(0xFF, 0x0105, 4, TAG, 0, 0, 0)));
        // The entry claims one byte more than the record holds.
        byte[] cut = ucodeEntry(0xFF, 0x0105, 2, TAG, 0, 0, 0);
        cut[0]++;
        // An entry whose length runs past the end of the record is dropped, not read short.
        assertFalse(accepts(cut));
    }

    @Test
    public void packetTypesThreeAndFourNeedTheirServiceUuid() {
        byte[] type3 = ucodeEntry(0xFF, 0x0105, 3, TAG, 0, 0, 0);
        // Without the service UUID list, type 3 is dropped.
        assertFalse(accepts(type3));
        // The UUID list entry holds 0x1800 little-endian, and type 3 passes only with it.
        assertTrue(accepts(entry(0x03, 0x00, 0x18), type3));
        // Type 3 with 0xFE8C listed instead is dropped.
        assertFalse(accepts(entry(0x03, 0x8C, 0xFE), type3));

        // Type 4 sits in a 0x16 service data entry, whose first two bytes are the UUID 0xFE8C
        // little-endian.
        byte[] type4 = ucodeEntry(0x16, 0xFE8C, 4, TAG, 0, 0, 0);
        assertFalse(accepts(type4));
        assertTrue(accepts(entry(0x03, 0x8C, 0xFE), type4));
        // The 0xFE8C list doesn't rescue a type 4 sent as an 0xFF entry.
        assertFalse(accepts(entry(0x03, 0x8C, 0xFE), ucodeEntry(0xFF, 0x0105, 4, TAG, 0, 0, 0)));
    }
}
