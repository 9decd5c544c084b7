/*
 * Maps UsedBike objects to rows of the UsedBike table and back, through the helper obtained from a
 * Context. Writes share convertToContentValues and reads share convertToObj, so the column names
 * in one and the column positions in the other must stay in step with the table. Lookups return
 * null when nothing matches, getAll returns an array sized to the row count, and update and delete
 * target a row by its id.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.DataBaseHelper;
import lorvotro.db.UsedBike;

import java.math.BigDecimal;

public class UsedBikeDao {
    private DataBaseHelper dbHelper;

    public UsedBikeDao(Context context){
        dbHelper = DataBaseHelper.getHelper(context);
    }

    /**
     * convertToContentValues leaves id out, so the database assigns it. The returned id is -1 if
     * the insert fails.
     */
    public long insert(UsedBike usedBike){
        //get writable database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //create content values to insert
        ContentValues contentValues = convertToContentValues(usedBike);

        //result is ID of the record inserted
        long id = db.insert("UsedBike", null, contentValues);

        return id;
    }

    public UsedBike[] getAll(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM UsedBike";
        Cursor cursor = db.rawQuery(query, null);

        // The array length equals the row count, so an empty table gives an empty array, not null.
        UsedBike[] usedBikeList = new UsedBike[cursor.getCount()];

        cursor.moveToFirst();

        int i = 0;
        while (!cursor.isAfterLast()) {
            UsedBike row = convertToObj(cursor);

            usedBikeList[i] = row;
            i++;
            cursor.moveToNext();
        }

        cursor.close();
        return usedBikeList;
    }

    /**
     * Returns null when no row has this id.
     */
    public UsedBike get(long id){
        UsedBike usedBike = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM UsedBike WHERE id="+id;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            usedBike = convertToObj(cursor);
        }

        cursor.close();
        return usedBike;
    }

    /**
     * Returns the first row for the auction in cursor order, or null if the auction has no bike.
     */
    public UsedBike getByAuctionId(long auctionId){
        UsedBike usedBike = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM UsedBike WHERE auctionId="+auctionId;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            usedBike = convertToObj(cursor);
        }

        cursor.close();
        return usedBike;
    }

    public long numberOfRows(){
        long numRows = 0;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        numRows = DatabaseUtils.queryNumEntries(db, "UsedBike");

        return numRows;
    }

    /**
     * Checks by primary id, not auctionId, counting matching rows and returning true for one or
     * more.
     */
    public boolean isExists(Long id){
        boolean isExists = false;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "UsedBike", "id=?", new String[]{id.toString()} );
        if(count > 0){
            isExists = true;
        }

        return isExists;
    }

    /**
     * Overwrites every mapped column of the row whose id equals usedBike.getId(). The id itself is
     * only used in the WHERE clause. Returns true even when no row matched.
     */
    public boolean update(UsedBike usedBike){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = convertToContentValues(usedBike);
        db.update("UsedBike", contentValues, "id=?", new String[]{Long.toString(usedBike.getId())});

        return true;
    }

    /**
     * Returns the number of rows removed, 0 or 1 for an id.
     */
    public Integer delete(long id){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("UsedBike",
                "id=?",
                new String[]{Long.toString(id)});
    }

    /**
     * Reads 14 columns by position, id at 0 through auctionId at 13, in the order SELECT * returns
     * them. The three status flags and isCompleted are true only when the stored integer is 1.
     */
    private UsedBike convertToObj(Cursor cursor){
        UsedBike newObj = new UsedBike();

        newObj.setId(cursor.getLong(0));
        newObj.setRegNum(cursor.getString(1));
        newObj.setYear(cursor.getInt(2));
        newObj.setModelId(cursor.getLong(3));
        newObj.setVariantId(cursor.getLong(4));
        newObj.setKmRun(cursor.getInt(5));
        newObj.setNumOfOwners(cursor.getInt(6));
        newObj.setRcStatus(cursor.getString(7));
        newObj.setInsuranceStatus(cursor.getInt(8)==1);
        newObj.setHypothecationStatus(cursor.getInt(9)==1);
        newObj.setBankNocStatus(cursor.getInt(10)==1);
        // new BigDecimal(double) keeps the exact binary value, so a stored 0.1 comes back as
        // 0.1000000000000000055511151231257827… rather than 0.1.
        newObj.setPrice(new BigDecimal(cursor.getDouble(11)));
        newObj.setCompleted(cursor.getInt(12)==1);
        newObj.setAuctionId(cursor.getLong(13));

        return newObj;
    }

    private ContentValues convertToContentValues(UsedBike usedBike){
        ContentValues contentValues = new ContentValues();
        contentValues.put("regNum", usedBike.getRegNum());
        contentValues.put("year", usedBike.getYear());
        contentValues.put("modelId", usedBike.getModelId());
        contentValues.put("variantId", usedBike.getVariantId());
        contentValues.put("kmRun", usedBike.getKmRun());
        contentValues.put("numOfOwners", usedBike.getNumOfOwners());
        contentValues.put("rcStatus", usedBike.getRcStatus());
        contentValues.put("insuranceStatus", usedBike.getInsuranceStatus());
        contentValues.put("hypothecationStatus", usedBike.getHypothecationStatus());
        contentValues.put("bankNocStatus", usedBike.getBankNocStatus());
        // Price is stored as its toString text, and getPrice() must not be null here or toString
        // throws NullPointerException.
        contentValues.put("price", usedBike.getPrice().toString());
        contentValues.put("isCompleted", usedBike.isCompleted());
        contentValues.put("auctionId", usedBike.getAuctionId());

        return contentValues;
    }
}
