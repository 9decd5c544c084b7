/*
 * Names one category of certification params and flags whether it is a default one.
 * DamagedPartsActivity groups params under the names of their categories.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the CertificationCategory table.
 */
public class CertificationCategory {

    private boolean defaultCertification;
    private long id;
    private String name;

    public boolean isDefaultCertification() {
        return defaultCertification;
    }

    public void setDefaultCertification(boolean defaultCertification) {
        this.defaultCertification = defaultCertification;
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
