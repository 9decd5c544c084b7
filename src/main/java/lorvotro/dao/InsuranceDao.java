/*
 * Keeps one SyncInsurance row per record: a registration number, the paths of three photos with
 * their status strings, and a last-updated timestamp. insert and update go through
 * convertToContentValues, which includes the id so that inserted rows keep the caller's key, and
 * reads go through convertToObject by column position. add picks update or insert via isExists.
 * setRCStatus, setID1Status and setID2Status each change a single status column, and filter purges
 * rows whose last_updated is older than a given number of days.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.DataBaseHelper;
import lorvotro.db.Insurance;
import lorvotro.enums.InsuranceStatusDb;

import java.util.ArrayList;

public class InsuranceDao {

	public static final String	TAG 		= "Insurance Dao";
	private DataBaseHelper		dbHelper;

	public InsuranceDao(Context context) {
		dbHelper = DataBaseHelper.getHelper(context);
	}


	public boolean insert(Insurance insurance) {
		/* Gets the data repository in write mode */
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Any exception raised while building values or inserting is printed and turned into a
		// false result.
		try {
			db.insert("SyncInsurance", null, convertToContentValues(insurance));

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	public boolean add(Insurance insurance) {
		return isExists(insurance.getId()) ? update(insurance) : insert(insurance);
	}


	public boolean update(Insurance insurance) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Reports true only if at least one row with this id was changed.
		int numOfRows = db.update("SyncInsurance", convertToContentValues(insurance), "id=?", new String[] { Long.toString(insurance.getId()) });
		return numOfRows > 0;
	}


	public boolean delete(long id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int numOfRows = db.delete("SyncInsurance", "id=?", new String[] { Long.toString(id) });
		return numOfRows > 0;
	}


	public boolean isExists(long id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, "SyncInsurance", "id=?", new String[] { Long.toString(id) }) > 0;

	}


	private ContentValues convertToContentValues(Insurance insurance) {
		ContentValues contentValues = new ContentValues();

		contentValues.put("id", insurance.getId());
		contentValues.put("reg_no", insurance.getRegNo());
		contentValues.put("rc_path", insurance.getPhotoRCPath());
		contentValues.put("rc_status", insurance.getRCUploadstatus());
		contentValues.put("id1_path", insurance.getId1Path());
		contentValues.put("id1_status", insurance.getId1Status());
		contentValues.put("id2_path", insurance.getId2Path());
		contentValues.put("id2_status", insurance.getId2Status());
		contentValues.put("last_updated", insurance.getLastUpdated());
		return contentValues;
	}


	private Insurance convertToObject(Cursor cursor) {
		Insurance insurance = new Insurance();

		insurance.setId(cursor.getLong(0));
		insurance.setRegNo(cursor.getString(1));
		insurance.setPhotoRCPath(cursor.getString(2));
		insurance.setRCUploadstatus(cursor.getString(3));
		insurance.setId1Path(cursor.getString(4));
		insurance.setId1Status(cursor.getString(5));
		insurance.setId2Path(cursor.getString(6));
		insurance.setId2Status(cursor.getString(7));
		// last_updated is read as text and parsed, so a null or non-numeric value throws
		// NumberFormatException.
		insurance.setLastUpdated(Long.parseLong(cursor.getString(8)));
		return insurance;
	}


	public ArrayList<Insurance> getAll() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Newest entries come first because of the descending last_updated order.
		String query = "SELECT * FROM SyncInsurance ORDER BY last_updated DESC";
		Cursor cursor = db.rawQuery(query, null);

		ArrayList<Insurance> insurances = new ArrayList<Insurance>();
		// A fresh cursor sits before the first row, so this moveToNext lands on the first row, or
		// past the end for an empty result, in which case the loop is skipped and an empty list is
		// returned.
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			insurances.add(convertToObject(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		return insurances;
	}


	public Insurance get(long id) {
		Insurance insurance = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String query = "SELECT * FROM SyncInsurance WHERE id = " +id;
		Cursor cursor = db.rawQuery(query, null);
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			insurance = convertToObject(cursor);
		}
		
		cursor.close();
		return insurance;
	}
	
	
	// Deletes entries last updated more than the given number of days ago
	public void filter(int days) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long currentTime = System.currentTimeMillis();
		// Casting days to long before multiplying keeps the product from overflowing int: 30 days
		// is 2,592,000,000 ms, above the int maximum of 2,147,483,647.
		currentTime -= (long) days * 24 * 60 * 60 * 1000;
		// Rows whose last_updated is below the cut-off (now minus the given days in milliseconds)
		// are removed.
		db.delete("SyncInsurance", "last_updated < ?", new String[] {Long.toString(currentTime)});
	}
	
	
	public void setRCStatus(long id, InsuranceStatusDb state) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		// Only rc_status changes, to the text of state.toString(); an id with no row changes
		// nothing and nothing is reported.
		contentValues.put("rc_status", state.toString());
		db.update("SyncInsurance", contentValues, "id = ?", new String[] {Long.toString(id)});
	}
	
	
	public void setID1Status(long id, InsuranceStatusDb state) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		// Only id1_status is rewritten with state.toString(); the other columns of the row keep
		// their values.
		contentValues.put("id1_status", state.toString());
		db.update("SyncInsurance", contentValues, "id = ?", new String[] {Long.toString(id)});
	}
	
	
	public void setID2Status(long id, InsuranceStatusDb state) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("id2_status", state.toString());
		db.update("SyncInsurance", contentValues, "id = ?", new String[] {Long.toString(id)});
	}
	
}
