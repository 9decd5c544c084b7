/*
 * Reads and writes rows of the SyncProgress table, which tracks per-auction components and file
 * paths together with a 0/1 isSynced flag. Every query opens a cursor, maps rows by column
 * position through convertToObj, closes the cursor, and returns an array, a single object or null.
 * Rows are created with isSynced from the object and later flipped by updateSyncStatus.
 * getUnfinishedAuctionIds reports the auctions that still have an unsynced row, and delete clears
 * all rows of one auction at once.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.DataBaseHelper;
import lorvotro.db.SyncProgress;

public class SyncProgressDao {
	private DataBaseHelper dbHelper;

    /**
     * The helper comes from DataBaseHelper.getHelper, so each method opens its database through
     * that object instead of managing a connection here.
     */
    public SyncProgressDao(Context context){
        dbHelper = DataBaseHelper.getHelper(context);
    }

    /**
     * The id column is not put, so the database assigns it. SQLiteDatabase.insert returns that new
     * row id, or -1 when the insert fails.
     */
    public long insert(SyncProgress syncProgress){
        //get writable database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("auctionId", syncProgress.getAuctionId());
        contentValues.put("component", syncProgress.getComponent());
        contentValues.put("filePath", syncProgress.getFilePath());
        // A Boolean put into ContentValues is bound as 1 or 0, which matches the getInt(4) == 1
        // test in convertToObj.
        contentValues.put("isSynced", syncProgress.isSynced());

        //result is ID of the record inserted
        long id = db.insert("SyncProgress", null, contentValues);

        return id;
    }

    public SyncProgress[] getAll(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM SyncProgress";
        Cursor cursor = db.rawQuery(query, null);

        // The array is sized from the row count before walking, so each row fills exactly one
        // slot. On an empty table the array has length zero and the loop body never runs, because
        // isAfterLast is already true.
        SyncProgress[] syncProgressList = new SyncProgress[cursor.getCount()];

        cursor.moveToFirst();

        int i = 0;
        while (!cursor.isAfterLast()) {
            SyncProgress row = convertToObj(cursor);

            syncProgressList[i] = row;
            i++;
            cursor.moveToNext();
        }

        cursor.close();
        return syncProgressList;
    }

    public long[] getUnfinishedAuctionIds(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // DISTINCT collapses several unsynced rows of one auction into one entry. For example,
        // auction 7 with two unsynced components and one synced component yields just [7].
        String query = "SELECT DISTINCT auctionId FROM SyncProgress WHERE isSynced=0";
        Cursor cursor = db.rawQuery(query, null);

        long[] syncProgressList = new long[cursor.getCount()];

        cursor.moveToFirst();

        int i = 0;
        while (!cursor.isAfterLast()) {
            // Column 0 is auctionId, since it is the only selected column.
            long auctionId = cursor.getLong(0);

            syncProgressList[i] = auctionId;
            i++;
            cursor.moveToNext();
        }

        cursor.close();
        return syncProgressList;
    }

    /**
     * Returns null when no row has this id.
     */
    public SyncProgress get(long id){
        SyncProgress syncProgress = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM SyncProgress WHERE id=" + id;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            syncProgress = convertToObj(cursor);
        }

        cursor.close();
        return syncProgress;
    }

    /**
     * The component is wrapped in % for LIKE, so this is a substring match: "photo" matches both
     * "photos" and "frontphoto". When several rows match, the first row of the cursor is returned;
     * when none match, null is returned.
     */
    public SyncProgress get(long auctionId, String component){
        SyncProgress syncProgress = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query =   "SELECT * FROM SyncProgress WHERE auctionId=" + auctionId +
                " AND component like ?";
        Cursor cursor = db.rawQuery(query, new String[]{"%"+component+"%"});
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            syncProgress = convertToObj(cursor);
        }

        cursor.close();
        return syncProgress;
    }

    /**
     * Unlike the LIKE overload, component and filePath must match exactly. String.valueOf turns a
     * null argument into the text "null", which then matches only a stored "null" string.
     */
    public SyncProgress get(long auctionId, String component, String filePath){
        SyncProgress syncProgress = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query =   "SELECT * FROM SyncProgress WHERE auctionId=" + auctionId +
                " AND component=?"+
                " AND filePath=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(component), String.valueOf(filePath)});
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            syncProgress = convertToObj(cursor);
        }

        cursor.close();
        return syncProgress;
    }

    public long numberOfRows(){
        long numRows = 0;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        numRows = DatabaseUtils.queryNumEntries(db, "SyncProgress");

        return numRows;
    }

    public boolean isExists(Long auctionId){
        boolean isExists = false;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // True when the auction has at least one row, synced or not.
        long count = DatabaseUtils.queryNumEntries(db, "SyncProgress", "auctionId=?", new String[]{auctionId.toString()} );
        if(count > 0){
            isExists = true;
        }

        return isExists;
    }

    public boolean updateSyncStatus(Long id, boolean isSynced){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Stored as 1/0 so that convertToObj's == 1 test reads it back correctly.
        contentValues.put("isSynced", isSynced ? 1 : 0);
        db.update("SyncProgress", contentValues, "id=?", new String[]{id.toString()});

        // Returns true whether or not a row with this id existed.
        return true;
    }

    public Integer delete(Long auctionId){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every row of the auction and returns how many were deleted.
        return db.delete("SyncProgress",
                "auctionId=?",
                new String[]{Long.toString(auctionId)});
    }

    /**
     * Maps columns by position in SELECT * order: id, auctionId, component, filePath, isSynced. A
     * change in table column order would shift these reads. Any isSynced value other than 1 reads
     * as false.
     */
    private SyncProgress convertToObj(Cursor cursor){
        SyncProgress newObj = new SyncProgress();

        newObj.setId(cursor.getLong(0));
        newObj.setAuctionId(cursor.getLong(1));
        newObj.setComponent(cursor.getString(2));
        newObj.setFilePath(cursor.getString(3));
        newObj.setSynced(cursor.getInt(4) == 1);

        return newObj;
    }
}
