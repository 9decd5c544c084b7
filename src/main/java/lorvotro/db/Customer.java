/*
 * Carries one customer's name, mobile number, the auction they belong to and a completed flag, as
 * a plain bean with no checks.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the Customer table.
 */
public class Customer {

    private boolean completed;
    private long auctionId;
    private long id;
    /**
     * Held as a long, so a leading 0 is lost and no non-digit characters can be kept.
     */
    private long mobileNumber;
    private String name;

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getAuctionId() {
        return auctionId;
    }

    public void setAuctionId(long auctionId) {
        this.auctionId = auctionId;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
