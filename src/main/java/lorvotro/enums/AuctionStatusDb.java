/*
 * Auction states, each paired with a fixed integer id from 1 to 7 that getId returns for storage.
 */
package lorvotro.enums;

public enum AuctionStatusDb {
    PENDING(1),
    COMPLETED(2),
    SYNC(3),
    SYNCING(4),
    SYNCED(5),
    ERROR(6),
    SYNC_WAITING(7);

    private final int dbId;

    private AuctionStatusDb(int id) {
        this.dbId = id;
    }

    public int getId() {
        return dbId;
    }
}
