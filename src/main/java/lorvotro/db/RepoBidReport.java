/*
 * Plain holder for an id, a category and three text fields: photos, certification details and
 * basic details. It has no logic beyond getters and setters, and nothing sets a field when the
 * object is created.
 */
package lorvotro.db;

public class RepoBidReport {

    String photos;
    String certificationDetails;
    String basicDetails;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Declared between the accessors, like category below; the position has no effect on
     * behaviour.
     */
    long id;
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

    String category;

}
