/*
 * Stores and reads bid reports in the BidReport SQLite table through the shared DataBaseHelper,
 * turning rows into BidReport objects and back with the two private converters at the end of the
 * class. Per-user reads join BidReport to UserBidReportMapping on the report id, so a report is
 * returned only when a mapping row links it to that mobile number. add picks between update and
 * insert by first probing for the id. The cleanup methods parse each report's basicDetails JSON to
 * decide which rows to delete.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.BidReport;
import lorvotro.db.DataBaseHelper;
import lorvotro.enums.BidReportCategoryDb;
import lorvotro.util.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BidReportDao {
    /**
     * Log tag passed to NotificationUtil.printConsoleLog by the cleanup methods.
     */
    final String TAG = "BidReportDao";
    private DataBaseHelper dbHelper;

    /**
     * Each method opens its database from this helper on every call rather than holding a database
     * handle.
     */
    public BidReportDao(Context context) {
        dbHelper = DataBaseHelper.getHelper(context);
    }

    /**
     * Upsert keyed by the report's own id: when a row with that id exists it is overwritten and
     * the same id is returned; otherwise the value from SQLiteDatabase.insert is returned, which
     * is -1 when the insert fails.
     */
    public long add(BidReport br) {
        long id;
        if (isExists(br.getId())) {
            update(br);
            id = br.getId();
        } else {
            id = insert(br);
        }
        return id;
    }

    private long insert(BidReport bidReport) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The id column is among the values, so the stored id comes from the BidReport object.
        ContentValues contentValues = convertToContentValues(bidReport);
        long id = db.insert("BidReport", null, contentValues);
        return id;
    }

    /**
     * Returns every report linked to the mobile number. The array is sized from getCount() before
     * the loop, so it is filled exactly. With no rows, moveToFirst leaves isAfterLast true and a
     * zero-length array is returned.
     */
    public BidReport[] getAll(long userMobileNum) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryTmpl = "SELECT BR.* FROM BidReport AS BR, UserBidReportMapping AS UBM " +
                "WHERE UBM.mobileNumber=#mobileNum# " +
                "AND UBM.bidReportId=BR.id";
        // The number goes into the SQL text in decimal form, e.g. 12345 gives
        // UBM.mobileNumber=12345.
        String query = queryTmpl.replaceAll("#mobileNum#", userMobileNum + "");
        Cursor cursor = db.rawQuery(query, null);
        BidReport[] bidReportArray = new BidReport[cursor.getCount()];
        cursor.moveToFirst();
        int i = 0;
        while (cursor.isAfterLast() == false) {
            bidReportArray[i] = convertToObj(cursor);
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        return bidReportArray;
    }

    /*
    This method is used to cleanup live auction entries which are expired
     */
    public void removeObseleteLiveAuctions() {
        // Scans every LIVE_AUCTION row, whichever user it is mapped to, and deletes the ones whose
        // end time has passed.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The category literal is the enum constant's string form wrapped in single quotes.
        String query = "SELECT * FROM BidReport WHERE category = '" + BidReportCategoryDb.LIVE_AUCTION + "'";
        Cursor c = db.rawQuery(query, null);
        List<BidReport> entryToBeDeleted = new ArrayList<BidReport>();
        if (c == null || c.getCount() <= 0) {
        } else {
            c.moveToFirst();
            // 1. Remove rows which are expired
            while (c.isAfterLast() == false) {
                BidReport bidReport = convertToObj(c);
                try {
                    // onlineEndTime is read as a string, parsed as a long and compared with the
                    // current time in whole seconds. Example: end 1000 and now 1500 gives 1000 <
                    // 1500, so the row is deleted. An end time equal to now is kept because the
                    // test is strict.
                    JSONObject jsonObject = new JSONObject(bidReport.getBasicDetails());
                    NotificationUtil.printConsoleLog(TAG, "Online End Time", jsonObject.getString("onlineEndTime"));
                    NotificationUtil.printConsoleLog(TAG, "Current Time", "" + System.currentTimeMillis() / 1000);
                    if (Long.parseLong(jsonObject.getString("onlineEndTime")) < System.currentTimeMillis() / 1000) {
                        NotificationUtil.printConsoleLog(TAG, "Deleting entry ID", Long.toString(bidReport.getId()));
                        delete(bidReport.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                c.moveToNext();
            }
        }
        c.close();
    }

    /*
    This method is used to cleanup entries by category which are expired
     */
    public void removeObseleteLiveAuctions(BidReportCategoryDb category) {
        // Same expiry rule as the no-argument version, with the category taken from the argument.
        // Rows of that category without a numeric onlineEndTime in basicDetails are skipped with a
        // printed stack trace.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query = "SELECT * FROM BidReport WHERE category = '" + category + "'";
        Cursor c = db.rawQuery(query, null);
        List<BidReport> entryToBeDeleted = new ArrayList<BidReport>();
        if (c == null || c.getCount() <= 0) {
        } else {
            c.moveToFirst();
            // 1. Remove rows which are expired
            while (c.isAfterLast() == false) {
                BidReport bidReport = convertToObj(c);
                try {
                    JSONObject jsonObject = new JSONObject(bidReport.getBasicDetails());
                    NotificationUtil.printConsoleLog(TAG, "Online End Time", jsonObject.getString("onlineEndTime"));
                    NotificationUtil.printConsoleLog(TAG, "Current Time", "" + System.currentTimeMillis() / 1000);
                    if (Long.parseLong(jsonObject.getString("onlineEndTime")) < System.currentTimeMillis() / 1000) {
                        NotificationUtil.printConsoleLog(TAG, "Deleting entry ID", Long.toString(bidReport.getId()));
                        delete(bidReport.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                c.moveToNext();
            }
        }
        c.close();
    }

    /**
     * Unlike getAll, the category is bound as a ? parameter, while the mobile number is spliced
     * into the text before the query runs.
     */
    public BidReport[] getByCategory(long userMobileNum, String category) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryTmpl = "SELECT BR.* FROM BidReport AS BR, UserBidReportMapping AS UBM " +
                "WHERE UBM.mobileNumber=#mobileNum# " +
                "AND UBM.bidReportId=BR.id " +
                "AND BR.category=?";
        String query = queryTmpl.replaceAll("#mobileNum#", userMobileNum + "");
        Cursor cursor = db.rawQuery(query, new String[]{category});
        BidReport[] bidReportArray = new BidReport[cursor.getCount()];
        cursor.moveToFirst();
        int i = 0;
        while (cursor.isAfterLast() == false) {
            bidReportArray[i] = convertToObj(cursor);
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        return bidReportArray;
    }

    /**
     * Returns the row with this id, or null when there is none.
     */
    public BidReport get(long id) {
        BidReport bidReport = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM BidReport WHERE id=" + id;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor == null || cursor.getCount() <= 0) {
        } else {
            cursor.moveToFirst();
            bidReport = convertToObj(cursor);
        }
        cursor.close();
        return bidReport;
    }

    /**
     * Counts every BidReport row, whether or not any user mapping links to it.
     */
    public long numberOfRows() {
        long numRows = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "BidReport");
        return numRows;
    }

    /**
     * id.toString() is called on the argument, so a null id throws NullPointerException.
     */
    public boolean isExists(Long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "BidReport",
                "id=?", new String[]{id.toString()}) > 0;
    }

    /**
     * Rewrites every column, id included, from the object and returns true whatever number of rows
     * matched.
     */
    public boolean update(BidReport bidReport) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = convertToContentValues(bidReport);
        db.update("BidReport", contentValues, "id=?", new String[]{Long.toString(bidReport.getId())});
        return true;
    }

    /**
     * Returns the number of rows deleted, 0 when the id is absent.
     */
    public Integer delete(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("BidReport", "id=?", new String[]{Long.toString(id)});
    }

    /**
     * Removes every report of the category for all users. UserBidReportMapping rows are not
     * touched here.
     */
    public Integer delete(String category) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("BidReport", "category=?", new String[]{category});
    }

    /**
     * Reads by column position, so it depends on the table order id, basicDetails, photos,
     * certificationDetails, category. The join queries select BR.* so they keep that order.
     */
    private BidReport convertToObj(Cursor cursor) {
        BidReport bidReport = new BidReport();
        bidReport.setId(cursor.getLong(0));
        bidReport.setBasicDetails(cursor.getString(1));
        bidReport.setPhotos(cursor.getString(2));
        bidReport.setCertificationDetails(cursor.getString(3));
        bidReport.setCategory(cursor.getString(4));
        return bidReport;
    }

    /**
     * Shared by insert and update. Keys must match the BidReport column names.
     */
    private ContentValues convertToContentValues(BidReport bidReport) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", bidReport.getId());
        contentValues.put("basicDetails", bidReport.getBasicDetails());
        contentValues.put("photos", bidReport.getPhotos());
        contentValues.put("certificationDetails", bidReport.getCertificationDetails());
        contentValues.put("category", bidReport.getCategory());
        return contentValues;
    }
}
