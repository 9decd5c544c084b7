/*
 * Describes one certification param, as a plain bean: its name, the category it belongs to and a
 * certParam flag.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the CertificationParam table.
 */
public class CertificationParam {

    private boolean certParam;
    /**
     * DamagedPartsActivity maps this id to a category name to choose the list group the param is
     * shown under.
     */
    private long categoryId;
    private long id;
    private String name;

    public boolean isCertParam() {
        return certParam;
    }

    public void setCertParam(boolean certParam) {
        this.certParam = certParam;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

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
