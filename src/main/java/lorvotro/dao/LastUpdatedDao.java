/*
 * Keeps key and timestamp pairs in the last_updated table, identified by lu_id. add updates in
 * place when a positive id already exists and otherwise inserts, returning the row id in both
 * cases. getId finds the id for a key. The other methods read, count, update and delete rows by
 * lu_id, and convertToObj maps each row back by column position.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.DataBaseHelper;
import lorvotro.db.LastUpdated;

public class LastUpdatedDao {

	private DataBaseHelper dbHelper;

	public LastUpdatedDao(Context context) {
		// <b> Total columns : 3 </b>
		dbHelper = DataBaseHelper.getHelper(context);
	}

	/**
	 * Ids of zero or below skip the existence check and always insert. After an update it returns
	 * the existing id; after an insert it returns db.insert's new row id, which is -1 when the
	 * insert fails.
	 */
	public long add(LastUpdated lu) {
		long rowId;
		if ((lu.getId() > 0) && (isExists(lu.getId()))) {
			this.update(lu);
			rowId = lu.getId();
		} else {
			rowId = insert(lu);
		}
		return rowId;
	}
	
	/**
	 * lu_id is not supplied, so the stored row gets whatever id the table assigns, and that row id
	 * is returned.
	 */
	public long insert(LastUpdated lu) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("lu_key", lu.getKey());
		contentValues.put("lu_time_in_ms", lu.getTimeInMs());

		long rowId = db.insert("last_updated ", null, contentValues);
		
		return rowId;
	}

	public LastUpdated[] getAll() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT * FROM " + "last_updated";
		Cursor cursor = db.rawQuery(query, null);

		// The array is sized from the cursor's row count, so each row fills exactly one slot and
		// an empty table gives an empty array.
		LastUpdated[] allLastUpdated = new LastUpdated[cursor.getCount()];

		cursor.moveToFirst();
		int count = 0;
		while (!cursor.isAfterLast()) {
			LastUpdated lastUp = this.convertToObj(cursor);
			allLastUpdated[count++] = lastUp;
			cursor.moveToNext();
		}
		cursor.close();
		return allLastUpdated;
	}

	public LastUpdated get(long id) {
		LastUpdated lastUp = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT * FROM " + "last_updated" + " WHERE "
				+ "lu_id" + "=" + id;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			lastUp = convertToObj(cursor);
		}
		cursor.close();
		return lastUp;
	}
	
	/**
	 * The key is bound as an argument. When several rows share a key, the first row returned is
	 * used, and null means the key has no row.
	 */
	public Long getId(String key) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT " + "lu_id" 
				+ " FROM " + "last_updated" + " WHERE "
				+ "lu_key" + "=?";
		Cursor cursor = db.rawQuery(query, new String[] { key });
		Long lastUpdatedId = null;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			lastUpdatedId = cursor.getLong(0);
		}
		cursor.close();
		return lastUpdatedId;
	}

	public long numberOfRows() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		long rowCount = DatabaseUtils.queryNumEntries(db, "last_updated");
		return rowCount;
	}

	/**
	 * Takes a boxed Long, so a null id fails at toString before any query runs.
	 */
	public boolean isExists(Long id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		long rowCount = DatabaseUtils.queryNumEntries(db, "last_updated",
				"lu_id" + "=?", new String[] { id.toString() });
		return rowCount > 0;
	}

	/**
	 * Rewrites key and time on the row with this lu_id. Returns true even when no row matched.
	 */
	public boolean update(LastUpdated lastUpdated) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("lu_key", lastUpdated.getKey());
		values.put("lu_time_in_ms", lastUpdated.getTimeInMs());

		db.update("last_updated", values, "lu_id" + "=?",
				new String[] { Long.toString(lastUpdated.getId()) });
		return true;
	}

	public Integer delete(long id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete("last_updated", "lu_id" + "=?",
				new String[] { Long.toString(id) });
	}

	/**
	 * Column 0 is read as lu_id, column 1 as the key and column 2 as the time in milliseconds.
	 */
	private LastUpdated convertToObj(Cursor cursor) {
		LastUpdated lastUp = new LastUpdated();
		lastUp.setId(cursor.getLong(0));
		lastUp.setKey(cursor.getString(1));
		lastUp.setTimeInMs(cursor.getLong(2));
		return lastUp;
	}

}
