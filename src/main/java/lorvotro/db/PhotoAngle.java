/*
 * Describes one photo angle: its name, a priority, and active and mandatory flags, with a second
 * pair of those flags suffixed ForRepo.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the PhotoAngle table.
 */
public class PhotoAngle {

    private boolean active;
    /**
     * Set independently of active; nothing here ties a ForRepo flag to its plain counterpart.
     */
    private boolean activeForRepo;
    private long id;
    private boolean mandatory;
    private boolean mandatoryForRepo;
    private String name;
    /**
     * Held as an int; no ordering is applied here, and sorting by it is left to callers.
     */
    private int priority;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActiveForRepo() {
        return activeForRepo;
    }

    public void setActiveForRepo(boolean activeForRepo) {
        this.activeForRepo = activeForRepo;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isMandatoryForRepo() {
        return mandatoryForRepo;
    }

    public void setMandatoryForRepo(boolean mandatoryForRepo) {
        this.mandatoryForRepo = mandatoryForRepo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
