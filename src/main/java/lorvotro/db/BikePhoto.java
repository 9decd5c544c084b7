/*
 * Ties one stored photo file to a bike and to the photo angle it shows, as a plain bean with no
 * logic or checks.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the BikePhoto table.
 */
public class BikePhoto {

    private long bikeId;
    private long id;
    private long photoAngleId;
    /**
     * A path string held as given; nothing here checks that the file exists.
     */
    private String photoFilePath;

    public long getBikeId() {
        return bikeId;
    }

    public void setBikeId(long bikeId) {
        this.bikeId = bikeId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPhotoAngleId() {
        return photoAngleId;
    }

    public void setPhotoAngleId(long photoAngleId) {
        this.photoAngleId = photoAngleId;
    }

    public String getPhotoFilePath() {
        return photoFilePath;
    }

    public void setPhotoFilePath(String photoFilePath) {
        this.photoFilePath = photoFilePath;
    }
}
