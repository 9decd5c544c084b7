/*
 * Caches bid reports in the BidReport table and reads them per user through the
 * UserBidReportMapping join table. add writes a RepoBidReport as an upsert by id, while the read
 * methods return BidReport objects that convertToObj builds from five columns. getAll and
 * getByCategory filter on a mobile number placed directly into the query text. getByCategory also
 * binds the category as an argument. removeObseleteLiveAuctions parses each LIVE_AUCTION row's
 * basicDetails JSON and deletes rows whose onlineEndTime has passed.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.BidReport;
import lorvotro.db.DataBaseHelper;
import lorvotro.db.RepoBidReport;
import lorvotro.enums.BidReportCategoryDb;
import lorvotro.util.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RepoBidReportDao {

	private DataBaseHelper dbHelper;

	public RepoBidReportDao(Context context) {
		// <b> Total columns : 5 (including id) </b>
		dbHelper = DataBaseHelper.getHelper(context);
	}

	/**
	 * This method will add the bid report if it's new
	 * else it will update this
	 */
	public long add(RepoBidReport br) {
		// After an update it returns the caller's id; after an insert it returns db.insert's row
		// id, which is -1 on failure.
		long rowId;
		if (isExists(br.getId())) {
			this.update(br);
			rowId = br.getId();
		} else {
			rowId = this.insert(br);
		}
		return rowId;
	}

	/**
	 * Includes the id column, so the stored row keeps the object's own id.
	 */
	private long insert(RepoBidReport br) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = convertToContentValues(br);

		long rowId = db.insert("BidReport", null, contentValues);

		return rowId;
	}

	/**
	 * Joins each mapping row for this number to its report through bidReportId. Reports not mapped
	 * to the number are left out, and a report mapped twice to the same number appears twice.
	 */
	public BidReport[] getAll(long userMobNum) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String qTmpl = "SELECT BR.* FROM " + "BidReport" + " AS BR, "
				+ "UserBidReportMapping" + " AS UBM WHERE "
				+ "UBM." + "mobileNumber" + "=#mobileNum# AND "
				+ "UBM." + "bidReportId" + "=BR." + "id";
		// The #mobileNum# placeholder becomes the number's decimal text; for example, 9876543210
		// gives UBM.mobileNumber=9876543210.
		String query = qTmpl.replaceAll("#mobileNum#", userMobNum+"");
		Cursor cursor = db.rawQuery(query, null);
		BidReport[] allBR = new BidReport[cursor.getCount()];

		cursor.moveToFirst();
		int count = 0;
		while (!cursor.isAfterLast()) {
			BidReport br = this.convertToObj(cursor);
			allBR[count++] = br;
			cursor.moveToNext();
		}
		cursor.close();
		return allBR;
	}
	
	/**
	 * This method will check the entries in the table where
	 * category is BidReportCategoryDb.LIVE_AUCTION
	 * For them is will check their end time and if the end time
	 * has already passed then it will delete those entries.
	 */
	public void removeObseleteLiveAuctions(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String query = "SELECT * FROM " + "BidReport"
				+ " WHERE " + "category" + " = '"
				+ BidReportCategoryDb.LIVE_AUCTION + "'";
		// The category test uses the enum's string form, wrapped in single quotes.
		Cursor cursor = db.rawQuery(query, null);
		List<BidReport> bidReports = new ArrayList<BidReport>();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				BidReport br = this.convertToObj(cursor);
				try {
					String basicDetails = br.getBasicDetails();
					JSONObject jBasicDetailsObject = new JSONObject(
							basicDetails);
					NotificationUtil.printConsoleLog(TAG,
							"Online End Time", jBasicDetailsObject.getString("onlineEndTime"));
					NotificationUtil.printConsoleLog(TAG,
							"Current Time", (System.currentTimeMillis()/1000)+"");
					// onlineEndTime is compared in seconds. For example, an end time of 1000
					// against a clock of 1,001,000 ms gives 1001, so the row is deleted; an equal
					// value keeps the row.
					if (Long.parseLong(jBasicDetailsObject
							.getString("onlineEndTime")) < (System.currentTimeMillis()/1000)) {
						NotificationUtil.printConsoleLog(TAG,
								"Deleting entry ID", Long.toString(br.getId()));
						this.delete(br.getId());
					}
				} catch (Exception e) {
					// A malformed JSON value, or a missing or non-numeric onlineEndTime, only
					// skips that row; the loop moves on to the next one.
					e.printStackTrace();
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	/**
	 * Same join as getAll, narrowed to one category bound as a query argument.
	 */
	public BidReport[] getByCategory(long userMobNum, String category) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String qTmpl = "SELECT BR.* FROM " + "BidReport" + " AS BR, "
				+ "UserBidReportMapping" + " AS UBM WHERE "
				+ "UBM." + "mobileNumber" + "=#mobileNum# AND "
				+ "UBM." + "bidReportId" + "=BR." + "id"
				+ " AND " + "BR." + "category" + "=?";
		String query = qTmpl.replaceAll("#mobileNum#", userMobNum+"");
		Cursor cursor = db.rawQuery(query, new String[] { category });
		BidReport[] allBR = new BidReport[cursor.getCount()];

		cursor.moveToFirst();
		int count = 0;
		while (!cursor.isAfterLast()) {
			BidReport br = this.convertToObj(cursor);
			allBR[count++] = br;
			cursor.moveToNext();
		}
		cursor.close();
		return allBR;
	}

	/**
	 * Returns null when no report has this id.
	 */
	public BidReport get(long id) {
		BidReport br = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT * FROM " + "BidReport" + " WHERE "
				+ "id" + "=" + id;
		Cursor cursor = db.rawQuery(query, null);
		if(cursor!=null && cursor.getCount()>0){
			cursor.moveToFirst();
			br = convertToObj(cursor);
		}
		cursor.close();
		return br;
	}

	public long numberOfRows() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		long rowCount = DatabaseUtils.queryNumEntries(db, "BidReport");
		return rowCount;
	}

	/**
	 * Takes a boxed Long, so a null id fails at toString.
	 */
	public boolean isExists(Long id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		long rowCount = DatabaseUtils.queryNumEntries(db, "BidReport",
				"id" + "=?", new String[] { id.toString() });
		return rowCount > 0;
	}

	/**
	 * Rewrites all five columns on the row with this id. Returns true even when nothing matched.
	 */
	public boolean update(RepoBidReport br) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = convertToContentValues(br);

		db.update("BidReport", values, "id" + "=?",
				new String[] { Long.toString(br.getId()) });
		return true;
	}

	/**
	 * Returns the number of rows deleted, which is 0 or 1 when id is unique.
	 */
	public Integer delete(long id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete("BidReport", "id" + "=?",
				new String[] { Long.toString(id) });
	}

	/**
	 * Removes every report in the category for all users; the mapping table is not touched.
	 */
	public Integer delete(String category) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete("BidReport", "category" + "=?",
				new String[] { category });
	}

	/**
	 * Columns 0 to 4 are read in this order: id, basicDetails, photos, certificationDetails,
	 * category.
	 */
	private BidReport convertToObj(Cursor cursor) {
		BidReport br = new BidReport();
		br.setId(cursor.getLong(0));
		br.setBasicDetails(cursor.getString(1));
		br.setPhotos(cursor.getString(2));
		br.setCertificationDetails(cursor.getString(3));
		br.setCategory(cursor.getString(4));
		return br;
	}

	private ContentValues convertToContentValues(RepoBidReport br) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", br.getId());
		contentValues.put("basicDetails", br.getBasicDetails());
		contentValues.put("photos", br.getPhotos());
		contentValues.put("certificationDetails", br.getCertificationDetails());
		contentValues.put("category", br.getCategory());
		return contentValues;
	}
	
	/**
	 * Log tag passed to NotificationUtil.printConsoleLog in removeObseleteLiveAuctions.
	 */
	final String TAG = "RepoBidReportDao";
}
