/*
 * Tests BleUcodeManager from outside. The tests cover level changes reported from a simulated
 * scan, start's refusal without BLE, the per-device offset from the data server's device list, and
 * tag locations from the tag server. Advertisements pushes records into the manager's scan
 * callback, and await pumps the main looper, where listeners run and download results arrive.
 */
package com.torrira.ucdroid.util.ble;

import static com.torrira.ucdroid.util.ble.Advertisements.await;
import static com.torrira.ucdroid.util.ble.Advertisements.deliver;
import static com.torrira.ucdroid.util.ble.Advertisements.enableBluetooth;
import static com.torrira.ucdroid.util.ble.Advertisements.type2;
import static com.torrira.ucdroid.util.ble.Advertisements.ucode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.torrira.ucdroid.util.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleUcodeManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void scanReportsLevelChangesToRegisteredListeners() throws Exception {
        BluetoothAdapter adapter = enableBluetooth(context);
        BleUcodeManager manager = new BleUcodeManager(context, TestServer.KEY);
        double[] distances = {40, 30, 20, 10, 5};
        // TestServer.start cleared every answer, so ucode(1) is unknown to the server here and
        // these defaults are its level thresholds.
        for (int level = 1; level <= 5; level++) manager.setDefaultDistance(distances[level - 1], level);
        manager.setDefaultDistance(1, 6);
        List<int[]> changes = new ArrayList<>();
        List<int[]> removed = new ArrayList<>();
        byte[] tag = ucode(1);
        BleUcodeManager.Listener listener = (address, oldLevel, newLevel) -> {
            assertArrayEquals(tag, address);
            // Listeners are called on the main looper, whichever thread delivered the scan result.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            changes.add(new int[] {oldLevel, newLevel});
        };
        BleUcodeManager.Listener gone = (address, oldLevel, newLevel) -> removed.add(new int[] {oldLevel, newLevel});
        manager.registerListener(listener);
        // gone is registered and then removed, so it must never be called and removed stays empty.
        manager.registerListener(gone);
        manager.unregisterListener(gone);

        assertTrue(manager.start());
        assertTrue(manager.isRunning());
        // Heard at 1 m, the tag's distance shrinks from 50 m through every level, one at a time.
        await(() -> {
            // A fresh advertisement each round keeps the tag heard while await lets the manager's
            // updates run.
            deliver(adapter, type2(tag), -60);
            return !changes.isEmpty() && changes.get(changes.size() - 1)[1] == 5;
        });
        // Each change climbs exactly one level from the last one, starting at 0, so the reports
        // are 0→1, 1→2 and so on up to 4→5, with no level skipped.
        for (int i = 0; i < changes.size(); i++) {
            assertEquals(i, changes.get(i)[0]);
            assertEquals(i + 1, changes.get(i)[1]);
        }
        assertTrue(removed.isEmpty());

        manager.pause();
        assertTrue(manager.isPaused());
        manager.resume();
        assertFalse(manager.isPaused());
        manager.stop();
        assertFalse(manager.isRunning());
    }

    @Test
    public void startFailsWithoutBleOrWithTheAdapterOff() {
        BleUcodeManager manager = new BleUcodeManager(context, TestServer.KEY);
        // It fails first for the missing LE feature, and then again with the feature but with the
        // adapter never enabled.
        assertFalse(manager.start());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertFalse(manager.start());
        assertFalse(manager.isRunning());
    }

    @Test
    public void offsetComesFromThisDevicesLine() throws Exception {
        // The commented line is skipped though it names robolectric, and the generic line doesn't
        // match. Only the robolectric line, the device name under this runner, gives the 2.5.
        TestServer.answer("/ble/android_device_list.txt", 200, "# robolectric : 9.0\ngeneric : 1.0\nrobolectric : 2.5\n");
        assertEquals(2.5, loadedOffset(), 0.0);
    }

    @Test
    public void offsetIsZeroWithoutALineOrADownload() throws Exception {
        TestServer.answer("/ble/android_device_list.txt", 200, "# list\ngeneric : 1.0\n");
        assertEquals(0.0, loadedOffset(), 0.0);
        // A 500 gives 0 even though its body holds a matching line, so the offset is taken only
        // from a successful download.
        TestServer.answer("/ble/android_device_list.txt", 500, "robolectric : 2.5\n");
        assertEquals(0.0, loadedOffset(), 0.0);
    }

    private double loadedOffset() throws Exception {
        BleUcodeManager manager = new BleUcodeManager(context, TestServer.KEY);
        // The download answers on the main looper, which runs only in await.
        manager.filter.setOffset(Double.NaN);
        // NaN is never a loaded offset, so any number here shows that the download's result has
        // been applied.
        await(() -> !Double.isNaN(manager.filter.getOffset()));
        return manager.filter.getOffset();
    }

    @Test
    public void tagLocationComesFromTheTagServer() {
        // The ucode ending 0A is the one that ucode(10) builds.
        TestServer.answerTag("FF00000000000000000000000000000A", 139.7, 35.6, 3, "2026-01-01T09:00:00+0900");
        BleUcodeManager manager = new BleUcodeManager(context, TestServer.KEY);

        Location location = manager.getTagLocation(ucode(10));
        assertEquals(139.7, location.getLongitude(), 0.0);
        assertEquals(35.6, location.getLatitude(), 0.0);
        assertEquals(3, location.getFloor(), 0.0);
        // The altitude is the first value of answerTag's ds list.
        assertEquals(40, location.getAltitude(), 0.0);
        // Exactly one request was made, carrying the key and the percent-encoded BLE.param term,
        // so the lookup asks for that property only.
        assertEquals(List.of("/api/v1/tags/FF00000000000000000000000000000A?apikey=test-key"
                + "&properties=http%3A%2F%2Fterms.example%2F2014%2Ftag%2FBLE.param"), TestServer.requests("/api"));
        // ucode(11) has no answer, so its 404 gives no location.
        assertNull(manager.getTagLocation(ucode(11)));
    }
}
