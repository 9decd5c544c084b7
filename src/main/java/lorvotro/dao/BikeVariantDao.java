/*
 * Stores bike variants in the bike_variant table, each with an id, a name and the id of the model
 * it belongs to. add upserts by id, and the reads return one variant or every variant of a model.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.BikeVariant;
import lorvotro.db.DataBaseHelper;

public class BikeVariantDao {
    private DataBaseHelper dbHelper;

    public BikeVariantDao(Context context) {
        dbHelper = DataBaseHelper.getHelper(context);
    }

    /**
     * Chooses update when the id exists, else insert. Because update writes only the name, a
     * variant's model id stays as it was first inserted.
     */
    public boolean add(BikeVariant bv) {
        boolean result;
        if (isExists(bv.getId())) {
            result = update(bv);
        } else {
            result = insert(bv);
        }
        return result;
    }

    /**
     * The caller's id and model id are written. Returns true whatever insert reports.
     */
    public boolean insert(BikeVariant bv) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("bv_id", bv.getId());
        contentValues.put("bv_name", bv.getName());
        contentValues.put("bv_model_id", bv.getModelId());
        db.insert("bike_variant", null, contentValues);
        return true;
    }

    /**
     * Only bv_name changes, and true is returned even if no row matched.
     */
    public boolean update(BikeVariant bv) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("bv_name", bv.getName());
        db.update("bike_variant",
                contentValues,
                "bv_id = ? ",
                new String[] { Long.toString(bv.getId()) });
        return true;
    }

    /**
     * id.toString() is called on the argument, so a null id throws NullPointerException.
     */
    public boolean isExists(Long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "bike_variant",
                "bv_id=?", new String[] {id.toString()}) > 0;
    }

    /**
     * Returns every variant whose bv_model_id equals modelId, or a zero-length array when the
     * model has none. Columns are read by position: id, name, model id.
     */
    public BikeVariant[] getAll(Long modelId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryTmpl = "SELECT * FROM bike_variant "
                + "WHERE bv_model_id=#modelId#";
        String query = queryTmpl.replaceAll("#modelId#", modelId.toString());
        Cursor cursor = db.rawQuery(query, null);
        BikeVariant[] variants = new BikeVariant[cursor.getCount()];
        cursor.moveToFirst();
        int i=0;
        while (cursor.isAfterLast() == false) {
            BikeVariant bv = new BikeVariant();
            bv.setId(cursor.getLong(0));
            bv.setName(cursor.getString(1));
            bv.setModelId(cursor.getLong(2));
            variants[i] = bv;
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        return variants;
    }

    /**
     * Returns the variant with this id, or null when there is none.
     */
    public BikeVariant get(Long variantId) {
        BikeVariant bv = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryTmpl = "SELECT * FROM bike_variant "
                + "WHERE bv_id=#variantId#";
        String query = queryTmpl.replaceAll("#variantId#", variantId.toString());
        Cursor cursor = db.rawQuery(query, null);
        if (cursor == null || cursor.getCount() <= 0) {

        } else {
            cursor.moveToFirst();
            bv = new BikeVariant();
            bv.setId(cursor.getLong(0));
            bv.setName(cursor.getString(1));
            bv.setModelId(cursor.getLong(2));
        }
        cursor.close();
        return bv;
    }
}
