/*
 * Stores and queries certification parameters in the certification_params table, each linked to a
 * category by cp_category_id and flagged by cp_is_cert_param. add checks isExists on cp_id and
 * then routes to update or insert, so one call saves either a new or a known parameter. Three
 * getAll variants return all rows, the rows of one category, or the rows with a given flag, each
 * building objects from the same positional column reads. getCount counts a category's rows
 * without loading them.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.CertificationParam;
import lorvotro.db.DataBaseHelper;

public class CertificationParamDao {

	private DataBaseHelper dbHelper;

	public CertificationParamDao(Context context) {
		dbHelper = DataBaseHelper.getHelper(context);
	}

	/**
	 * For a parameter whose cp_id is already present, name, category and flag are overwritten;
	 * otherwise a new row carrying that cp_id is inserted.
	 */
	public boolean add(CertificationParam cp) {
		boolean result;
		if(isExists(cp.getId()))
			result = update(cp);
		else
			result = insert(cp);
		return result;
	}

	public boolean insert(CertificationParam cp) {
		//Gets the data repository in write mode
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Create a new map of values, where column names are the keys
		ContentValues contentValues = new ContentValues();
		contentValues.put("cp_id", cp.getId());
		contentValues.put("cp_name", cp.getName());
		contentValues.put("cp_category_id", cp.getCategoryId());
		contentValues.put("cp_is_cert_param", cp.isCertParam());
		// Insert the new row
		db.insert("certification_params", null, contentValues);
		return true;
	}

	public boolean update(CertificationParam cp) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// New values for the columns
		ContentValues contentValue = new ContentValues();
		// cp_id is not among the updated values; it only selects the row through the bound
		// argument below.
		contentValue.put("cp_name", cp.getName());
		contentValue.put("cp_category_id", cp.getCategoryId());
		contentValue.put("cp_is_cert_param", cp.isCertParam());
		
		// Which row to update, based on the ID
		String selection = "cp_id = ? ";
		String[] selectionArgs = { Long.toString(cp.getId()) };

		db.update("certification_params", contentValue, selection , selectionArgs);
		return true;
	}

	public boolean isExists(Long id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// A null id throws NullPointerException on toString before any query runs.
		long count = DatabaseUtils.queryNumEntries(db, "certification_params", 
				"cp_id=?", 
				new String[] { id.toString() });
		return count > 0;
	}

	public CertificationParam[] getAll(Long categoryId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String queryTmpl = "SELECT * FROM certification_params WHERE cp_category_id=#categoryId#";
		// Builds the filter by text substitution, e.g. categoryId 7 gives WHERE cp_category_id=7;
		// a null categoryId throws NullPointerException on toString.
		String query = queryTmpl.replaceAll("#categoryId#", categoryId.toString());
		Cursor cursor = db.rawQuery(query, null);

		CertificationParam[] params = new CertificationParam[cursor.getCount()];
		int i = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CertificationParam cp = new CertificationParam();
			// Only the first three columns are mapped, in the order id, name, category id; the
			// flag column is not read into the object.
			cp.setId(cursor.getLong(0));
			cp.setName(cursor.getString(1));
			cp.setCategoryId(cursor.getLong(2));
			params[i] = cp;
			i++;
			cursor.moveToNext();
		}
		cursor.close();
		return params;
	}

	public CertificationParam[] getAll() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT * FROM certification_params";
		Cursor cursor = db.rawQuery(query, null);

		CertificationParam[] params = new CertificationParam[cursor.getCount()];
		int i = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CertificationParam cp = new CertificationParam();
			cp.setId(cursor.getLong(0));
			cp.setName(cursor.getString(1));
			cp.setCategoryId(cursor.getLong(2));
			params[i] = cp;
			i++;
			cursor.moveToNext();
		}
		cursor.close();
		return params;
	}

	public CertificationParam[] getAll(boolean isCertParams) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String queryTmpl = "SELECT * FROM certification_params WHERE cp_is_cert_param=#isCertParams#";
		// true becomes 1 and false 0, matching how the boolean flag was stored on insert.
		String query = queryTmpl.replaceAll("#isCertParams#", (isCertParams ? "1" : "0"));
		Cursor cursor = db.rawQuery(query, null);
		
		// Sized from getCount, so an empty result gives an empty array and the loop body never
		// runs.
		CertificationParam[] params = new CertificationParam[cursor.getCount()];
		int i = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CertificationParam cp = new CertificationParam();
			cp.setId(cursor.getLong(0));
			cp.setName(cursor.getString(1));
			cp.setCategoryId(cursor.getLong(2));
			params[i] = cp;
			i++;
			cursor.moveToNext();
		}
		cursor.close();
		return params;
	}

	public long getCount(Long categoryId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Counts through a bound selection argument without building objects, e.g. for category 7
		// it returns how many rows have cp_category_id 7.
		long numRows = DatabaseUtils.queryNumEntries(db, "certification_params", 
				"cp_category_id=?", 
				new String[] { categoryId.toString() });
		return numRows;
	}

}
