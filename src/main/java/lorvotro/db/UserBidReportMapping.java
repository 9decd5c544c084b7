/*
 * Links a user, identified by mobile number, to a bid report id. Unlike UserAuctionMapping it also
 * exposes getId.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the UserBidReportMapping table.
 */
public class UserBidReportMapping {

    private long bidReportId;
    private long id;
    private long mobileNumber;

    /**
     * All fields start at 0.
     */
    public UserBidReportMapping() {
    }

    /**
     * Sets both links and leaves id at 0 until setId is called.
     */
    public UserBidReportMapping(long mobileNumber, long bidReportId) {
        this.mobileNumber = mobileNumber;
        this.bidReportId = bidReportId;
    }

    public long getBidReportId() {
        return bidReportId;
    }

    public void setBidReportId(long bidReportId) {
        this.bidReportId = bidReportId;
    }

    public long getId() {
        return id;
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
