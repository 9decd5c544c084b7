/*
 * Writes rows that pair a mobile number with an auction id in the UserAuctionMapping table. insert
 * and delete are the public operations; the two private converters map between the object and the
 * mobileNumber/auctionId columns.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.DataBaseHelper;
import lorvotro.db.UserAuctionMapping;

public class UserAuctionMappingDao {
	private DataBaseHelper dbHelper;

    public UserAuctionMappingDao(Context context){
        dbHelper = DataBaseHelper.getHelper(context);
    }

    /**
     * The returned value is the new row id assigned by the database, or -1 on failure.
     */
    public long insert(UserAuctionMapping uam){
        //get writable database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //create content values to insert
        ContentValues contentValues = convertToContentValues(uam);

        //result is ID of the record inserted
        long id = db.insert("UserAuctionMapping", null, contentValues);

        return id;
    }

    /**
     * Deletes by row id and returns the number of rows removed.
     */
    public Integer delete(long id){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("UserAuctionMapping",
                "id=?",
                new String[]{Long.toString(id)});
    }

    private UserAuctionMapping convertToObj(Cursor cursor){
    	UserAuctionMapping newObj = new UserAuctionMapping();

        newObj.setId(cursor.getLong(0));
        newObj.setMobileNumber(cursor.getLong(1));
        newObj.setAuctionId(cursor.getLong(2));

        return newObj;
    }

    /**
     * id is left out so the database assigns it on insert.
     */
    private ContentValues convertToContentValues(UserAuctionMapping userAuctionMapping){
        ContentValues contentValues = new ContentValues();
        contentValues.put("mobileNumber", userAuctionMapping.getMobileNumber());
        contentValues.put("auctionId", userAuctionMapping.getAuctionId());

        return contentValues;
    }
}
