/*
 * Links a user, identified by mobile number, to an auction report id, as a plain bean.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the UserAuctionReportMapping table.
 */
public class UserAuctionReportMapping {

    private long auctionReportId;
    private long id;
    private long mobileNumber;

    /**
     * Leaves all three fields at 0 for the setters to fill.
     */
    public UserAuctionReportMapping() {
    }

    /**
     * Fills both links but not id, which stays 0 until setId is called.
     */
    public UserAuctionReportMapping(long mobileNumber, long auctionReportId) {
        this.mobileNumber = mobileNumber;
        this.auctionReportId = auctionReportId;
    }

    public long getAuctionReportId() {
        return auctionReportId;
    }

    public void setAuctionReportId(long auctionReportId) {
        this.auctionReportId = auctionReportId;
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
