/*
 * Caches BLE tag descriptions in a local SQLite database and fills that cache from a web service.
 * findOrFetchTag is the only public entry point. It reads the tag row keyed by the hex form of the
 * address and rebuilds a DeviceTracker from it and its txp rows. When the row is missing or past
 * expire_at, it fetches JSON, parses it with parseTag and writes tag and txp rows back through
 * tagValues and txpValues. A row with updated_at -1 records that no tag came back, so lookups
 * inside the expiry window return null without a network call.
 */
package com.torrira.ucdroid.util.ble;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.torrira.ucdroid.util.ble.tracking.DeviceTracker;
import com.torrira.ucdroid.util.ble.tracking.SignalTracker;
import com.torrira.ucdroid.util.etc.CursorUtils;
import com.torrira.ucdroid.util.etc.HexUtil;
import com.torrira.ucdroid.util.etc.JsonFetcher;
import com.torrira.ucdroid.util.etc.JsonUtils;
import com.torrira.ucdroid.util.etc.ServerUrls;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(11)
public class BleTagStore 
{
	private DatabaseHelper dbHelper;
	private Context context;
	private String apiKey;
	
	/**
	 * Applied to every fetch, so that an unreachable server fails after about 5 seconds per
	 * connect and per read instead of waiting on the platform default.
	 */
	private final JsonFetcher.ConnectionListener connectionConfig = new JsonFetcher.ConnectionListener()
	{
		@Override
		public void onBeforeConnect(HttpURLConnection conn) {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
		}
		@Override
		public void onAfterConnect(HttpURLConnection conn) {
			// nothing to do
		}
	};
	
	public BleTagStore(Context context, String apiKey) 
	{
		super();
		this.dbHelper = new DatabaseHelper(context);
		this.context = context;
		this.apiKey = apiKey;
	}
	
	/**
	 * Returns the tag for the address, or null when the cache and the server have none. Being
	 * synchronized keeps the read, fetch and write steps of two calls on the same instance from
	 * interleaving. A cached row that has not expired is returned without any network traffic.
	 */
	public synchronized DeviceTracker findOrFetchTag(byte[] address)
	{
		SQLiteDatabase db;
		String ucode;
		int statusCode;
		Cursor cursor;
		long updateTime = 0L;
		long expireTime = 0L;
		long currentTime;
		
		DeviceTracker tag = null;
		DeviceTracker fetched;
		long remoteUpdateTime;
		
		// A new database handle is obtained on each call and closed before returning.
		db = this.dbHelper.getWritableDatabase();
		ucode = HexUtil.toHex(address);
		
		cursor = queryTagRows(db, address);
		boolean loaded = cursor.moveToFirst();
		if (loaded) {
			updateTime = CursorUtils.getLong(cursor, "updated_at");
			expireTime = CursorUtils.getLong(cursor, "expire_at");
			// -1 marks a tag the server did not know
			if (updateTime != -1) {
				tag = readTag(db, cursor, address);
			}
		}
		cursor.close();
		currentTime = System.currentTimeMillis();
		// refresh from the server when not cached or the cache entry expired
		if (!loaded || currentTime > expireTime) {
			fetched = null;
			remoteUpdateTime = 0L;
			// One hour ahead: at currentTime 1,000,000 ms the entry expires at 4,600,000 ms.
			expireTime = currentTime + 3600000;
			JsonFetcher.JsonResponse response = JsonFetcher.fetchJsonFromUri(ServerUrls.buildTagUri(ucode, apiKey), connectionConfig);
			JSONObject json = response.getJson();
			if (json != null) {
				json = JsonUtils.getJsonObject(json, "tag");
				if (json != null) {
					fetched = parseTag(json, address);
					remoteUpdateTime = JsonUtils.getIsoMillis(json, "updatedAt");
				}
			}
			statusCode = response.getStatusCode();
			// retry sooner after a server error
			if (statusCode != 200 && statusCode != 404) {
				// A 500 at currentTime 1,000,000 ms gives expire_at 1,020,000 instead of
				// 4,600,000, while a 404 keeps the full hour, so tags the server does not know are
				// not asked for again sooner.
				expireTime = System.currentTimeMillis() + 20000;
			}
			// No tag came back, whatever the status, so a negative entry is stored. Only ucode,
			// updated_at and expire_at are written, so on update the other columns of an earlier
			// positive row stay in place, but readTag skips the row because updated_at is -1.
			if (fetched == null) {
				ContentValues values = new ContentValues();
				values.put("ucode", ucode);
				values.put("updated_at", -1L);
				values.put("expire_at", expireTime);
				if (loaded) {
					db.update("tag", values, "ucode='" + ucode + "'", null);
					// Drops the tag read from the cache, because the server no longer returned
					// one.
					tag = null;
				}
				else {
					db.insert("tag", "NULL", values);
				}
			}
			else if (!loaded || updateTime != remoteUpdateTime) {
				tag = fetched;
				// replace acts as an upsert here because ucode is UNIQUE in the tag table.
				db.replace("tag", "NULL", tagValues(tag, remoteUpdateTime, expireTime));
				// txp has no unique key, so the old signal records are removed before the new ones go in.
				db.delete("txp", "ucode=?", new String[] {ucode});
				for (SignalTracker tracker : (List<SignalTracker>) tag.getTrackers()) {
					db.replace("txp", "NULL", txpValues(address, tracker));
				}
			}
			else {
				ContentValues values = new ContentValues();
				values.put("expire_at", expireTime);
				db.update("tag", values, "ucode='" + ucode + "'", null);
			}
		}
		db.close();
		
		return tag;
	}
	
