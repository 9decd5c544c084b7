/*
 * Stores auction reports in the local "AuctionReport" SQLite table through the shared
 * DataBaseHelper, converting between AuctionReport objects and rows. The id is written as an
 * ordinary column, so add can upsert by the caller's id: it updates when a row with that id exists
 * and inserts otherwise. getAll joins UserAuctionReportMapping to return only reports mapped to
 * one mobile number. convertToObj reads columns by position, so it needs SELECT * to return id
 * first, then the other fields in the order convertToContentValues writes them.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.AuctionReport;
import lorvotro.db.DataBaseHelper;

public class AuctionReportDao {
	private DataBaseHelper dbHelper;
	
	public AuctionReportDao(Context context){
		dbHelper = DataBaseHelper.getHelper(context);
	}
	
	/**
	 * Returns the caller's id after an update; otherwise it returns what insert returns, which
	 * SQLiteDatabase.insert makes -1 on failure.
	 */
	public long add(AuctionReport ar) {
		long id;
		if (isExists(ar.getId())) {
			update(ar);
			id = ar.getId();
		}
		else {
			id = insert(ar);
		}
		return id;
	}
	
	public long insert(AuctionReport auctionReport) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = convertToContentValues(auctionReport);
		long id = db.insert("AuctionReport", null, contentValues);
		return id;
	}

	/**
	 * The number is spliced into the SQL as plain decimal text. This is an inner join, so a report
	 * with no mapping row is never returned, and no matches gives an empty array.
	 */
	public AuctionReport[] getAll(long userMobileNum) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// To get all the auction reports for the given user, we refer to UserAuctionReportMapping
		// table to select auctionReport ids related to given userMobileNum. We select all auction
		// reports from AuctionReport table which have auctionReportId in this list.
		String queryTmpl = "SELECT AR.* FROM AuctionReport AS AR, UserAuctionReportMapping AS UAM"
				+ " WHERE UAM.mobileNumber=#mobileNum# AND UAM.auctionReportId=AR.id";

		String query = queryTmpl.replaceAll("#mobileNum#", userMobileNum + "");
		Cursor cursor = db.rawQuery(query, null);
		
		// The array is sized from the row count before iterating, so each loop step fills exactly
		// one slot.
		AuctionReport[] auctionReportArray = new AuctionReport[cursor.getCount()];
		cursor.moveToFirst();
		int i = 0;
		while (!cursor.isAfterLast()) {
			auctionReportArray[i] = convertToObj(cursor);
			i++;
			cursor.moveToNext();
		}

		cursor.close();
		return auctionReportArray;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public AuctionReport get(long id) {
		AuctionReport auctionReport = null;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query = "SELECT * FROM AuctionReport" +
				" WHERE id=" + id;
		
		Cursor cursor = db.rawQuery(query, null);
		if (!(cursor == null || cursor.getCount() <= 0)) {
			cursor.moveToFirst();
		
			auctionReport = convertToObj(cursor);
		}
		
		cursor.close();
		return auctionReport;
	}

	
	public long numberOfRows() {
		long numRows = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "AuctionReport");
		return numRows;
	}

	public boolean isExists(Long id){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, "AuctionReport",
				"id=?", new String[]{id.toString()}) > 0;
	}

	/**
	 * Returns true even when no row has this id and nothing is changed.
	 */
	public boolean update(AuctionReport auctionReport) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = convertToContentValues(auctionReport);

		db.update("AuctionReport",
				contentValues,
				"id=?",
				new String[] { Long.toString(auctionReport.getId()) });

		return true;
	}
	
	/**
	 * A null where clause deletes every row; the return value is the number removed.
	 */
	public Integer deleteAll() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete("AuctionReport",
				null,
				null);
	}

	public Integer delete(long id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete("AuctionReport",
				"id=?",
				new String[]{Long.toString(id)});
	}



	/**
	 * Indices 0 to 10 must follow the table's column order; a column added or moved in the schema
	 * shifts every later field.
	 */
	private AuctionReport convertToObj(Cursor cursor) {
		AuctionReport auctionReport = new AuctionReport();

		auctionReport.setId(cursor.getLong(0));
		auctionReport.setSellerUserName(cursor.getString(1));
		auctionReport.setRegNum(cursor.getString(2));
		auctionReport.setEndTime(cursor.getLong(3));
		auctionReport.setAuctionStatus(cursor.getString(4));
		auctionReport.setBrandName(cursor.getString(5));
		auctionReport.setBikeName(cursor.getString(6));
		auctionReport.setYear(cursor.getInt(7));
		auctionReport.setBidJarrayStr(cursor.getString(8));
		auctionReport.setPhotoJarrayStr(cursor.getString(9));
		auctionReport.setNumBids(cursor.getInt(10));

		return auctionReport;
	}
	
	private ContentValues convertToContentValues(AuctionReport auctionReport) {
		ContentValues contentValues = new ContentValues();

		// The id is written explicitly, so an insert keeps the caller's id instead of having one
		// generated.
		contentValues.put("id", auctionReport.getId());
		contentValues.put("sellerUserName", auctionReport.getSellerUserName());
		contentValues.put("regNum", auctionReport.getRegNum());
		contentValues.put("endTime", auctionReport.getEndTime());
		contentValues.put("auctionStatus", auctionReport.getAuctionStatus());
		contentValues.put("brandName", auctionReport.getBrandName());
		contentValues.put("bikeName", auctionReport.getBikeName());
		contentValues.put("year", auctionReport.getYear());
		contentValues.put("bidJarrayStr", auctionReport.getBidJarrayStr());
		contentValues.put("photoJarrayStr", auctionReport.getPhotoJarrayStr());
		contentValues.put("numBids", auctionReport.getNumBids());

		return contentValues;
	}
}
