/*
 * Holds one IDV and premium pair read from JSON, plus a selection flag that starts false and
 * changes only through setSelected.
 */
package lorvotro.db;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumModel {
    long idv;
    long premium;
    boolean isSelected = false;

    public PremiumModel(JSONObject obj) {
        // Both keys share one try block, so if "idv" fails, "premium" is never read and stays 0.
        // If only "premium" fails, the idv already read is kept.
        try {
            this.idv = obj.getLong("idv");
            this.premium = obj.getLong("premium");
        } catch (JSONException e) {

        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public long getIdv() {
        return idv;
    }

    public void setIdv(long idv) {
        this.idv = idv;
    }

    public long getPremium() {
        return premium;
    }

    public void setPremium(long premium) {
        this.premium = premium;
    }
}
