/*
 * Tests TagTracker through a started BleUcodeManager, whose filter gets every delivered
 * advertisement, fetches tag records from the local server, smooths distances and estimates a
 * position. setUp starts a scan before each test and tearDown stops it, so no scan carries into
 * the next test.
 */
package com.torrira.ucdroid.util.ble;

import static com.torrira.ucdroid.util.ble.Advertisements.await;
import static com.torrira.ucdroid.util.ble.Advertisements.deliver;
import static com.torrira.ucdroid.util.ble.Advertisements.enableBluetooth;
import static com.torrira.ucdroid.util.ble.Advertisements.type2;
import static com.torrira.ucdroid.util.ble.Advertisements.ucode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.torrira.ucdroid.util.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagTrackerTest {
    private BleUcodeManager manager;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        adapter = enableBluetooth(RuntimeEnvironment.getApplication());
        manager = new BleUcodeManager(RuntimeEnvironment.getApplication(), TestServer.KEY);
        assertTrue(manager.start());
    }

    @After
    public void tearDown() {
        manager.stop();
    }

    @Test
    public void positionIsEstimatedFromTheTagsThatHaveOne() throws Exception {
        // The two tags are 0.02° apart on both axes and on the same floor. Ucode 3 gets no answer,
        // so its lookup gets a 404.
        TestServer.answerTag("FF000000000000000000000000000001", 139.70, 35.60, 1, "2026-01-01T09:00:00+0900");
        TestServer.answerTag("FF000000000000000000000000000002", 139.72, 35.62, 1, "2026-01-01T09:00:00+0900");
        deliver(adapter, type2(ucode(1)), -60);
        // A distance above 0 shows the tag was heard, and below 50, the starting distance, shows
        // an update has run.
        await(() -> manager.filter.getTagDistance(ucode(1)) > 0 && manager.filter.getTagDistance(ucode(1)) < 50);
        // With only one tag located, the estimate is exactly that tag's point.
        Location alone = manager.filter.estimateLocation(10);
        assertEquals(139.70, alone.getLongitude(), 0.0);
        assertEquals(35.60, alone.getLatitude(), 0.0);

        // Tag 3 has no location, so it must not pull the estimate outside the box of tags 1 and 2.
        for (int i = 1; i <= 3; i++) deliver(adapter, type2(ucode(i)), -60);
        await(() -> manager.filter.getTagIds().size() == 3 && manager.filter.getTagDistance(ucode(3)) < 50);
        // A tag never heard reports distance 0.
        assertEquals(0.0, manager.filter.getTagDistance(ucode(4)), 0.0);

        Location location = manager.filter.estimateLocation(10);
        assertTrue(location.getLongitude() > 139.70 && location.getLongitude() < 139.72);
        assertTrue(location.getLatitude() > 35.60 && location.getLatitude() < 35.62);
        assertEquals(1, location.getFloor(), 1e-9);
    }

    @Test
    public void calibrationGivesTheAverageSignalErrorAtAKnownDistance() throws Exception {
        deliver(adapter, type2(ucode(3)), -66);
        await(() -> manager.filter.getTagIds().size() == 1);
        // Declares that ucode 3 stands at 1 m. The samples that follow are then compared with what
        // the model predicts at that distance.
        manager.filter.updateDistance(ucode(3), 1.0);
        // Three samples 150 ms apart, all at the same RSSI, so their average error is the single
        // value -6.
        for (int i = 0; i < 3; i++) {
            deliver(adapter, type2(ucode(3)), -66);
            Thread.sleep(150);
        }
        // An unknown tag's model gives 60 at 1 m, and it hears 66.
        assertEquals(-6.0, manager.filter.getLastDistance(), 1e-9);
    }
}
