package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import lorvotro.db.Auction;
import lorvotro.db.DataBaseHelper;
import lorvotro.enums.AuctionStatusDb;

import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes the Auction table through the shared DataBaseHelper.
 */
public class AuctionDao {
    private DataBaseHelper dbHelper;

    public AuctionDao(Context context) {
        dbHelper = DataBaseHelper.getHelper(context);
    }

    /**
     * Returns the new row id, or -1 if the insert fails. No id is put, so SQLite assigns it.
     */
    public long insert(Auction auction) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = convertToContentValues(auction);
        long id = db.insert("Auction", null, contentValues);
        return id;
    }

    // get auctions for the given userMobileNum
    public Auction[] getAll(long userMobileNum) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // To get all the auctions for the given user, we first need to refer to UserAuctionMapping
        // table to select auctionIds related to given userMobileNum. We select all auctions from
        // Auction table which have auctionId in this list.
        // Also, we then select all the auctions which are not in UserAuctionMapping table.
        String queryTmpl = "SELECT Auction.* FROM Auction, UserAuctionMapping AS UAM"
                + " WHERE UAM.auctionId=Auction.id AND UAM.mobileNumber=#mobileNum#"

                + " UNION SELECT * FROM Auction WHERE id NOT IN"
                + " (SELECT auctionId FROM UserAuctionMapping)";

        // userMobileNum is a long, so it is inserted as plain digits; for example 12345 gives
        // "UAM.mobileNumber=12345". UNION drops duplicate rows from the two branches.
        String query = queryTmpl.replaceAll("#mobileNum#", userMobileNum + "");

        Cursor cursor = db.rawQuery(query, null);
        // The array is sized from the cursor count. On an empty result isAfterLast is already
        // true, so a zero-length array comes back.
        Auction[] auctionArray = new Auction[cursor.getCount()];
        cursor.moveToFirst();
        int i = 0;
        while (!cursor.isAfterLast()) {
            auctionArray[i] = convertToObj(cursor);
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        return auctionArray;
    }

    // get auctions with a pending status for the given userMobileNum
    public Auction[] getPending(long userMobileNum) {
        // List to hold statuses considered as pending
        List<String> pendingStatusList = Arrays.asList(
                AuctionStatusDb.PENDING.toString(),
                AuctionStatusDb.COMPLETED.toString()
        );

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // To get all the auctions for the given user, we first need to refer to UserAuctionMapping
        // table to select auctionIds related to given userMobileNum. We select all auctions from
        // Auction table which have auctionId in this list.
        // Also, we then select all the auctions which are not in UserAuctionMapping table and have
        // these statuses.
        String queryTmpl = "SELECT Auction.* FROM Auction, UserAuctionMapping AS UAM"
                + " WHERE UAM.auctionId=Auction.id AND UAM.mobileNumber=#mobileNum#"
                + " AND (status IN ('#pendingStatus#') OR status LIKE '#error#%')"

                + " UNION SELECT * FROM Auction WHERE id NOT IN"
                + " (SELECT auctionId FROM UserAuctionMapping)"
                + " AND (status IN ('#pendingStatus#') OR status LIKE '#error#%')"
                + "ORDER BY lastUpdated DESC";

        // The join goes inside the quotes in the template. With values A and B the clause becomes
        // status IN ('A', 'B').
        String query = queryTmpl
                .replaceAll("#mobileNum#", userMobileNum + "")
                //join list items with comma separated
                .replaceAll("#pendingStatus#", TextUtils.join("', '", pendingStatusList))
                .replaceAll("#error#", AuctionStatusDb.ERROR.toString());

        Cursor cursor = db.rawQuery(query, null);
        Auction[] auctionArray = new Auction[cursor.getCount()];
        cursor.moveToFirst();
        int i = 0;
        while (!cursor.isAfterLast()) {
            auctionArray[i] = convertToObj(cursor);
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        return auctionArray;
    }

    // get auctions with a sync status for the given userMobileNum
    public Auction[] getSync(long userMobileNum) {
        // List to hold statuses considered as sync
        List<String> syncStatusList = Arrays.asList(
                AuctionStatusDb.SYNC.toString(),
                AuctionStatusDb.SYNC_WAITING.toString(),
                AuctionStatusDb.SYNCING.toString(),
                AuctionStatusDb.SYNCED.toString()
        );

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // To get all the auctions for the given user, we first need to refer to UserAuctionMapping
        // table to select auctionIds related to given userMobileNum. We select all auctions from
        // Auction table which have auctionId in this list.
        // Also, we then select all the auctions which are not in UserAuctionMapping table and have
        // these statuses.
        String queryTmpl = "SELECT Auction.* FROM Auction, UserAuctionMapping AS UAM"
                + " WHERE UAM.auctionId=Auction.id AND UAM.mobileNumber=#mobileNum#"
                + " AND (status IN ('#syncstatus#') OR status LIKE '#error#%')"

                + " UNION SELECT * FROM Auction WHERE id NOT IN"
                + " (SELECT auctionId FROM UserAuctionMapping)"
                + " AND (status IN ('#syncstatus#') OR status LIKE '#error#%')"
                + "ORDER BY lastUpdated DESC";

        String query = queryTmpl
                .replaceAll("#mobileNum#", userMobileNum + "")
                //join list items with comma separated
                .replaceAll("#syncstatus#", TextUtils.join("', '", syncStatusList))
                .replaceAll("#error#", AuctionStatusDb.ERROR.toString());

        Cursor cursor = db.rawQuery(query, null);
        Auction[] auctionArray = new Auction[cursor.getCount()];
        cursor.moveToFirst();
        int i = 0;
        while (!cursor.isAfterLast()) {
            auctionArray[i] = convertToObj(cursor);
            i++;
            cursor.moveToNext();
        }
        cursor.close();
        return auctionArray;
    }

    public Auction get(long id) {
        Auction auction = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // id is a long, so the query contains digits only. Returns null when no row has this id.
        String query = "SELECT * FROM Auction WHERE id=" + id;

        Cursor cursor = db.rawQuery(query, null);
        if (!(cursor == null || cursor.getCount() <= 0)) {
            cursor.moveToFirst();

            auction = convertToObj(cursor);
        }

        cursor.close();
        return auction;
    }


    public long numberOfRows() {
        long numRows = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(),
                "Auction");
        return numRows;
    }

    public boolean isExists(Long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // id must be non-null, because it is turned into the bound argument with toString.
        return DatabaseUtils.queryNumEntries(db, "Auction",
                "id=?", new String[]{id.toString()}) > 0;
    }

    /**
     * lastUpdated is always overwritten with the current time, whatever the auction holds. Returns
     * true even if no row matched.
     */
    public boolean update(Auction auction) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = convertToContentValues(auction);
        // update last updated column with current timestamp
        contentValues.put("lastUpdated", System.currentTimeMillis());

        db.update("Auction", contentValues, "id=?",
                new String[] { Long.toString(auction.getId()) });
        return true;
    }

    public boolean updateStatus(Long auctionId, String status)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);
        // update last updated column with current timestamp
        contentValues.put("lastUpdated", System.currentTimeMillis());
        // Also refreshes lastUpdated, so the row moves to the top of the lastUpdated DESC
        // ordering.
        db.update("Auction", contentValues, "id = ? ",
                new String[]{auctionId.toString()});

        return true;
    }

    /**
     * Returns the number of rows deleted, 0 when the id is absent.
     */
    public Integer delete(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("Auction", "id=?",
                new String[]{Long.toString(id)});
    }

    public boolean updateLastUpdated(Long auctionId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // update last updated column with current timestamp
        contentValues.put("lastUpdated", System.currentTimeMillis());
        db.update("Auction", contentValues, "id = ? ",
                new String[]{auctionId.toString()});

        return true;
    }

    /**
     * Reads by column position, so the indexes 0 to 4 must follow the table's column order. The
     * queries select * or Auction.*, so that order comes from the table definition.
     */
    private Auction convertToObj(Cursor cursor) {
        Auction auction = new Auction();

        auction.setId(cursor.getLong(0));
        auction.setStatus(cursor.getString(1));
        auction.setUiState(cursor.getString(2));
        auction.setValidityInfo(cursor.getString(3));
        auction.setLastUpdated(cursor.getLong(4));

        return auction;
    }

    /**
     * id is left out, so inserts get a generated key and updates never change it.
     */
    private ContentValues convertToContentValues(Auction auction) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("status", auction.getStatus());
        contentValues.put("uiState", auction.getUiState());
        contentValues.put("validityInfo", auction.getValidityInfo());
        contentValues.put("lastUpdated", auction.getLastUpdated());

        return contentValues;
    }
}
