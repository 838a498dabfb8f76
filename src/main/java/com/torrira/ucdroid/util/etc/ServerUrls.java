/*
 * Each public builder starts from a base URI, appends path segments and query parameters, logs the
 * result under the tag BaseApiV1 and returns the built Uri. The bases are read once when the class
 * loads, so setting the properties later has no effect.
 */
package com.torrira.ucdroid.util.etc;

import android.net.Uri;
import android.util.Log;

/**
 * Builds the API and data URIs from bases that the system properties ucdroid.apiBase and
 * ucdroid.dataBase may set.
 */
public final class ServerUrls {
    private static final String apiBase;
    private static final String dataBase;

    static {
        apiBase = System.getProperty("ucdroid.apiBase", "https://api-base.example/api/v1");
        dataBase = System.getProperty("ucdroid.dataBase", "https://data.example/");
    }

    /**
     * appendPath encodes each segment, so a '/' inside tagId stays within one segment.
     */
    static Uri.Builder apiBuilder(String... paths) {
        Uri.Builder builder = Uri.parse(apiBase).buildUpon();

        for (String path : paths) {
            builder.appendPath(path);
        }

        return builder;
    }

    public static Uri buildTagUri(String tagId, String apiKey) {
        Uri.Builder builder = apiBuilder("tags", tagId);
        // appendQueryParameter encodes both key and value.
        builder.appendQueryParameter("apikey", apiKey);
        builder.appendQueryParameter("properties",
                "http://terms.example/2014/tag/BLE.param");
        Log.i("BaseApiV1", builder.toString());
        return builder.build();
    }

    static Uri.Builder dataBuilder(String... paths) {
        Uri.Builder builder = Uri.parse(dataBase).buildUpon();

        for (String path : paths) {
            builder.appendPath(path);
        }

        return builder;
    }

    public static Uri buildDeviceListUri() {
        // Segments follow any path already in dataBase.
        Uri.Builder builder = dataBuilder("ble", "android_device_list.txt");
        Log.i("BaseApiV1", builder.toString());
        return builder.build();
    }
}
