package lorvotro.db;

/**
 * Plain holder for one row of the BikeModel table.
 */
public class BikeModel {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
