/*
 * Carries one auction's id, update time, status and two text fields between storage code and
 * callers. It has no logic and checks nothing, so every field stays 0 or null until its setter is
 * called.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the Auction table.
 */
public class Auction {

    private long id;
    private long lastUpdated;
    private String status;
    /**
     * Stored as free text; nothing here limits its values.
     */
    private String uiState;
    private String validityInfo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUiState() {
        return uiState;
    }

    public void setUiState(String uiState) {
        this.uiState = uiState;
    }

    public String getValidityInfo() {
        return validityInfo;
    }

    public void setValidityInfo(String validityInfo) {
        this.validityInfo = validityInfo;
    }
}
