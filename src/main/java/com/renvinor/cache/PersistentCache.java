package com.renvinor.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Compressed tile images kept across runs in an SQLite database, bounded by the total byte count
 * of the stored data. The least recently used tiles are deleted first. Without a path the cache
 * holds nothing.
 */
public class PersistentCache {
	private static final String TABLE = "tiles";

	private String path;
	private int size = Integer.MAX_VALUE;
	private SQLiteDatabase db;
	// Last time value written; times only grow, so the order of use is exact
	private long lastTime;

	/**
	 * Sets the database file; it is opened (and created) on first use.
	 */
	public synchronized void setPath(String path) {
		closeDb();
		this.path = path;
	}

	/**
	 * Sets the bound in bytes, applied when tiles are added.
	 */
	public synchronized void setSize(int size) {
		this.size = size;
	}

	/**
	 * @return the data of the tile or null; marks the tile recently used
	 */
	public synchronized byte[] get(long id) {
		SQLiteDatabase db = getDb();
		if (db == null) {
			return null;
		}
		String[] args = new String[] { Long.toString(id) };
		byte[] data = null;
		Cursor cursor = db.query(TABLE, new String[] { "data" }, "id = ?", args, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				data = cursor.getBlob(0);
			}
		} finally {
			cursor.close();
		}
		if (data != null) {
			ContentValues values = new ContentValues();
			values.put("time", nextTime());
			db.update(TABLE, values, "id = ?", args);
		}
		return data;
	}

	/**
	 * Inserts or replaces the data of a tile, then deletes the least recently used tiles while the
	 * total is over the size.
	 */
	public synchronized void add(long id, byte[] data) {
		SQLiteDatabase db = getDb();
		if (db == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("data", data);
		values.put("time", nextTime());
		db.replaceOrThrow(TABLE, null, values);
		prune(db);
	}

	/**
	 * Closes the database; a later get or add opens it again from the path.
	 */
	public synchronized void closeDb() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	private SQLiteDatabase getDb() {
		if (path == null) {
			return null;
		}
		if (db == null || !db.isOpen()) {
			db = SQLiteDatabase.openOrCreateDatabase(path, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
					+ " (id INTEGER PRIMARY KEY, data BLOB NOT NULL, time INTEGER NOT NULL)");
			db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE + "_time ON " + TABLE + " (time)");
			// continue after the times stored by earlier runs
			Cursor cursor = db.rawQuery("SELECT MAX(time) FROM " + TABLE, null);
			try {
				if (cursor.moveToFirst() && !cursor.isNull(0)) {
					lastTime = Math.max(lastTime, cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		return db;
	}

	private long nextTime() {
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
		return lastTime;
	}

	private void prune(SQLiteDatabase db) {
		long total;
		Cursor cursor = db.rawQuery("SELECT SUM(LENGTH(data)) FROM " + TABLE, null);
		try {
			total = cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
		if (total <= size) {
			return;
		}

		// oldest first, until the rest fits
		List<Long> ids = new ArrayList<Long>();
		cursor = db.query(TABLE, new String[] { "id", "LENGTH(data)" }, null, null, null, null, "time ASC");
		try {
			while (total > size && cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
				total -= cursor.getLong(1);
			}
		} finally {
			cursor.close();
		}
		db.beginTransaction();
		try {
			for (long id : ids) {
				db.delete(TABLE, "id = ?", new String[] { Long.toString(id) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
