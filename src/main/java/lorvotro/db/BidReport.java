/*
 * Carries one BidReport row in memory: an id plus four text values whose names match the columns
 * of the BidReport table that DataBaseHelper creates, set and read through plain accessors with no
 * checks.
 */
package lorvotro.db;

public class BidReport {

    /**
     * Package-private, so other classes in lorvotro.db can also read or write these directly,
     * bypassing the setters.
     */
    String basicDetails,photos,certificationDetails,category;
    long id;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBasicDetails() {
        return basicDetails;

    }

    public void setBasicDetails(String basicDetails) {
        this.basicDetails = basicDetails;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public String getCertificationDetails() {
        return certificationDetails;
    }

    public void setCertificationDetails(String certificationDetails) {
        this.certificationDetails = certificationDetails;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
