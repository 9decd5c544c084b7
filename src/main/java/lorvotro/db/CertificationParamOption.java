/*
 * One selectable option of a certification param, with a flag marking the param's default option.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the CertificationParamOption table.
 */
public class CertificationParamOption {

    /**
     * For an unticked param DamagedPartsActivity saves the default option. For a ticked one it
     * saves the first option that is not the default.
     */
    private boolean isDefault;
    private long id;
    private String name;
    private long paramId;

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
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

    public long getParamId() {
        return paramId;
    }

    public void setParamId(long paramId) {
        this.paramId = paramId;
    }
}
