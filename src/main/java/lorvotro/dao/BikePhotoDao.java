/*
 * Tracks a bike's photos in the bike_photos table, one row per bike and photo angle, with a file
 * path that stays empty or null until the photo is taken. Rows are inserted first, and their paths
 * are set later either by row id or by the bike and angle pair. The capture checks count rows
 * whose path is still missing, and one of them counts only angles that photo_angle marks as
 * mandatory.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import lorvotro.db.BikePhoto;
import lorvotro.db.DataBaseHelper;

public class BikePhotoDao {
    private DataBaseHelper dbHelper;

    public BikePhotoDao(Context context) {
        dbHelper = DataBaseHelper.getHelper(context);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 on failure.
     */
    public long insert(BikePhoto bp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("bp_bike_id", bp.getBikeId());
        contentValues.put("bp_photo_angle_id", bp.getPhotoAngleId());
        contentValues.put("bp_photo_path", bp.getPhotoFilePath());
        long id = db.insert("bike_photos", null, contentValues);
        return id;
    }

    /**
     * Finds the row by bp_id and changes only its path.
     */
    public boolean update(BikePhoto bp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("bp_photo_path", bp.getPhotoFilePath());
        db.update("bike_photos", contentValues,
                "bp_id = ? ", new String[]{Long.toString(bp.getId())});
        return true;
    }

    /**
     * Finds rows by bike and angle instead of row id. Returns true whether or not any row matched.
     */
    public boolean update(Long bikeId, Long photoAngleId, String photoFilePath) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("bp_photo_path", photoFilePath);
        db.update("bike_photos", contentValues,
                "bp_bike_id = ? AND bp_photo_angle_id = ?",
                new String[]{bikeId.toString(), photoAngleId.toString()});
        return true;
    }

    /**
     * All photo rows of the bike, or a zero-length array when there are none.
     */
    public BikePhoto[] getAll(Long bikeId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryTmpl = "SELECT * FROM bike_photos " +
                "WHERE bp_bike_id=#bikeId#";
        String query = queryTmpl.replaceAll("#bikeId#", bikeId.toString());
        Cursor cursor = db.rawQuery(query, null);

        BikePhoto[] bikePhotos = new BikePhoto[cursor.getCount()];
        cursor.moveToFirst();
        int i=0;
        while (cursor.isAfterLast() == false) {
            bikePhotos[i] = toObect(cursor);
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        return bikePhotos;
    }

    /**
     * Paths come back in cursor order and may include null or empty entries for angles not yet
     * captured.
     */
    public String[] getPhotoPaths(Long bikeId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryTmpl = "SELECT bp_photo_path FROM bike_photos " +
                "WHERE bp_bike_id=#bikeId#";
        String query = queryTmpl.replaceAll("#bikeId#", bikeId.toString());
        Cursor cursor = db.rawQuery(query, null);

        String[] photoPaths = new String[cursor.getCount()];
        cursor.moveToFirst();
        int i=0;
        while (cursor.isAfterLast() == false) {
            photoPaths[i] = cursor.getString(0);
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        return photoPaths;
    }

    /**
     * True when the bike has at least one photo row, captured or not.
     */
    public boolean isExists(Long bikeId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "bike_photos",
                "bp_bike_id=?", new String[] {bikeId.toString()}) > 0;
    }

    /**
     * Counts rows with an empty or null path and returns true only when that count is 0. Example:
     * three rows with one path '' gives a count of 1, so false. A bike with no rows at all also
     * yields true.
     */
    public boolean isAllPhotosCaptured(Long bikeId) {
        SQLiteStatement stmt = dbHelper.getReadableDatabase()
                .compileStatement("SELECT count(*) FROM bike_photos " +
                        "WHERE bp_bike_id=? " +
                        "AND (bp_photo_path='' OR bp_photo_path IS NULL)");
        stmt.bindString(1, bikeId.toString());
        return (stmt.simpleQueryForLong() == 0l);
    }

    /**
     * The join limits the count to angles with pa_is_mandatory=1, so missing optional photos still
     * allow a true result.
     */
    public boolean isMandatoryPhotosCaptured(Long bikeId) {
        SQLiteStatement stmt = dbHelper.getReadableDatabase()
                .compileStatement("SELECT count(*) FROM bike_photos AS BP, photo_angle AS PA " +
                        "WHERE BP.bp_bike_id=? " +
                        "AND (BP.bp_photo_path='' OR BP.bp_photo_path IS NULL) " +
                        "AND BP.bp_photo_angle_id=PA.pa_id " +
                        "AND PA.pa_is_mandatory=1");
        stmt.bindString(1, bikeId.toString());
        return (stmt.simpleQueryForLong() == 0l);
    }

    /**
     * Returns null when there is no row for the pair. For an angle not yet captured, the stored
     * empty or null path comes back as is.
     */
    public String getPhoto(Long bikeId, Long photoAngleId) {
        String photoPath = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryTmpl = "SELECT bp_photo_path FROM bike_photos " +
                "WHERE bp_bike_id=#bikeId#" +
                " AND bp_photo_angle_id=#photoAngleId#";
        String query = queryTmpl.replaceAll("#bikeId#", bikeId.toString()).
                replaceAll("#photoAngleId#", photoAngleId.toString());
        Cursor cursor = db.rawQuery(query, null);
        if (cursor == null || cursor.getCount() <= 0) {

        } else {
            cursor.moveToFirst();
            photoPath = cursor.getString(0);
        }
        cursor.close();
        return photoPath;
    }

    /**
     * Reads by position: row id, bike id, angle id, file path.
     */
    private BikePhoto toObect(Cursor cursor) {
        BikePhoto bp = new BikePhoto();
        bp.setId(cursor.getLong(0));
        bp.setBikeId(cursor.getLong(1));
        bp.setPhotoAngleId(cursor.getLong(2));
        bp.setPhotoFilePath(cursor.getString(3));
        return bp;
    }
}
