/*
 * Reads and writes rows of the certification_categories table through SQLite databases obtained
 * from a DataBaseHelper. add asks isExists whether a row with the same cc_id is present and then
 * routes to update or insert, so callers can save a category without knowing whether it is already
 * stored. getAll maps each row to a CertificationCategory by column position, while getIdInfo
 * returns only an id-to-name map.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.CertificationCategory;
import lorvotro.db.DataBaseHelper;

import java.util.HashMap;
import java.util.Map;

public class CertificationCategoryDao {

	private DataBaseHelper dbHelper;

	public CertificationCategoryDao(Context context) {
		dbHelper = DataBaseHelper.getHelper(context);
	}

	/**
	 * Upsert keyed on cc_id: for id 5 with a stored row, only name and default flag are rewritten;
	 * otherwise a full row carrying cc_id 5 is inserted. The result is whatever the chosen method
	 * returns.
	 */
	public boolean add(CertificationCategory cc) {
		boolean result;
		if(isExists(cc.getId()))
			result = update(cc);
		else
			result = insert(cc);
		return result;
	}

	public boolean insert(CertificationCategory cc) {
		//Gets the data repository in write mode
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Create a new map of values, where column names are the keys
		ContentValues contentValues = new ContentValues();
		contentValues.put("cc_id", cc.getId());
		contentValues.put("cc_name", cc.getName());
		// SQLite stores the boolean as 1 or 0, which getAll reads back by comparing with 1.
		contentValues.put("cc_default_certification", cc.isDefaultCertification());

		// Insert the new row
		db.insert("certification_categories", null, contentValues);
		return true;
	}

	public boolean update(CertificationCategory cc) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// New values for the columns
		ContentValues contentValue = new ContentValues();
		// cc_id is left out of the values, so an update never changes a row's key; the id only
		// selects the row.
		contentValue.put("cc_name", cc.getName());
		contentValue.put("cc_default_certification", cc.isDefaultCertification());

		// Which row to update, based on the ID
		String selection = "cc_id = ?";
		String[] selectionArgs = { Long.toString(cc.getId()) };

		db.update("certification_categories", contentValue, selection, selectionArgs);
		return true;
	}

	public boolean isExists(Long id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		long count = DatabaseUtils.queryNumEntries(db, "certification_categories", 
				"cc_id=?", 
				new String[] { id.toString() });
		return count > 0;
	}

	public CertificationCategory[] getAll() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String query = "SELECT * FROM certification_categories";
		Cursor cursor = db.rawQuery(query, null);

		// The array is sized from the cursor's row count, so each row fills exactly one slot and
		// an empty table yields an empty array.
		CertificationCategory[] certificationCategories = new CertificationCategory[cursor.getCount()];
		int i = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CertificationCategory cc = new CertificationCategory();
			// Columns are read by position after SELECT *, so this mapping assumes the table's
			// column order is id, name, default flag.
			cc.setId(cursor.getInt(0));
			cc.setName(cursor.getString(1));
			cc.setDefaultCertification(cursor.getInt(2) == 1 ? true : false);
			certificationCategories[i] = cc;
			i++;
			cursor.moveToNext();
		}
		cursor.close();
		return certificationCategories;
	}

	public Map<Long, String> getIdInfo() {
		Map<Long, String> result = new HashMap<Long, String>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT cc_id, cc_name FROM certification_categories";

		Cursor cursor = db.rawQuery(query, null);

		int i = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Keys come from cc_id; if two rows shared an id, the name read last would be kept.
			result.put(cursor.getLong(0), cursor.getString(1));
			i++;
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

}
