package com.torrira.ucdroid.util.ble;

import com.torrira.ucdroid.util.ble.tracking.DeviceTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TagTracker {

    private Timer timer;
    private UpdateTask updateTask;

    private BleTagStore registry;
    private LevelListener levelListener;
    private ReceiveListener receiveListener;
    private double[] distances;

    /**
     * Fixed 30 slots, with the most recently heard tag at index 0.
     */
    private DeviceTracker[] tags = new DeviceTracker[30];
    private DeviceTracker lastTag = null;
    private double offset;
    private PacketThread packetThread;
    private boolean receiveEnabled = false;
    private Map tagMap = new HashMap();


    void setTagMap(Map tags) {
        // A null map keeps the current one.
        if (tags == null) {
            return;
        }
        this.tagMap = tags;
    }

    public interface LevelListener {
        public void didChangeUcodeLevel(byte[] address, int oldLevel, int newLevel);
    }

    public interface ReceiveListener {
        public void didReceiveTag(byte[] address, int rssi, int txPower);
    }

    public TagTracker(BleTagStore registry, LevelListener levelListener, ReceiveListener receiveListener) {
        this.registry = registry;
        this.levelListener = levelListener;
        this.receiveListener = receiveListener;
    }


    // Updates the tags every 100ms and starts the packet thread.
    public void startTracking(double[] distances) {
        this.distances = distances;
        timer = new Timer();
        updateTask = new UpdateTask();
        timer.schedule(updateTask, 0, 100);
        packetThread = new PacketThread();
        packetThread.start();
    }

    public void stopTracking() {
        timer.cancel();
        packetThread.interrupt();
    }

    public void resumeTracking() {
        // A cancelled Timer cannot schedule again, so resuming needs a new Timer and task.
        timer = new Timer();
        updateTask = new UpdateTask();
        timer.schedule(updateTask, 0, 100);
    }

    public void pauseTracking() {
        // Only the 100 ms updates stop; the packet thread keeps consuming queued packets.
        timer.cancel();
    }

    public synchronized void updateDistance(byte[] address, double distance) {
        for (int i = 0; i < 30; i++) {
            if (tags[i] == null) continue;
            if (!Arrays.equals(tags[i].getAddress(), address)) continue;

            lastTag = tags[i];
            tags[i].startSampling(distance);
            return;
        }
    }

    public synchronized double getLastDistance() {
        // 0.0 until updateDistance has found a tag.
        if (lastTag == null) return 0.0;
        return lastTag.stopSampling();
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public double getOffset() {
        return offset;
    }

    public void setReceiveEnabled(boolean receiveEnabled) {
        this.receiveEnabled = receiveEnabled;
    }

    public synchronized void onReceive(byte[] address, int rssi, int txPower) {
        // Queue the packet for the packet thread.
        Packet packet = new Packet(address, rssi, txPower);
        // startTracking must have run first, since it creates the packet thread.
        packetThread.enqueue(packet);
    }

    private synchronized void processPacket(Packet packet) {
        byte[] address = packet.address;
        int rssi = packet.rssi;
        int txPower = packet.txPower;

        // Pass the event along to any stuff that wants to listen.
        if (receiveEnabled) {
            receiveListener.didReceiveTag(address, rssi, txPower);
        }

        // If the tag is already known, update the distance with the new sample.
        for (int i = 0; i < 30; i++) {
            if (tags[i] == null) continue;
            if (!Arrays.equals(tags[i].getAddress(), address)) continue;

            DeviceTracker found = tags[i];
            found.addSample(txPower, rssi, offset);

            // Move the tag to the top of the array.
            for (int j = i-1; j >= 0; j--) tags[j+1] = tags[j];
            tags[0] = found;
            return;
        }

        // If the tag is not already known, first try to load from the registry
        // before creating a new tag.
        DeviceTracker tag = registry.findOrFetchTag(address);
        if (tag == null) tag = new DeviceTracker(address, distances);

        // Add the sample to the newly created or found tag.
        tag.addSample(txPower, rssi, offset);

        // Push the tag onto the top of the array without resizing.
        for (int i = 28; i >= 0; i--) tags[i+1] = tags[i];
        tags[0] = tag;
    }

    public synchronized List getTagIds() {
        List ids = new ArrayList();
        for (int i = 0; i < 30; i++) {
            if (tags[i] == null) continue;
            ids.add(tags[i].getAddress());
        }

        return ids;
    }

    public synchronized double getTagDistance(byte[] address) {
        for (int i = 0; i < 30; i++) {
            if (tags[i] == null) continue;
            if (!Arrays.equals(tags[i].getAddress(), address)) continue;
            return tags[i].getThreshold();
        }

        return 0.0;
    }

    /**
     * 高度は計算しない
     *
     * @param iters 探索の反復回数
     * @return 推定位置, 座標のあるタグがなければ null
     */
    public synchronized Location estimateLocation(int iters) {

        // Find the centroid of visible tags
        double centroidX = 0;
        double centroidY = 0;
        double centroidZ = 0;
        int count = 0;
        for (int i = 0; i < 30; i++) {
            // Stopping at the first null works because filled slots stay packed at the front.
            // Inserts and move-to-front shift the array, and UpdateTask compacts it.
            if (tags[i] == null) break;
            // A tag without a position (NaN origin) is left out.
            if (!tags[i].hasPosition()) continue;

            centroidX += tags[i].getOriginX();
            centroidY += tags[i].getOriginY();
            centroidZ += tags[i].getOriginZ();
            count++;

        }
        if (count == 0) return null;
        centroidX = centroidX / count;
        centroidY = centroidY / count;
        centroidZ = centroidZ / count;

        // Start the heuristic search from the centroid of all tags
        double estimateX = centroidX;
        double estimateY = centroidY;
        double estimateZ = centroidZ;

        // Do the search
        for (int iter = 0; iter < iters; iter++) {

            double gradX = 0;
            double gradY = 0;
            double gradZ = 0;

            //Calculate the gradient
            for (int i = 0; i < 30; i++) {
                if (tags[i] == null) continue;
                if (!tags[i].hasPosition()) continue;

                double distance = tags[i].distance(estimateX, estimateY, estimateZ);
                double target = tags[i].getMean();
                // At the tag's own origin the gradient has no direction, so the tag adds nothing.
                if (distance == 0) continue;
                // Tags with a mean above 50 are skipped, matching the 50 cutoff UpdateTask uses
                // for removal.
                if (target > 50) continue;

                // Each term is the gradient of (distance - target)^2 for one tag: 2 * (p - origin)
                // * (1 - target / distance), scaled by meters per degree.
                gradX += (estimateX - tags[i].getOriginX()) * 2 * (1 - target / distance) * GeoConversion.lonMetersPerDegree(estimateY);
                gradY += (estimateY - tags[i].getOriginY()) * 2 * (1 - target / distance) * GeoConversion.latMetersPerDegree(estimateY);
                gradZ += (estimateZ - tags[i].getOriginZ()) * 2 * (1 - target / distance) * GeoConversion.noiseScale();
            }

            // Scale gradient to meters, and take a step
            estimateX -= (gradX / GeoConversion.lonMetersPerDegree(estimateY)) / 4;
            estimateY -= (gradY / GeoConversion.latMetersPerDegree(estimateY)) / 4;
            estimateZ -= (gradZ / GeoConversion.noiseScale()) / 4;
        }

        // Altitude is always 0; only X, Y and Z are estimated.
        double altitude = 0;
        return new Location(estimateX, estimateY, estimateZ, altitude);
    }

    private class UpdateTask extends TimerTask {
        @Override
        public void run() {
            // Same lock as processPacket, so updates never see the array mid-shift.
            synchronized (TagTracker.this) {
                // Update all of our tags.
                int count = 0;
                for (int i = 0; i < 30; i++) {
                    if (tags[i] == null) continue;

                    // Save the old level
                    int oldLevel = tags[i].getLevel();

                    // Update and get the new level
                    tags[i].update();
                    int newLevel = tags[i].getLevel();

                    // Notify the listener when the level changes.
                    if (oldLevel != newLevel) {
                        // Called on the timer thread while holding this tracker's lock.
                        levelListener.didChangeUcodeLevel(tags[i].getAddress(), oldLevel, newLevel);
                    }

                    // Remove the tag if it's awfully far away.
                    if (tags[i].getThreshold() > 50) {
                        tags[i] = null;
                        continue;
                    }

                    // Move the remaining tags over to close the gap.
                    if (i != count) {
                        tags[count] = tags[i];
                        tags[i] = null;
                    }
                    count++;
                }
            }
        }
    }

    private class PacketThread extends Thread {
        private BlockingQueue queue = new LinkedBlockingQueue(16);

        public void enqueue(Packet packet) {
            // The queue holds 16 packets. offer never blocks the scan callback and drops the
            // packet when the queue is full.
            queue.offer(packet);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Packet packet = (Packet) queue.take();
                    processPacket(packet);
                }
            } catch (InterruptedException e) {}
        }
    }

    private static class Packet {
        private int txPower;
        private byte[] address;
        private int rssi;

        private Packet(byte[] address, int rssi, int txPower) {
            this.address = address;
            this.rssi = rssi;
            this.txPower = txPower;
        }
    }
}
