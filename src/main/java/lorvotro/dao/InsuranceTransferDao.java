/*
 * Stores per-vehicle insurance transfer records in the SyncInsuranceTransferProgress SQLite table,
 * keyed by id. add chooses between update and insert through an isExists row count, and both build
 * their column values through convertToContentValues. Reads turn rows back into Insurance objects
 * through convertToObject, which reads by column position. getAll returns the newest rows first by
 * last_updated, filter removes rows older than a given number of days, and the two status setters
 * change one upload-status column without touching the rest of the row.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import lorvotro.db.DataBaseHelper;
import lorvotro.db.Insurance;
import lorvotro.enums.InsuranceStatusDb;

import java.util.ArrayList;

public class InsuranceTransferDao {

	/**
	 * Source of the readable and writable database handles every method uses; set once in the
	 * constructor.
	 */
	private DataBaseHelper dbHelper;


	public InsuranceTransferDao(Context context) {
		// <b> Total columns : 7 </b>
		dbHelper = DataBaseHelper.getHelper(context);
	}

	/**
	 * Inserts a full row built from the object. Returns false only when an SQLiteException reaches
	 * the catch; otherwise it returns true without looking at the row id that db.insert returns.
	 */
	public boolean insert(Insurance insurance) {
		boolean isInsertedSuccess = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = this.convertToContentValues(insurance);
		try {
			db.insert("SyncInsuranceTransferProgress", null,
					contentValues);
		} catch (SQLiteException e) {
			e.printStackTrace();
			isInsertedSuccess = false;
		}
		return isInsertedSuccess;
	}

	/**
	 * Upsert by id: one count query picks the branch, and the result is whatever that branch
	 * reports, which is always true on the update path.
	 */
	public boolean add(Insurance insurance) {
		boolean res = true;
		if (isExists(insurance.getId())) {
			res = this.update(insurance);
		} else {
			res = this.insert(insurance);
		}
		return res;
	}

	/**
	 * Rewrites every mapped column, id included, on the row whose id matches. Returns true even
	 * when no row matched.
	 */
	public boolean update(Insurance insurance) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = convertToContentValues(insurance);

		db.update("SyncInsuranceTransferProgress", values,
				"id = ?",
				new String[] { Long.toString(insurance.getId()) });
		return true;
	}

	/**
	 * Returns the number of rows removed, which is 0 when the id is absent.
	 */
	public int delete(long id) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete("SyncInsuranceTransferProgress",
				"id = ?",
				new String[] { Long.toString(id) });
	}

	public boolean isExists(long id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		long rowCount = DatabaseUtils.queryNumEntries(db,
				"SyncInsuranceTransferProgress",
				"id = ?",
				new String[] { Long.toString(id) });
		return rowCount > 0;
	}

	/**
	 * Reads columns by index, so it relies on the table's column positions matching these indices.
	 * last_updated is read as text and parsed, so a null or non-numeric value makes Long.parseLong
	 * throw.
	 */
	public Insurance convertToObject(Cursor cursor) {
		Insurance insurance = new Insurance();
		insurance.setId(cursor.getLong(0));
		insurance.setRegNo(cursor.getString(1));
		insurance.setPhotoRCPath(cursor.getString(2));
		insurance.setPreviousInsurancePhotoPath(cursor.getString(3));
		insurance.setRCUploadstatus(cursor.getString(4));
		insurance.setPreviousInsuranceUploadStatus(cursor.getString(5));
		insurance.setLastUpdated(Long.parseLong(cursor.getString(6)));
		return insurance;
	}

	/**
	 * Keys are column names, so the order of these puts need not match the positions that
	 * convertToObject reads.
	 */
	private ContentValues convertToContentValues(Insurance insurance) {
		ContentValues contentValues;
		contentValues = new ContentValues();
		contentValues.put("id",
				insurance.getId());
		contentValues.put("reg_no",
				insurance.getRegNo());
		contentValues
				.put("previous_insurance_path",
						insurance.getPreviousInsurancePhotoPath());
		contentValues.put("rc_path",
				insurance.getPhotoRCPath());
		contentValues.put(
				"rc_upload_status",
				insurance.getRCUploadstatus());
		contentValues
				.put("previous_insurance_upload_status",
						insurance.getPreviousInsuranceUploadStatus());
		contentValues.put("last_updated",
				insurance.getLastUpdated());
		return contentValues;
	}

	public ArrayList<Insurance> getAll() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT * FROM " + "SyncInsuranceTransferProgress"
				+ " ORDER BY last_updated DESC";
		Cursor cursor = db.rawQuery(query, null);

		ArrayList<Insurance> covers = new ArrayList<Insurance>();

		// From the initial before-first position, moveToNext lands on the first row. On an empty
		// result it goes straight past the end, so the loop does not run and an empty list is
		// returned.
		cursor.moveToNext();

		while (!cursor.isAfterLast()) {
			Insurance cover = convertToObject(cursor);
			covers.add(cover);
			cursor.moveToNext();
		}
		cursor.close();
		return covers;
	}

	/**
	 * Returns null when no row has this id; otherwise it returns the first matching row.
	 */
	public Insurance get(long id) {
		Insurance insurance = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT * FROM "+"SyncInsuranceTransferProgress"+" WHERE "
				+"id"+"="+id;
		Cursor cursor = db.rawQuery(query, null);
		if(cursor!=null && cursor.getCount()>0){
			cursor.moveToFirst();
			insurance = convertToObject(cursor);
		}
		cursor.close();
		return insurance;
	}
	
	public void filter(int days) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long currentTime = System.currentTimeMillis();
		System.out.println("Insurance Dao----- Current time (int): "
				+ currentTime);
		// The cutoff is now minus days in milliseconds. For example, days = 7 subtracts 7 ×
		// 86,400,000 = 604,800,000 ms. The 24L literal makes the product a long, so large day
		// counts do not overflow int.
		currentTime = currentTime - (days * 24L * 60 * 60 * 1000);

		System.out.println("Insurance Dao----- Current time - 7 days (int): "
				+ currentTime);

		// Deletes every row whose last_updated is below the cutoff, whatever its upload statuses.
		db.delete("SyncInsuranceTransferProgress",
				"last_updated" + " < ?",
				new String[] { "" + currentTime });

	}

	/**
	 * Changes only rc_upload_status, storing the enum's toString text. If no row has this id,
	 * nothing is written.
	 */
	public void setRCStatus(long id, InsuranceStatusDb state) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put("rc_upload_status",
				state.toString());

		db.update("SyncInsuranceTransferProgress", args,
				"id = ?",
				new String[] { Long.toString(id) });

	}

	/**
	 * Same as setRCStatus, but for the previous_insurance_upload_status column.
	 */
	public void setPreviousInsuranceState(long id, InsuranceStatusDb state) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put(
				"previous_insurance_upload_status",
				state.toString());

		db.update("SyncInsuranceTransferProgress", args,
				"id = ?",
				new String[] { Long.toString(id) });

	}

	public static final String TAG = "Insurance Dao";
}
