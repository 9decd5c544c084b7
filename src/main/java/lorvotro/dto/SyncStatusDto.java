/*
 * Plain mutable row model for a sync status list: an auction id, the bike's model, year and
 * registration number, the customer's name, a sync status string, a last-updated string and a list
 * of available photos. It only holds values and does no checking or formatting of them, so
 * whatever the caller sets is what the list reads back.
 */
package lorvotro.dto;

import java.util.List;
import lorvotro.db.BikePhoto;

/**
 * One row of the sync status list.
 */
public class SyncStatusDto {

    /**
     * A primitive long, so a row whose id was never set reads 0 rather than null.
     */
    private long auctionId;
    private List<BikePhoto> availablePhotos;
    private String bikeModel;
    private String customerName;
    private String lastUpdated;
    private String regNum;
    private String syncStatus;
    /**
     * A primitive int, so a row with no year set reads 0.
     */
    private int year;

    public long getAuctionId() {
        return auctionId;
    }

    public void setAuctionId(long auctionId) {
        this.auctionId = auctionId;
    }

    public void setAvailablePhotos(List<BikePhoto> availablePhotos) {
        this.availablePhotos = availablePhotos;
    }

    public String getBikeModel() {
        return bikeModel;
    }

    public void setBikeModel(String bikeModel) {
        this.bikeModel = bikeModel;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getRegNum() {
        return regNum;
    }

    public void setRegNum(String regNum) {
        this.regNum = regNum;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
