/*
 * Carries one auction report as a plain bean with no logic: bike and seller details, end time,
 * status and bid count. Fields stay 0 or null until they are set.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the AuctionReport table.
 */
public class AuctionReport {

    private String auctionStatus;
    /**
     * Kept as an unparsed String. Whoever reads it must parse it, and nothing here checks that it
     * is well formed.
     */
    private String bidJarrayStr;
    private String bikeName;
    private String brandName;
    private long endTime;
    private long id;
    /**
     * Stored apart from bidJarrayStr; nothing here keeps this count in step with that string.
     */
    private int numBids;
    /**
     * Like bidJarrayStr, an unparsed String that callers must parse.
     */
    private String photoJarrayStr;
    private String regNum;
    private String sellerUserName;
    /**
     * Held as an int with no range check.
     */
    private int year;

    public String getAuctionStatus() {
        return auctionStatus;
    }

    public void setAuctionStatus(String auctionStatus) {
        this.auctionStatus = auctionStatus;
    }

    public String getBidJarrayStr() {
        return bidJarrayStr;
    }

    public void setBidJarrayStr(String bidJarrayStr) {
        this.bidJarrayStr = bidJarrayStr;
    }

    public String getBikeName() {
        return bikeName;
    }

    public void setBikeName(String bikeName) {
        this.bikeName = bikeName;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getNumBids() {
        return numBids;
    }

    public void setNumBids(int numBids) {
        this.numBids = numBids;
    }

    public String getPhotoJarrayStr() {
        return photoJarrayStr;
    }

    public void setPhotoJarrayStr(String photoJarrayStr) {
        this.photoJarrayStr = photoJarrayStr;
    }

    public String getRegNum() {
        return regNum;
    }

    public void setRegNum(String regNum) {
        this.regNum = regNum;
    }

    public String getSellerUserName() {
        return sellerUserName;
    }

    public void setSellerUserName(String sellerUserName) {
        this.sellerUserName = sellerUserName;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
