/*
 * Names one variant and holds the id of the model it belongs to, as a plain bean whose fields stay
 * 0 or null until set.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the BikeVariant table.
 */
public class BikeVariant {

    private long id;
    private long modelId;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
