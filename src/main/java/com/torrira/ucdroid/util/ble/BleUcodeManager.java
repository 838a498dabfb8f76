/*
 * Tracks nearby ucode BLE tags and reports when a tag's distance level changes. The constructor
 * wires three parts in one chain: a TagScanner turns each advertisement into a packet for a
 * TagTracker, which looks tags up in a BleTagStore and rates each one against the per-level
 * thresholds in distances. start, pause, resume and stop drive the scanner and the tracker
 * together, guarded by the running and paused flags. Level changes come back on the tracker's
 * timer thread and are re-posted through handler to every registered Listener. At construction an
 * AsyncTask also fetches a per-device signal offset and hands it to the tracker.
 */
package com.torrira.ucdroid.util.ble;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.torrira.ucdroid.util.ble.tracking.DeviceTracker;
import com.torrira.ucdroid.util.etc.ServerUrls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 *Ucodeタグの抽出,範囲設定などの管理をしているクラス
 *
*/
public class BleUcodeManager {
    /**
     * LEVEL_MIN to LEVEL_MAX is the range setDefaultDistance accepts, and level n is stored at
     * distances[n-1].
     */
    public static final int LEVEL_OUT = 0;
    public static final int LEVEL_MIN = 1;
    public static final int LEVEL_MAX = 5;

    protected TagTracker filter = null;//タグ抽出
    protected BleTagStore tagManager = null;//タグ情報の管理
    protected TagScanner receiver = null;//タグスキャン
    /**
     * paused has meaning only while running is true; start and stop both reset it to false.
     */
    protected boolean running = false;
    protected boolean paused = false;
    /**
     * Bound to the looper of the thread that constructs the manager, so that thread must have a
     * Looper, and every Listener callback runs on it.
     */
    protected Handler handler = new Handler();
    /**
     * A listener registered twice is kept once, so it is called once per change.
     */
    protected final Set listeners = new HashSet();
    /**
     * Holds one threshold per level, all 0.0 until set; startTracking keeps this same array
     * reference, so later setDefaultDistance calls change what the tracker passes to tags it
     * creates afterwards.
     */
    protected double[] distances = new double[LEVEL_MAX];

    /**
     * The store is built first because the tracker needs it, and the tracker before the scanner,
     * which feeds it; the offset arrives later, asynchronously.
     */
    public BleUcodeManager(Context context, String apiKey) {
        tagManager = new BleTagStore(context, apiKey);
        filter = new TagTracker(tagManager, listener, receiveListener);
        receiver = new TagScanner(filter, context);

        for (int i = 0; i < LEVEL_MAX; i++) distances[i] = 0.0;

        // Load the AsyncTask class on the main thread.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Class.forName("android.os.AsyncTask");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        loadOffset(context);
    }


    /*
     *空のコンストラクター
     *
    */
    protected BleUcodeManager() {
    }


    /*
     *距離の設定
     *
    */
    public void setDefaultDistance(double distance, int level) {
        // Out-of-range levels are ignored: level 3 writes distances[2], while level 0 or 6 changes
        // nothing.
        if (level < LEVEL_MIN || level > LEVEL_MAX) return;
        distances[level-1] = distance;
    }


    /*
     *スキャン開始
     *
    */
    public boolean start() {
        // Tracking starts before scanning because TagTracker.onReceive queues onto the packet
        // thread that startTracking creates.
        if (running) return false;

        // Start tracking distances with the specified threshold distances.
        filter.startTracking(distances);

        // Start listening for tag broadcasts.
        if (!receiver.start()) {
            // Undoes startTracking when the scanner cannot start (old platform, no BLE, adapter
            // missing or off), so no timer or packet thread is left running and running stays
            // false.
            filter.stopTracking();
            return false;
        }

        running = true;
        paused = false;
        return true;
    }


    /*
     *スキャン停止
     *
    */
    public void stop() {
        if (!running) return;

        receiver.stop();
        filter.stopTracking();
        running = false;
        paused = false;
    }


    /*
     *途中で止まっていたスキャン再開
     *
    */
    public void resume() {
        // Only a running, paused manager resumes; the update timer restarts before scanning does.
        if (!running || !paused) return;

        filter.resumeTracking();
        receiver.resume();
        paused = false;
    }


