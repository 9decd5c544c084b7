/*
 * Keeps the chosen option for each certification parameter of a bike in the
 * bike_certification_param table, one row per bike and parameter pair. Rows are first inserted
 * with bike, parameter and option ids. update then changes the option for that pair, and the reads
 * return a bike's rows whole or only those with an option chosen.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.BikeCertificationParam;
import lorvotro.db.DataBaseHelper;

public class BikeCertificationParamDao {
    private DataBaseHelper dbHelper;

    public BikeCertificationParamDao(Context context) {
        dbHelper = DataBaseHelper.getHelper(context);
    }

    /**
     * No row id is put in the values. Returns the id from SQLiteDatabase.insert, or -1 if the
     * insert fails.
     */
    public long insert(BikeCertificationParam bcp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("bcp_bike_id", bcp.getBikeId());
        contentValues.put("bcp_param_id", bcp.getParamId());
        contentValues.put("bcp_option_id", bcp.getOptionId());
        long id = db.insert("bike_certification_param", null, contentValues);
        return id;
    }

    /**
     * Changes only the option of rows matching both bike and parameter and returns true even if
     * none matched, so a row for the pair must already have been inserted for the change to stick.
     */
    public boolean update(Long bikeId, Long paramId, Long optionId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("bcp_option_id", optionId);
        db.update("bike_certification_param", contentValues,
                "bcp_bike_id = ? AND bcp_param_id = ?",
                new String[]{bikeId.toString(),paramId.toString()});
        return true;
    }

    /**
     * Returns all parameter rows of the bike, or a zero-length array when there are none.
     */
    public BikeCertificationParam[] getAll(Long bikeId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryTmpl = "SELECT * FROM bike_certification_param WHERE bcp_bike_id=#bikeId#";
        String query = queryTmpl.replaceAll("#bikeId#", bikeId.toString());
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        BikeCertificationParam[] bcpArray = new BikeCertificationParam[cursor.getCount()];
        int i=0;
        while (cursor.isAfterLast() == false) {
            BikeCertificationParam bcp = convertToObj(cursor);
            bcpArray[i] = bcp;
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        return bcpArray;
    }

    public BikeCertificationParam[] getSelected(Long bikeId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A parameter counts as selected only with a non-null option id other than 0, so a stored
        // 0 means no choice.
        String queryTmpl = "SELECT * FROM bike_certification_param WHERE bcp_bike_id=#bikeId#" +
                " AND bcp_option_id IS NOT NULL AND bcp_option_id<>0";
        String query = queryTmpl.replaceAll("#bikeId#", bikeId.toString());
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        BikeCertificationParam[] bcpArray = new BikeCertificationParam[cursor.getCount()];
        int i=0;
        while (cursor.isAfterLast() == false) {
            BikeCertificationParam bcp = convertToObj(cursor);
            bcpArray[i] = bcp;
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        return bcpArray;
    }

    /**
     * Both ids go into the SQL text. Returns the first matching row, or null when the pair has no
     * row.
     */
    public BikeCertificationParam get(Long bikeId, Long paramId) {
        BikeCertificationParam bcp = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryTmpl = "SELECT * FROM bike_certification_param WHERE bcp_bike_id=#bikeId# AND bcp_param_id=#paramId#";
        String query = queryTmpl.replaceAll("#bikeId#", bikeId.toString()).replaceAll("#paramId#", paramId.toString());;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            bcp = convertToObj(cursor);
        }
        cursor.close();
        return bcp;
    }

    /**
     * True when the bike has at least one parameter row, selected or not.
     */
    public boolean isExists(Long bikeId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db,
                "bike_certification_param",
                "bcp_bike_id=?",
                new String[] {bikeId.toString()}) > 0;
    }

    /**
     * Reads by column position: row id, bike id, parameter id, option id.
     */
    private BikeCertificationParam convertToObj(Cursor cursor) {
        BikeCertificationParam bcp = new BikeCertificationParam();
        bcp.setId(cursor.getLong(0));
        bcp.setBikeId(cursor.getLong(1));
        bcp.setParamId(cursor.getLong(2));
        bcp.setOptionId(cursor.getLong(3));
        return bcp;
    }
}
