/*
 * Fetches a URL over HttpURLConnection and parses a 200 response body as a JSON object. The
 * listener can adjust the connection before connect and read it after the body is consumed.
 * fetchJson never throws IOException: it returns a JsonResponse whose statusCode stays -1 if no
 * response code was read and whose body stays null unless parsing succeeds.
 */
package com.torrira.ucdroid.util.etc;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetcher {
    /**
     * The private constructor keeps creation inside JsonFetcher.
     */
    public static class JsonResponse {
        private int statusCode = -1;
        private Object body = null;

        private JsonResponse() {
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Null when the status wasn't 200, the connection failed or the body wasn't a JSON object.
         */
        public JSONObject getJson() {
            if (body instanceof JSONObject) {
                return (JSONObject) this.body;
            } else {
                return null;
            }
        }

    }

    public interface ConnectionListener {
        void onBeforeConnect(HttpURLConnection c);

        void onAfterConnect(HttpURLConnection c);
    }

    public static JsonResponse fetchJsonFromUri(Uri uri,
            ConnectionListener listener) {
        return fetchJson(uri.toString(), listener);
    }

    public static JsonResponse fetchJson(String urlText,
            ConnectionListener listener) {
        JsonResponse response = new JsonResponse();

        // The outer catch also covers MalformedURLException and failures while closing in finally.
        try {
            HttpURLConnection con = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(urlText);
                con = (HttpURLConnection) url.openConnection();

                if (listener != null) {
                    listener.onBeforeConnect(con);
                }

                con.connect();
                response.statusCode = con.getResponseCode();

                if (response.statusCode == 200) {
                    reader = new BufferedReader(new InputStreamReader(con
                            .getInputStream(), "UTF-8"));
                    StringBuilder builder = new StringBuilder();
                    String line;

                    // readLine strips line ends, so each line gets '\n' back.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append('\n');
                    }

                    try {
                        response.body = new JSONObject(builder.toString());
                    } catch (JSONException e) {
                        response.body = null;
                    }
                }

                // Skipped when an IOException occurs earlier.
                if (listener != null) {
                    listener.onAfterConnect(con);
                }
            } finally {
                // The reader is closed before the connection is disconnected.
                if (reader != null) {
                    reader.close();
                }

                if (con != null) {
                    con.disconnect();
                }
            }
        } catch (IOException e) {

        }

        return response;
    }

}
