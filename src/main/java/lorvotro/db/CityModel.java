/*
 * Holds a city's name and id, built either directly or from a JSON object with "name" and "id"
 * keys.
 */
package lorvotro.db;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A city of the register screen's spinner, which shows its name.
 */
public class CityModel {
    private String name;
    private long id;

    public CityModel(String name, long id, boolean isActive) {
        this.name = name;
        this.id = id;
    }

    public CityModel(JSONObject jobj) throws JSONException {
        // getString and getLong throw JSONException when a key is missing or cannot be converted,
        // so no half-filled city is made.
        this(jobj.getString("name"), jobj.getLong("id"), true);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
