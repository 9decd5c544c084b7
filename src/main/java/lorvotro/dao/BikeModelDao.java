/*
 * Stores bike models as an id and a name in the bike_model table and reads them back one at a time
 * or all together. add upserts by checking first whether the id is already present.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.BikeModel;
import lorvotro.db.DataBaseHelper;

public class BikeModelDao {
    private DataBaseHelper dbHelper;

    public BikeModelDao(Context context) {
        dbHelper = DataBaseHelper.getHelper(context);
    }

    /**
     * If the id exists, only the name is rewritten. Otherwise a row is inserted with the caller's
     * id. Both branches return true.
     */
    public boolean add(BikeModel bm) {
        boolean result;
        if (isExists(bm.getId())) {
            result = update(bm);
        } else {
            result = insert(bm);
        }
        return result;
    }

    public boolean insert(BikeModel bm) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("bm_id", bm.getId());
        contentValues.put("bm_name", bm.getName());
        // The row id returned by insert is not used, and the method returns true in every case.
        db.insert("bike_model", null, contentValues);
        return true;
    }

    /**
     * Only bm_name changes. The id is used solely to find the row.
     */
    public boolean update(BikeModel bm) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("bm_name", bm.getName());
        db.update("bike_model",
                contentValues,
                "bm_id = ? ",
                new String[] { Long.toString(bm.getId()) });
        return true;
    }

    /**
     * id.toString() is called on the argument, so a null id throws NullPointerException.
     */
    public boolean isExists(Long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "bike_model",
                "bm_id=?", new String[] {id.toString()}) > 0;
    }

    public BikeModel get(Long id) {
        BikeModel bm = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Returns null when no model has this id.
        String query = "SELECT * FROM bike_model WHERE bm_id=" + id;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor == null || cursor.getCount() <= 0) {

        } else {
            cursor.moveToFirst();
            bm = new BikeModel();
            // Reads by position: column 0 is the id and column 1 is the name.
            bm.setId(cursor.getInt(0));
            bm.setName(cursor.getString(1));
        }
        cursor.close();
        return bm;
    }

    /**
     * Returns every model in the order the query yields them, or a zero-length array for an empty
     * table.
     */
    public BikeModel[] getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM bike_model";
        Cursor cursor = db.rawQuery(query, null);
        BikeModel[] bikeModels = new BikeModel[cursor.getCount()];
        cursor.moveToFirst();
        int i=0;
        while (cursor.isAfterLast() == false) {
            BikeModel bm = new BikeModel();
            bm.setId(cursor.getInt(0));
            bm.setName(cursor.getString(1));
            bikeModels[i] = bm;
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        return bikeModels;
    }
}
