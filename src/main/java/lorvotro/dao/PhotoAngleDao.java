/*
 * Persists photo angle definitions in the photo_angle table, keyed by pa_id. add picks update or
 * insert through an isExists count, and both write all seven columns through
 * convertToContentValues. Reads rebuild objects through convertToObj, which turns the four flag
 * columns back into booleans. getAll lists angles by ascending pa_priority.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.DataBaseHelper;
import lorvotro.db.PhotoAngle;

public class PhotoAngleDao {

	private DataBaseHelper dbHelper;

	public PhotoAngleDao(Context context) {
		// <b> Total columns : 7 (including id) </b>
		dbHelper = DataBaseHelper.getHelper(context);
	}

	public boolean add(PhotoAngle pa) {
		boolean res;
		if (isExists(pa.getId())) {
			res = this.update(pa);
		} else {
			res = this.insert(pa);
		}
		return res;
	}

	/**
	 * Returns true without looking at the row id that db.insert returns.
	 */
	public boolean insert(PhotoAngle pa) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues contentValues = convertToContentValues(pa);
		db.insert("photo_angle", null, contentValues);
		return true;
	}

	/**
	 * Matches on pa_id and rewrites every column, including pa_id itself with the same value.
	 */
	public boolean update(PhotoAngle pa) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = convertToContentValues(pa);
		db.update("photo_angle", contentValues, "pa_id"
				+ " = ? ", new String[] { Long.toString(pa.getId()) });
		return true;
	}

	/**
	 * Takes a boxed Long, so a null id fails at toString.
	 */
	public boolean isExists(Long id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		long rowCount = DatabaseUtils.queryNumEntries(db, "photo_angle",
				"pa_id" + "=?", new String[] { id.toString() });
		return rowCount > 0;
	}

	public PhotoAngle[] getAll() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT * FROM " + "photo_angle" + " ORDER BY "
				+ "pa_priority";
		Cursor cursor = db.rawQuery(query, null);

		// Sized from the row count, so every row ordered by pa_priority fills one slot; an empty
		// table gives an empty array.
		PhotoAngle[] photoAngles = new PhotoAngle[cursor.getCount()];

		cursor.moveToFirst();
		int count = 0;
		while (!cursor.isAfterLast()) {
			PhotoAngle pa = this.convertToObj(cursor);
			photoAngles[count++] = pa;
			cursor.moveToNext();
		}
		cursor.close();
		return photoAngles;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public PhotoAngle get(Long id) {
		PhotoAngle pa = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT * FROM " + "photo_angle" + " WHERE "
				+ "pa_id" + "=" + id;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			pa = convertToObj(cursor);
		}
		cursor.close();
		return pa;
	}

	/**
	 * A flag reads true only when the stored integer is exactly 1, so any other value reads as
	 * false. Columns 2 to 6 are expected in this order: mandatory, priority, active, active for
	 * repo, mandatory for repo.
	 */
	public PhotoAngle convertToObj(Cursor cursor) {
		PhotoAngle pa = new PhotoAngle();
		pa.setId(cursor.getLong(0));
		pa.setName(cursor.getString(1));
		pa.setMandatory(cursor.getInt(2) == 1);
		pa.setPriority(cursor.getInt(3));
		pa.setActive(cursor.getInt(4) == 1);
		pa.setActiveForRepo(cursor.getInt(5) == 1);
		pa.setMandatoryForRepo(cursor.getInt(6) == 1);
		return pa;
	}

	private ContentValues convertToContentValues(PhotoAngle pa) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("pa_id", pa.getId());
		contentValues.put("pa_name", pa.getName());
		contentValues.put("pa_is_mandatory", pa.isMandatory());
		contentValues.put("pa_priority", pa.getPriority());
		contentValues.put("pa_is_active", pa.isActive());
		contentValues.put("pa_is_active_for_repo", pa.isActiveForRepo());
		contentValues.put("pa_is_mandatory_for_repo", pa.isMandatoryForRepo());
		return contentValues;
	}
}
