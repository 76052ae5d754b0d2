/*
 * Keeps string key/value pairs for the web page in a SQLite table, so they outlast the page and
 * the process. The constructor opens the database once. initialize then sends every stored pair to
 * the page in one callback, and setItem, getItem, removeItem and clear act on rows through that
 * same handle. Query and parse errors are logged and not rethrown, so callers get no error signal
 * beyond an empty or null result. destroy closes the handle.
 */
package com.telsaro.base.plugins;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LocalStoragePlugin extends AndroidWebViewPlugin {

	/**
	 * Debugging constants
	 */
	private static final String TAG = LocalStoragePlugin.class.getSimpleName();

	/**
	 * The name and version go to the helper; moving the version above 1 makes an existing database
	 * go through onUpgrade.
	 */
	private final String databaseName = "jsb.sqlite";
	private final String tableName = "data";
	private final int databaseVersion = 1;

	/**
	 * Both stay null when opening the database throws in the constructor.
	 */
	private DBOpenHelper databaseOpenHelper = null;
	private SQLiteDatabase database = null;

	public LocalStoragePlugin(WebView webView, BaseAppActivity activity) {
		super(webView, activity);

		try {
			databaseOpenHelper = new DBOpenHelper();
			// getWritableDatabase creates the file and runs onCreate on first use; a SQLException
			// here leaves database null, and initialize then answers with code 1.
			database = databaseOpenHelper.getWritableDatabase();
		} catch (SQLException e) {
			Log.d(TAG, "initialize error", e);
		}
	}

	public void destroy() {
		if (database != null) {
			database.close();
		}
	}

	public void initialize(String callback) {
		Log.d(TAG, "getData start");

		if (database == null) {
			Log.d(TAG, "getData database is null");
			callJSCallback(callback, 1);
			return;
		}

		// Keys come from the primary-key column, so no key is put twice.
		Map dataMap = new HashMap();

		try {
			// The table name is joined in because SQL placeholders can only bind values, not
			// identifiers.
			Cursor cursor = database.rawQuery("select key, value from " + tableName, new String[] {});
			while (cursor.moveToNext()) {
				dataMap.put(cursor.getString(0), cursor.getString(1));
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getData", e);
		}

		Log.d(TAG, "getData finish entries - " + dataMap.size());
		// Code 0 is sent even if the query threw, with whatever rows were read so far; two rows
		// a=1 and b=2 give {"data":{"a":"1","b":"2"}}.
		callJSCallback(callback, 0, Utils.jsonOf("data", Utils.convertMapToJson(dataMap)));
	}

	public void setItem(JSONObject data) {
		try {
			String key = data.getString("key");
			String value = data.getString("value");
			// "replace into" deletes a row with the same primary key before inserting, so setting
			// key a twice leaves one row holding the latest value; a missing "key" or "value"
			// field throws, is logged and writes nothing.
			database.execSQL("replace into " + tableName + " (key,value) values (?,?)", new Object[] { key, value });
		} catch (Exception e) {
			Log.e(TAG, "setItem", e);
		}
	}

	/**
	 * Returns null when the key is absent or the query fails.
	 */
	public String getItem(String key) {
		String result = null;
		try {
			Cursor cursor = database.rawQuery("select value from " + tableName + " where key=?", new String[] { key });
			while (cursor.moveToNext()) {
				// The primary key allows one row per key, so only the first value is kept.
				if (result != null) {
					Log.e(TAG, "The key contains more than one value.");
					break;
				}
				result = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getItem", e);
		}
		return result;
	}

	public void removeItem(JSONObject data) {
		try {
			String key = data.getString("key");
			database.execSQL("delete from " + tableName + " where key=?", new Object[] { key });
		} catch (Exception e) {
			Log.e(TAG, "removeItem", e);
		}
	}

	public void clear() {
		try {
			// Removes every row but keeps the table.
			database.execSQL("delete from " + tableName);
		} catch (Exception e) {
			Log.e(TAG, "clear", e);
		}
	}

	private class DBOpenHelper extends SQLiteOpenHelper {

		DBOpenHelper() {
			super(activity, databaseName, null, databaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "onCreate");
			// IF NOT EXISTS keeps this from failing on an existing table; key is the primary key
			// that replace into and the lookups rely on.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(key TEXT PRIMARY KEY,value TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only logs; the schema and rows are left as they are.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		}
	}
}
