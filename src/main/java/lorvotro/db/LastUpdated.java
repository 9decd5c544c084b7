/*
 * Pairs a string key with a time in milliseconds and a row id, as a plain bean with no logic.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the LastUpdated table.
 */
public class LastUpdated {

    private long id;
    private String key;
    private long timeInMs;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getTimeInMs() {
        return timeInMs;
    }

    public void setTimeInMs(long timeInMs) {
        this.timeInMs = timeInMs;
    }
}