	/**
	 * Selects all columns of the tag row whose ucode equals the hex form of address. Because ucode
	 * is UNIQUE, at most one row comes back.
	 */
	private Cursor queryTagRows(SQLiteDatabase db, byte[] address)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("tag");
		builder.appendWhere("ucode='" + HexUtil.toHex(address) + "'");
		return builder.query(db, null, null, null, null, null, null);
	}
	
	/**
	 * Selects every stored signal record for the address, which may be any number of rows,
	 * including none.
	 */
	private Cursor queryTxpRows(SQLiteDatabase db, byte[] address)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("txp");
		builder.appendWhere("ucode='" + HexUtil.toHex(address) + "'");
		return builder.query(db, null, null, null, null, null, null);
	}
	
	/**
	 * Rebuilds a tracker from the current tag row, then attaches one SignalTracker per txp row for
	 * the same address, in cursor order. The caller still owns cursor and closes it.
	 */
	private DeviceTracker readTag(SQLiteDatabase db, Cursor cursor, byte[] address)
	{
		double latitude, longitude, floor;
		double[] thresholds;
		DeviceTracker tag;
		Cursor txpCursor;

		latitude = CursorUtils.getDouble(cursor, "lat");
		longitude = CursorUtils.getDouble(cursor, "lon");
		floor = CursorUtils.getDouble(cursor, "floor");
		// Always five thresholds, matching the five columns d1 to d5 that tagValues writes.
		thresholds = new double[]
		{
			CursorUtils.getDouble(cursor, "d1"), CursorUtils.getDouble(cursor, "d2"),
			CursorUtils.getDouble(cursor, "d3"), CursorUtils.getDouble(cursor, "d4"),
			CursorUtils.getDouble(cursor, "d5")
		};
		if (latitude != 0.0 || latitude != 0.0) {
			tag = new DeviceTracker(address, latitude, longitude, floor, thresholds);
		}
		else {
			tag = new DeviceTracker(address, thresholds);
		}
		txpCursor = queryTxpRows(db, address);
		if (txpCursor.moveToFirst()) {
			do {
				SignalTracker tracker = readTxpRecord(txpCursor);
				tag.addTracker(tracker);
			} while (txpCursor.moveToNext());
		}
		txpCursor.close();
		
		return tag;
	}
	
	/**
	 * Builds a tracker from the server's tag object. Position comes from point and floor.
	 * Thresholds and signal records come only from the value of the first properties entry, and
	 * later entries are not read.
	 */
	private DeviceTracker parseTag(JSONObject json, byte[] address)
	{
		JSONArray array;
		int nLen, i;
		double floor;
		double[] point, thresholds;
		DeviceTracker tag;
		JSONObject value;
		
		point = JsonUtils.getPoint(json, "point");
		if (point != null) {
			floor = JsonUtils.getDouble(json, "floor");
			// point[1] is passed ahead of point[0], which reverses the array order.
			tag = new DeviceTracker(address, point[1], point[0], floor);
		}
		else {
			tag = new DeviceTracker(address);
		}
		value = null;
		array = JsonUtils.getJsonArray(json, "properties");
		if (array != null && array.length() > 0) {
			value = JsonUtils.getJsonObject(JsonUtils.getJsonObjectAt(array, 0), "value");
		}
		if (value != null) {
			array = JsonUtils.getJsonArray(value, "ds");
			// When ds is non-empty, its first five entries become the thresholds. Without ds, the
			// tag keeps the thresholds its constructor set.
			if (array != null && array.length() > 0) {
				thresholds = new double[5];
				for (i = 0; i < 5; i ++) {
					thresholds[i] = JsonUtils.getDoubleAt(array, i);
				}
				tag.setThresholds(thresholds);
			}
			array = JsonUtils.getJsonArray(value, "params");
			if (array != null) {
				nLen = array.length();
				if (nLen > 0) {
					// Each params entry becomes one SignalTracker, added in array order.
					for (i = 0; i < nLen; i ++) {
						SignalTracker tracker = parseTxpRecord(JsonUtils.getJsonObjectAt(array, i));
						tag.addTracker(tracker);
					}
				}
			}
		}
		
		return tag;
	}
	
	/**
	 * Maps one txp row: the txp column becomes the channel, plz the intercept and ple the slope.
	 */
	private SignalTracker readTxpRecord(Cursor cursor)
	{
		int channel = CursorUtils.getInt(cursor, "txp");
		double intercept = CursorUtils.getDouble(cursor, "plz");
		double slope = CursorUtils.getDouble(cursor, "ple");
		SignalTracker tracker = new SignalTracker(channel, intercept, slope);
		
		return tracker;
	}
	
	/**
	 * Uses the same keys that txpValues writes and readTxpRecord reads, so a fetched record comes
	 * back the same after a round trip through the txp table.
	 */
	private SignalTracker parseTxpRecord(JSONObject json)
	{
		int channel = JsonUtils.getInt(json, "txp");
		double intercept = JsonUtils.getDouble(json, "plz");
		double slope = JsonUtils.getDouble(json, "ple");
		SignalTracker tracker = new SignalTracker(channel, intercept, slope);
				
		return tracker;
	}
	
	/**
	 * Builds the row for the tag table. Position columns are set only when the tag has a position,
	 * and because the caller uses replace, which writes a whole new row, those columns otherwise
	 * end up NULL. thresholds must hold at least five values.
	 */
	private ContentValues tagValues(DeviceTracker tag, long updateTime, long expireTime)
	{
		ContentValues values = new ContentValues();
		values.put("ucode", tag.getAddressText());
		if (tag.hasPosition()) {
			values.put("lat", tag.getOriginY());
			values.put("lon", tag.getOriginX());
			values.put("floor", tag.getOriginZ());
		}
		double[] thresholds = tag.getThresholds();
		values.put("d1", thresholds[0]);
		values.put("d2", thresholds[1]);
		values.put("d3", thresholds[2]);
		values.put("d4", thresholds[3]);
		values.put("d5", thresholds[4]);
		values.put("updated_at", updateTime);
		values.put("expire_at", expireTime);

		return values;
	}
	
	/**
	 * One txp row per signal record, keyed by the address hex so that queryTxpRows finds it again.
	 */
	private ContentValues txpValues(byte[] address, SignalTracker tracker)
	{
		ContentValues values = new ContentValues();
		values.put("ucode", HexUtil.toHex(address));
		values.put("txp", tracker.getChannel());
		values.put("plz", tracker.getIntercept());
		values.put("ple", tracker.getSlope());
		
		return values;
	}
	
	/**
	 * Opens the database named ble at schema version 3.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper 
	{
		public DatabaseHelper(Context context) {
			super(context, "ble", null, 3);
		}

		/**
		 * tag holds one row per address, with its position, five thresholds and the two
		 * millisecond timestamps. txp holds the signal records of each tag, linked by ucode.
		 */
		public void onCreate(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.setLength(0);
			sql.append("CREATE TABLE tag (");
			sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("ucode TEXT UNIQUE NOT NULL, ");
			sql.append("lat REAL, ");
			sql.append("lon REAL, ");
			sql.append("floor REAL, ");
			sql.append("d1 REAL, ");
			sql.append("d2 REAL, ");
			sql.append("d3 REAL, ");
			sql.append("d4 REAL, ");
			sql.append("d5 REAL, ");
			sql.append("updated_at INTEGER, ");
			sql.append("expire_at INTEGER)");
			db.execSQL(sql.toString());
			
			sql.setLength(0);
			sql.append("CREATE TABLE txp (");
			sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			// SQLite applies ON DELETE CASCADE only when foreign-key enforcement is on for the
			// connection, so findOrFetchTag deletes the old txp rows itself.
			sql.append("ucode TEXT REFERENCES tag(ucode) ON DELETE CASCADE, ");
			sql.append("txp INTEGER, ");
			sql.append("plz REAL, ");
			sql.append("ple REAL)");
			db.execSQL(sql.toString());
		}

		/**
		 * Any version change drops both tables and creates them again, so the whole cache is
		 * discarded and refilled from the server on later lookups.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS tag");
			db.execSQL("DROP TABLE IF EXISTS txp");
			onCreate(db);
		}
	}

}
