/*
 * Builds one insurance report row from a JSON object. Each field is read in its own try block, so
 * a missing or unreadable key affects only that field. Text fields fall back to "N.A." and numbers
 * fall back to 0. After construction the values are only read through getters.
 */
package lorvotro.db;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceReportModel {
    /**
     * Filled from the "year" key; "N.A." when that key can't be read as a string.
     */
    String year;
    /**
     * Filled from the "monthNameYear" key, not a "month" key.
     */
    String month;
    int compCount;
    int tpCount;
    int compCost;
    int tpCost;

    public InsuranceReportModel(JSONObject obj) {
        try {
            this.year = obj.getString("year");
        } catch (JSONException e) {
            this.year = "N.A.";
        }
        try {
            this.month = obj.getString("monthNameYear");
        } catch (JSONException e) {
            this.month = "N.A.";
        }
        try {
            // A failure here leaves the other counts and costs unaffected, because each key has
            // its own try block.
            this.compCount = obj.getInt("comprehensiveInsuranceCount");
        } catch (JSONException e) {
            compCount = 0;
        }
        try {
            this.tpCount= obj.getInt("tpCount");
        } catch (JSONException e) {
            tpCount = 0;
        }
        try {
            this.compCost = obj.getInt("comprehensiveCost");
        } catch (JSONException e) {
            compCost = 0;
        }
        try {
            this.tpCost = obj.getInt("tpCost");
        } catch (JSONException e) {
            tpCost = 0;
        }
    }

    public String getYear() {
        return year;
    }

    public String getMonth() {
        return month;
    }
    public int getTpCount() {
        return tpCount;
    }
    public int getTpCost() {
        return tpCost;
    }

    public int getCompCost() {
        return compCost;
    }

    public int getCompCount() {
        return compCount;
    }
}
