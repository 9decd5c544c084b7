/*
 * Keeps one UserAuctionReportMapping row per pair of mobile number and auction report id. add
 * first asks getId for an existing row and inserts only when none is found, so repeated adds of
 * one pair reuse one id. delete removes a row by id.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.DataBaseHelper;
import lorvotro.db.UserAuctionReportMapping;

public class UserAuctionReportMappingDao {
	private DataBaseHelper dbHelper;

    public UserAuctionReportMappingDao(Context context){
        dbHelper = DataBaseHelper.getHelper(context);
    }

    /**
     * A get-or-insert on the pair: calling add(m, 5) twice returns the id created by the first
     * call. The insert result can be -1 if the write fails, and that value is returned as is.
     */
    public long add(UserAuctionReportMapping uam){
        Long id = getId(uam.getMobileNumber(), uam.getAuctionReportId());
        if(id == null)
            id = insert(uam);

        return id;
    }

    /**
     * Private, so new rows go through add and its duplicate check.
     */
    private long insert(UserAuctionReportMapping uam){
        //get writable database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //create content values to insert
        ContentValues contentValues = convertToContentValues(uam);

        //result is ID of the record inserted
        long id = db.insert("UserAuctionReportMapping", null, contentValues);

        return id;
    }

    public Integer delete(long id){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("UserAuctionReportMapping",
                "id=?",
                new String[]{Long.toString(id)});
    }

    /**
     * Returns the id of the first row matching both values, or null when none matches.
     */
    public Long getId(long mobileNumber, long auctionReportId){
        Long id = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryTmpl = "SELECT id FROM UserAuctionReportMapping WHERE mobileNumber=#mobileNum# AND auctionReportId=#arId#";
        // Placeholders are replaced by the decimal text of the longs: mobileNumber 42 and
        // auctionReportId 12 give "... WHERE mobileNumber=42 AND auctionReportId=12".
        String query = queryTmpl.replaceAll("#mobileNum#", ""+mobileNumber)
                .replaceAll("#arId#", ""+auctionReportId);
        Cursor cursor = db.rawQuery(query, null);
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            id = cursor.getLong(0);
        }

        cursor.close();
        return id;
    }

    /**
     * Positional mapping: column 0 is id, column 1 mobileNumber, column 2 auctionReportId.
     */
    private UserAuctionReportMapping convertToObj(Cursor cursor){
        UserAuctionReportMapping newObj = new UserAuctionReportMapping();

        newObj.setId(cursor.getLong(0));
        newObj.setMobileNumber(cursor.getLong(1));
        newObj.setAuctionReportId(cursor.getLong(2));

        return newObj;
    }

    private ContentValues convertToContentValues(UserAuctionReportMapping userAuctionReportMapping){
        ContentValues contentValues = new ContentValues();
        contentValues.put("mobileNumber", userAuctionReportMapping.getMobileNumber());
        contentValues.put("auctionReportId", userAuctionReportMapping.getAuctionReportId());

        return contentValues;
    }
}
