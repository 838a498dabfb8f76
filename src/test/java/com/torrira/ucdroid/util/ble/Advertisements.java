/*
 * Builds raw BLE advertising records byte by byte, switches on Robolectric's Bluetooth, and pushes
 * records straight into the scan callbacks that the code under test registered with the shadow
 * scanner. enableBluetooth must run before that code starts scanning, so that deliver finds a
 * callback. await then pumps the main looper, where posted work such as listener calls and
 * download results runs.
 */
package com.torrira.ucdroid.util.ble;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Builds BLE advertisements and hands them to the scan callback that the library registered. */
class Advertisements {
    /**
     * Only the first and last bytes are set, so ucode(1) prints through HexUtil as FF, then 28
     * zeros, then 01, which is the tests' UCODE string.
     */
    static byte[] ucode(int last) {
        byte[] ucode = new byte[16];
        ucode[0] = (byte) 0xFF;
        ucode[15] = (byte) last;
        return ucode;
    }

    /** One entry: [length][type][data], length counting the type byte. */
    static byte[] entry(int type, int... data) {
        // The entry is the data plus the length and type bytes. For example, entry(0x01, 0x06)
        // gives {2, 1, 6}.
        byte[] entry = new byte[data.length + 2];
        entry[0] = (byte) (data.length + 1);
        entry[1] = (byte) type;
        for (int i = 0; i < data.length; i++) entry[i + 2] = (byte) data[i];
        return entry;
    }

    /** A ucode entry: the 16-bit id little-endian, the packet type, the ucode in reverse order, then the rest. */
    static byte[] ucodeEntry(int type, int id, int packetType, byte[] ucode, int... rest) {
        // 19 bytes are 2 for the id, 1 for the packet type and 16 for the ucode. The extra bytes
        // follow from index 19.
        int[] data = new int[19 + rest.length];
        data[0] = id & 0xFF;
        // The high byte comes out by shifting alone, because ids here fit 16 bits. For example,
        // 0x0105 is written as 05 01.
        data[1] = id >> 8;
        data[2] = packetType;
        // The last ucode byte goes first, so ucode(7) puts 7 right after the packet type and 0xFF
        // last.
        for (int i = 0; i < 16; i++) data[3 + i] = ucode[15 - i];
        System.arraycopy(rest, 0, data, 19, rest.length);
        return entry(type, data);
    }

    /** A packet type 2 record for the ucode, sent at txp 0. */
    static byte[] type2(byte[] ucode) {
        // The three trailing bytes are 0x00, 0 and 0. TagScannerTest shows that type 2 reads the
        // txp from the second of them, so this record advertises txp 0.
        return ucodeEntry(0xFF, 0x0105, 2, ucode, 0x00, 0, 0);
    }

    static byte[] record(byte[]... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] e : entries) out.writeBytes(e);
        return out.toByteArray();
    }

    static BluetoothAdapter enableBluetooth(Context context) {
        // Robolectric starts without the LE feature, and BleUcodeManager.start returns false
        // without it, as startFailsWithoutBleOrWithTheAdapterOff shows.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        return adapter;
    }

    static void deliver(BluetoothAdapter adapter, byte[] record, int rssi) {
        // parseFromBytes is hidden from the public SDK, so it is reached by reflection. It splits
        // the bytes into the entries that the scanner then reads.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record));
        // Listeners get the ucode from the record as the address, so one fixed device address
        // serves every tag. The last argument is the timestamp.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), scanRecord, rssi, 0);
        // Callbacks run synchronously on the calling thread, so whatever onScanResult does
        // directly has happened by the time deliver returns.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms make the five-second limit. The condition is checked after idle, so
        // tasks posted to the main looper have already run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }
}
