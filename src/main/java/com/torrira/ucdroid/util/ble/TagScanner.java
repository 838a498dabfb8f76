/*
 * Scans for BLE advertisements and passes recognised ucode tag packets to a TagTracker. start
 * checks the platform level, the BLE feature and an enabled adapter. Below API 21 it then uses the
 * adapter's LeScanCallback, and from 21 on a BluetoothLeScanner. Each scan record is walked entry
 * by entry, and a matching entry yields a reversed 16-byte payload and a tx power, which go to
 * tracker.onReceive with the RSSI. pause and resume only toggle scanning, while stop also drops
 * the scan objects, so resume does nothing until start runs again.
 */
package com.torrira.ucdroid.util.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The APIs from 21 on are reached only behind runtime SDK_INT checks.
 */
@TargetApi(21)
public class TagScanner {
    private TagTracker tracker;
    private Context context;
    private BluetoothAdapter adapter;
    private LeCallback leCallback;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List scanFilters;
    private LollipopScanCallback scanCallback;

    public TagScanner(TagTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    public boolean start() {
        // Below API 18 there is no LE scanning, so start fails and the caller stops tracking.
        if (Build.VERSION.SDK_INT < 18) return false;

        // Make sure the ble interface is available.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) return false;

        // This local shadows the field, which is set only on the pre-21 path.
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) return false;

        // Set up the scanner.
        if (Build.VERSION.SDK_INT < 21) {//端末がandroid 5.0より前の場合
            this.adapter = adapter;
            leCallback = new LeCallback();
        } else {//そうじゃない場合
            // Low-latency mode with an empty filter list, so every advertisement reaches the
            // callback and all filtering happens in parseRecord.
            ScanSettings.Builder builder = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            leScanner = adapter.getBluetoothLeScanner();
            scanSettings = builder.build();
            scanFilters = new ArrayList();
            scanCallback = new LollipopScanCallback();
        }

        // Start listening for tag broadcasts.
        setScanning(true);
        return true;
    }

    /**
     * Clearing these makes later setScanning calls no-ops through its null checks.
     */
    public void stop() {
        // Turn off the scanner.
        setScanning(false);
        adapter = null;
        leCallback = null;
        leScanner = null;
        scanSettings = null;
        scanFilters = null;
        scanCallback = null;
    }


    public void resume() {
        setScanning(true);
    }

    public void pause() {
        setScanning(false);
    }

    /**
     * Stopping must use the same callback object that started the scan, which is why the callbacks
     * are kept in fields.
     */
    private void setScanning(boolean scanning) {
        if (Build.VERSION.SDK_INT < 18) return;
        if (Build.VERSION.SDK_INT < 21) {
            if ( adapter != null ) {
                if (scanning) {
                    adapter.startLeScan(leCallback);
                } else {
                    adapter.stopLeScan(leCallback);
                }
            }
        } else {
            if ( leScanner != null ) {
                if (scanning) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                } else {
                    leScanner.stopScan(scanCallback);
                }
            }
        }
    }

    private class LeCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            parseRecord(scanRecord, rssi);
        }
    }

    private class LollipopScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            parseRecord(result.getScanRecord().getBytes(), result.getRssi());
        }
    }


    private void parseRecord(byte[] record, int rssi) {
        AdvertisementData advertisement = null;
        int uuid = 0;

        // Drill down to the appropriate advertisement type
        int pos = 0;
        // Each entry is a length byte counting the type byte plus the data, then the type; the
        // next entry starts at pos + length + 1. For example, bytes 3, 3, 0x00, 0x18 form one
        // entry with uuid 0x1800, and the next entry starts at 4.
        while (record.length > pos + 2) {
            int length = record[pos] & 0xFF;
            int type = record[pos + 1] & 0xFF;

            // Stop at the end of the data or a truncated entry.
            if (type == 0 || length == 0) break;
            // Stops when an entry would run past the end of the record.
            if (record.length <= pos + length) break;

            if (type == 0xFF) {
                if (length >= 20) {
                    // The first two data bytes, read little-endian: bytes 0x05, 0x01 give 0x0105.
                    int sig = (record[pos + 2] & 0xFF) | ((record[pos + 3] & 0xFF) << 8);
                    if (sig == 0x0105 || sig == 0x019A) {
                        int packetType = record[pos + 4];
                        if (packetType == 0x01 || packetType == 0x02 || packetType == 0x03) {
                            advertisement = parseAdvertisement(record, pos, length, packetType);
                        }
                    }
                }
            } else if (type == 3) {
                // Only an entry holding exactly one 16-bit UUID is read, and a later such entry
                // overwrites an earlier one.
                if (length == 3) {
                    uuid = (record[pos + 2] & 0xFF) | ((record[pos + 3] & 0xFF) << 8);
                }
            } else if (type == 22) {
                if (length >= 20) {
                    int sig = (record[pos + 2] & 0xFF) | ((record[pos + 3] & 0xFF) << 8);
                    if (sig == 0xFE8C) {
                        int packetType = record[pos + 4];
                        if (packetType == 0x04) {
                            advertisement = parseAdvertisement(record, pos, length, packetType);
                        }
                    }
                }
            }

            // Skip to the next record
            pos += length + 1;
        }

        // The UUID checks come after the loop, so entry order does not matter; when several
        // entries match, the last one parsed is used.
        if (advertisement == null) return;

        // Packets of type 3 need UUID 0x1800 and type 4 need 0xFE8C; types 1 and 2 pass without a
        // UUID check.
        if (advertisement.type == 3 && uuid != 0x1800) return;
        if (advertisement.type == 4 && uuid != 0xFE8C) return;

        tracker.onReceive(advertisement.payload, rssi, advertisement.txPower);
    }

    private AdvertisementData parseAdvertisement(byte[] record, int offset, int length, int packetType) {
        AdvertisementData advertisement = new AdvertisementData();
        advertisement.type = packetType;

        // Get the payload data from the advertisement.
        advertisement.payload = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Reads the bytes from offset + 20 down to offset + 5, so i = 0 takes offset + 20 and
            // i = 15 takes offset + 5; the caller's length of at least 20 keeps these inside the
            // entry.
            advertisement.payload[i] = record[offset + 20 - i];
        }

        // In type 1 the minor value spans bytes 21 and 22 and every later field moves one byte
        // further; the other types pack major and minor into the two halves of byte 21.
        if (packetType == 1) {
            if (length >= 22) advertisement.major = 0;
            if (length >= 22) advertisement.minor = record[offset + 22] * 256 + record[offset + 21];
            if (length >= 23) advertisement.txPower = record[offset + 23];
            if (advertisement.txPower >= 128) advertisement.txPower -= 256;
            if (length >= 24) advertisement.reserved = record[offset + 24];
            if (advertisement.reserved >= 128) advertisement.reserved -= 256;
        } else {
            if (length >= 21) advertisement.major = (record[offset + 21] >> 4) & 0xF;
            if (length >= 21) advertisement.minor = record[offset + 21] & 0xF;
            if (length >= 22) advertisement.txPower = record[offset + 22];
            if (advertisement.txPower >= 128) advertisement.txPower -= 256;
            if (length >= 23) advertisement.reserved = record[offset + 23];
            if (advertisement.reserved >= 128) advertisement.reserved -= 256;
        }

        return advertisement;
    }

    /**
     * parseRecord reads only type, payload and txPower from this.
     */
    private static class AdvertisementData {
        int type = 0;
        byte[] payload = null;
        int major = 0;
        int minor = 0;
        int txPower = 0;
        int reserved = 0;
    }
}
