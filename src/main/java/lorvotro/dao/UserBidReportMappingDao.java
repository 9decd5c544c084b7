/*
 * Stores links between a mobile number and a bid report id in the UserBidReportMapping table
 * through the helper obtained from a Context. add is a get-or-insert keyed on that pair, using
 * getId before the private insert. The other methods read, count, update or delete rows by id.
 * Reads map columns by position in convertToObj, and writes map field names in
 * convertToContentValues.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.DataBaseHelper;
import lorvotro.db.UserBidReportMapping;

public class UserBidReportMappingDao {
	private DataBaseHelper dbHelper;

    public UserBidReportMappingDao(Context context){
        dbHelper = DataBaseHelper.getHelper(context);
    }

    /**
     * getId runs first and insert only runs when it returns null, so a pair already stored yields
     * its existing id instead of a second row.
     */
    public long add(UserBidReportMapping ubm){
        Long id = getId(ubm.getMobileNumber(), ubm.getBidReportId());
        if(id == null)
            id = insert(ubm);

        return id;
    }

    /**
     * Private, so callers reach it only through add. Returns the database-assigned id, or -1 on
     * failure.
     */
    private long insert(UserBidReportMapping userBidReportMapping){
        //get writable database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //create content values to insert
        ContentValues contentValues = convertToContentValues(userBidReportMapping);

        //result is ID of the record inserted
        long id = db.insert("UserBidReportMapping", null, contentValues);

        return id;
    }

    public UserBidReportMapping[] getAll(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM UserBidReportMapping";
        Cursor cursor = db.rawQuery(query, null);

        // The array is sized from the row count, so an empty table gives a zero-length array.
        UserBidReportMapping[] userBidReportMappingList = new UserBidReportMapping[cursor.getCount()];

        cursor.moveToFirst();

        int i = 0;
        while (!cursor.isAfterLast()) {
        	UserBidReportMapping row = convertToObj(cursor);

            userBidReportMappingList[i] = row;
            i++;
            cursor.moveToNext();
        }

        cursor.close();
        return userBidReportMappingList;
    }

    /**
     * Returns null when no row has this id.
     */
    public UserBidReportMapping get(long id){
    	UserBidReportMapping userBidReportMapping = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM UserBidReportMapping WHERE id="+id;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            userBidReportMapping = convertToObj(cursor);
        }

        cursor.close();
        return userBidReportMapping;
    }

    /**
     * Returns the id of the first row for this mobile number and bid report, or null when none
     * matches.
     */
    public Long getId(long mobileNumber, long bidReportId){
        Long id = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryTmpl = "SELECT id FROM UserBidReportMapping WHERE mobileNumber=#mobileNum# AND bidReportId=#brId#";
        // Placeholders become the decimal text of the longs; bidReportId 8 gives "bidReportId=8".
        String query = queryTmpl.replaceAll("#mobileNum#", ""+mobileNumber)
                .replaceAll("#brId#", ""+bidReportId);
        Cursor cursor = db.rawQuery(query, null);
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            id = cursor.getLong(0);
        }

        cursor.close();
        return id;
    }

    public long numberOfRows(){
        long numRows = 0;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Counts every row in the table without a filter.
        numRows = DatabaseUtils.queryNumEntries(db, "UserBidReportMapping");

        return numRows;
    }

    /**
     * True when at least one row has this id.
     */
    public boolean isExists(Long id){
        boolean isExists = false;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "UserBidReportMapping", "id=?", new String[]{id.toString()} );
        if(count > 0){
            isExists = true;
        }

        return isExists;
    }

    /**
     * Rewrites mobileNumber and bidReportId on the row with the object's id. Unlike add, it does
     * not check whether another row already holds the new pair. Returns true whether or not a row
     * matched.
     */
    public boolean update(UserBidReportMapping userBidReportMapping){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = convertToContentValues(userBidReportMapping);
        db.update("UserBidReportMapping", contentValues, "id=?", new String[]{Long.toString(userBidReportMapping.getId())});

        return true;
    }

    /**
     * Returns the number of rows removed for the id.
     */
    public Integer delete(long id){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("UserBidReportMapping",
                "id=?",
                new String[]{Long.toString(id)});
    }

    /**
     * Reads columns by position in SELECT * order: id, mobileNumber, bidReportId.
     */
    private UserBidReportMapping convertToObj(Cursor cursor){
    	UserBidReportMapping newObj = new UserBidReportMapping();

        newObj.setId(cursor.getLong(0));
        newObj.setMobileNumber(cursor.getLong(1));
        newObj.setBidReportId(cursor.getLong(2));

        return newObj;
    }

    /**
     * id is omitted so that insert lets the database assign it and update leaves it unchanged.
     */
    private ContentValues convertToContentValues(UserBidReportMapping userBidReportMapping){
        ContentValues contentValues = new ContentValues();
        contentValues.put("mobileNumber", userBidReportMapping.getMobileNumber());
        contentValues.put("bidReportId", userBidReportMapping.getBidReportId());

        return contentValues;
    }
}