    /*
     *スキャン中断
     *
    */
    public void pause() {
        if (!running || paused) return;

        // Scanning stops first, then the update timer is cancelled; the packet thread keeps
        // running and drains packets already queued.
        receiver.pause();
        filter.pauseTracking();
        paused = true;
    }


    /*
     *リスナーの登録
     *
    */
    public void registerListener(Listener listener) {
        listeners.add(listener);
    }


    /*
     *リスナーの解除
     *
    */
    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }


    /*
     *locationを取得
     *
    */
    public Location getTagLocation(byte[] address) {
        DeviceTracker tag = tagManager.findOrFetchTag(address);
        if (tag == null) return null;

        // The fourth Location value is the first entry of the tag's thresholds; the result is null
        // when the store yields no tag.
        return new Location(tag.getOriginX(), tag.getOriginY(), tag.getOriginZ(), tag.getThresholds()[0]);
    }


    /*
     *スキャン中かどうか
     *
    */
    public boolean isRunning() {
        return running;
    }


    /*
     *中断中かどうか
     *
    */
    public boolean isPaused() {
        return paused;
    }


    /**
     * Called from onPostExecute with 0.0 when no offset was found.
     */
    protected void offsetLoaderCallback(double offset) {
        filter.setOffset(offset);
    }


    /*
     *OffsetLoaderTaskを動かす
     *
    */
    protected void loadOffset(Context context) {
        URL url;

        try {
            url = new URL(ServerUrls.buildDeviceListUri().toString());
        } catch (MalformedURLException e) {
            // A malformed URL ends the load here, so setOffset is never called and the tracker
            // keeps its default offset.
            return;
        }

        OffsetLoaderTask task = new OffsetLoaderTask(url);
        // From API 11 the task runs on the thread pool instead of the default serial executor.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }


    private class OffsetLoaderTask extends AsyncTask<Void,Void,Double> {
        private URL url;

        public OffsetLoaderTask(URL url) {
            this.url = url;
        }

        @Override
        protected Double doInBackground(Void[] params) {
            Double result = null;
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(true);
                connection.connect();

                // Only an HTTP 200 body is parsed; any other status leaves result null.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
                    result = offsetFromStream(isr);
                }
            } catch (IOException e) {
                Log.i("Test", "failed2:", e);
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Double offset) {
            // A failed request, a non-200 status or no matching line all give null here, which
            // becomes 0.0, so the offset is always set once the task finishes.
            if (offset == null) offset = 0.0;
            offsetLoaderCallback(offset);
        }
    }

    /*
     *offsetの読み込み
     *
    */
    private Double offsetFromStream(InputStreamReader isr) {
        BufferedReader reader = new BufferedReader(isr);
        String line = null;
        Double result = null;

        try {
            // Both groups are greedy, so "a : b : c" gives group 1 "a : b" and group 2 "c";
            // parseDouble ignores surrounding spaces in group 2.
            Pattern pattern = Pattern.compile("(.+) : (.+)");
            Matcher matcher = null;

            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("#")) continue;

                matcher = pattern.matcher(line);
                if (!matcher.find()) continue;
                // Group 1 must equal Build.DEVICE exactly, including any leading spaces, and the
                // first matching line wins: for device abc, "abc : 2.5" yields 2.5.
                if (matcher.group(1).equals(Build.DEVICE)) {
                    result = Double.parseDouble(matcher.group(2));
                    break;
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }

        return result;
    }

    /**
     * Called from the tracker's timer thread while it holds the tracker's lock; posting moves each
     * notification onto the handler thread.
     */
    protected TagTracker.LevelListener listener = new TagTracker.LevelListener() {
        @Override
        public void didChangeUcodeLevel(final byte[] tag, final int oldLevel, final int newLevel) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Object l : listeners) {
                        ((Listener) l).didChangeUcodeLevel(tag, oldLevel, newLevel);
                    }
                }
            });
        }
    };

    /**
     * TagTracker calls this only when receiveEnabled is set, which is false by default.
     */
    protected TagTracker.ReceiveListener receiveListener = new TagTracker.ReceiveListener() {
        @Override
        public void didReceiveTag(byte[] address, int rssi, int txPower) {
            //  Do nothing.
        }
    };

    public interface Listener {
        public void didChangeUcodeLevel(byte[] tag, int oldLevel, int newLevel);
    }
}
