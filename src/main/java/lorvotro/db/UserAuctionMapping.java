/*
 * Links a user, identified by mobile number, to an auction id. The two-argument constructor fills
 * both links and leaves id at 0 until setId is called.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the UserAuctionMapping table.
 */
public class UserAuctionMapping {

    private long auctionId;
    private long id;
    private long mobileNumber;

    /**
     * Leaves every field at 0 for the setters to fill.
     */
    public UserAuctionMapping() {
    }

    public UserAuctionMapping(long mobileNumber, long auctionId) {
        this.mobileNumber = mobileNumber;
        this.auctionId = auctionId;
    }

    public long getAuctionId() {
        return auctionId;
    }

    public void setAuctionId(long auctionId) {
        this.auctionId = auctionId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(long mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
}
