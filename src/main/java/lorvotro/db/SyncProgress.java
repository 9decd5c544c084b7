/*
 * Records, per auction, one component and file path together with whether it has been synced, as a
 * plain bean.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the SyncProgress table.
 */
public class SyncProgress {

    private long auctionId;
    /**
     * Free text; no set of allowed values is fixed here.
     */
    private String component;
    private String filePath;
    private long id;
    /**
     * Starts false on a new object, so a row whose flag was never set reads as not yet synced.
     */
    private boolean synced;

    public long getAuctionId() {
        return auctionId;
    }

    public void setAuctionId(long auctionId) {
        this.auctionId = auctionId;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
