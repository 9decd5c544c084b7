/*
 * Mutable carrier for one pending auction record: an auction id, regNum, a list of BikePhoto
 * entries, three completion flags and a lastUpdated string. It has no logic, so fields left unset
 * keep Java defaults (0, false, null).
 */
package lorvotro.dto;

import lorvotro.db.BikePhoto;

import java.util.List;

public class PendingDataDto {
    long auctionId;
    String regNum;
    /**
     * The list reference is stored and returned as is, so a change made through either side shows
     * on the other.
     */
    List<BikePhoto> availablePhotos;
    /**
     * Accessors drop the is prefix (isBaicInfoCompleted / setBaicInfoCompleted), so names taken
     * from accessors differ from the field name.
     */
    boolean isBaicInfoCompleted;
    boolean isCertificationCompleted;
    boolean isPhotosCompleted;
    /**
     * Kept as text; its format is whatever the caller stores.
     */
    String lastUpdated;

    public long getAuctionId() {
        return auctionId;
    }

    public void setAuctionId(long auctionId) {
        this.auctionId = auctionId;
    }

    public String getRegNum() {
        return regNum;
    }

    public void setRegNum(String regNum) {
        this.regNum = regNum;
    }

    public List<BikePhoto> getAvailablePhotos() {
        return availablePhotos;
    }

    public void setAvailablePhotos(List<BikePhoto> availablePhotos) {
        this.availablePhotos = availablePhotos;
    }

    public boolean isBaicInfoCompleted() {
        return isBaicInfoCompleted;
    }

    public void setBaicInfoCompleted(boolean baicInfoCompleted) {
        isBaicInfoCompleted = baicInfoCompleted;
    }

    public boolean isCertificationCompleted() {
        return isCertificationCompleted;
    }

    public void setCertificationCompleted(boolean certificationCompleted) {
        isCertificationCompleted = certificationCompleted;
    }

    public boolean isPhotosCompleted() {
        return isPhotosCompleted;
    }

    public void setPhotosCompleted(boolean photosCompleted) {
        isPhotosCompleted = photosCompleted;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
