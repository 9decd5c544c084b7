/*
 * Persists the selectable options of a certification parameter in certification_param_option, each
 * tied to its parameter by cpo_param_id and optionally marked default. add tests isExists on
 * cpo_id and then updates or inserts, while getAll and getDefaultOption query by parameter id and
 * share convertToObj to turn a cursor row into an object.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.CertificationParamOption;
import lorvotro.db.DataBaseHelper;

public class CertificationParamOptionDao {

	private DataBaseHelper dbHelper;

	public CertificationParamOptionDao(Context context) {
		dbHelper = DataBaseHelper.getHelper(context);
	}

	/**
	 * Upsert on cpo_id: an existing option gets a new name, default flag and parameter link; a new
	 * one is inserted with the given id.
	 */
	public boolean add(CertificationParamOption cpo) {
		boolean result;
		if(isExists(cpo.getId()))
			result = update(cpo);
		else
			result = insert(cpo);
		return result;
	}

	public boolean insert(CertificationParamOption cpo) {
		//Gets the data repository in write mode
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Create a new map of values, where column names are the keys
		ContentValues contentValues = new ContentValues();
		contentValues.put("cpo_id", cpo.getId());
		contentValues.put("cpo_name", cpo.getName());
		contentValues.put("cpo_is_default", cpo.isDefault());
		contentValues.put("cpo_param_id", cpo.getParamId());

		// Insert the new row
		db.insert("certification_param_option", null, contentValues);
		return true;
	}

	public boolean update(CertificationParamOption cpo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// New values for the columns
		ContentValues contentValue = new ContentValues();
		contentValue.put("cpo_name", cpo.getName());
		contentValue.put("cpo_is_default", cpo.isDefault());
		contentValue.put("cpo_param_id", cpo.getParamId());

		// Which row to update, based on the ID
		String selection = "cpo_id = ? ";
		String[] selectionArgs = { Long.toString(cpo.getId()) };

		db.update("certification_param_option", contentValue, selection , selectionArgs);
		return true;
	}

	public boolean isExists(Long id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		long count = DatabaseUtils.queryNumEntries(db, "certification_param_option", 
				"cpo_id=?", 
				new String[] { id.toString() });
		return count > 0;
	}

	public CertificationParamOption[] getAll(Long paramId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String queryTmpl = "SELECT * FROM certification_param_option WHERE cpo_param_id=#paramId#";
		// Substitutes the id into the SQL text, e.g. paramId 12 yields WHERE cpo_param_id=12.
		String query = queryTmpl.replaceAll("#paramId#", paramId.toString());
		Cursor cursor = db.rawQuery(query, null);

		CertificationParamOption[] options = new CertificationParamOption[cursor.getCount()];
		int i = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			options[i] = convertToObj(cursor);
			i++;
			cursor.moveToNext();
		}
		cursor.close();
		return options;
	}

	public CertificationParamOption getDefaultOption(Long paramId) {
		CertificationParamOption result = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// If several options of one parameter are marked default, only the first row the cursor
		// returns is used; if none is, the method returns null.
		String queryTmpl = "SELECT * FROM certification_param_option WHERE cpo_param_id=#paramId# "
				+ "AND cpo_is_default=1";
		String query = queryTmpl.replaceAll("#paramId#", paramId.toString());
		Cursor cursor = db.rawQuery(query, null);
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = convertToObj(cursor);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Reads the current cursor row by position, so the cursor must already be on a row and the
	 * columns must be ordered id, name, default flag, parameter id.
	 */
	private CertificationParamOption convertToObj(Cursor cursor) {
		CertificationParamOption cpo = new CertificationParamOption();
		cpo.setId(cursor.getLong(0));
		cpo.setName(cursor.getString(1));
		// Any stored value other than 1 reads as false.
		cpo.setDefault(cursor.getInt(2) == 1);
		cpo.setParamId(cursor.getLong(3));
		return cpo;
	}
}
