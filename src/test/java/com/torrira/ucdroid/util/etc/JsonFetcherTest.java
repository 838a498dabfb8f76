/*
 * Tests JsonFetcher.fetchJson against the local server. The status is always reported, but the
 * JSON only for a 200 whose body is an object. A connection that fails gives status -1 and no
 * JSON.
 */
package com.torrira.ucdroid.util.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrira.ucdroid.util.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonFetcherTest {
    /**
     * The data base URL must end in a slash, so that "answer" gives the path /answer.
     */
    private final String url = System.getProperty("ucdroid.dataBase") + "answer";

    @Test
    public void onlyAJsonObjectAnsweredWith200IsRead() throws Exception {
        TestServer.start();
        TestServer.answer("/answer", 200, "{\"a\": 1}");
        JsonFetcher.JsonResponse response = JsonFetcher.fetchJson(url, null);
        assertEquals(200, response.getStatusCode());
        assertEquals(1, response.getJson().getInt("a"));

        TestServer.answer("/answer", 503, "{\"a\": 1}");
        response = JsonFetcher.fetchJson(url, null);
        assertEquals(503, response.getStatusCode());
        // A JSON body with a non-200 status is not parsed.
        assertNull(response.getJson());

        TestServer.answer("/answer", 200, "[1]");
        response = JsonFetcher.fetchJson(url, null);
        assertEquals(200, response.getStatusCode());
        // A 200 whose body is an array gives no JSON, so only objects are read.
        assertNull(response.getJson());
    }

    @Test
    public void aRefusedConnectionGivesNoStatus() {
        // Nothing listens on port 1, so the connection is refused.
        JsonFetcher.JsonResponse response = JsonFetcher.fetchJson("http://localhost:1/", null);
        assertEquals(-1, response.getStatusCode());
        assertNull(response.getJson());
    }
}
