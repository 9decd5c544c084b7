package lorvotro.db;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A state of the register screen's spinner, which shows its name.
 */
public class StateModel {
    private String name;
    private long id;

    public StateModel(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public StateModel(JSONObject jobj) throws JSONException {
        this(jobj.getString("name"), jobj.getLong("id"));
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
