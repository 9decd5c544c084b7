/*
 * Stores certification parameters and their answer options from server JSON. syncParams tags each
 * parameter with the isCertParam flag and hands it to syncParam. syncParam saves the parameter
 * through CertificationParamDao, saves its options through CertificationparamOptionService, and
 * reports whether any option is marked default. Parameter JSON must carry "id", "categoryId",
 * "name" and "options".
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.CertificationParamDao;
import lorvotro.db.CertificationParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificationParamService {
    private CertificationParamDao cpDao;

    public CertificationParamService(Context context) {
        cpDao = new CertificationParamDao(context);
    }

    public boolean sync(Long categoryId, JSONObject jobj) {
        boolean result = false;
        try {
            CertificationParam cp = new CertificationParam();
            cp.setId(jobj.getLong("id"));
            cp.setName(jobj.getString("name"));
            cp.setCategoryId(categoryId);
            // Reads the key that syncParams writes into the JSON, so direct callers must supply it
            // themselves.
            cp.setCertParam(jobj.getBoolean("isCertParam"));
            result = sync(cp);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The flag is written into each caller's JSON object before syncing, and the per-parameter
     * results are not collected.
     */
    public void syncParams(JSONArray jArray, boolean isCertParam, Context context) {
        for(int i = 0; i < jArray.length(); i++){
            try {
                JSONObject param = jArray.getJSONObject(i);
                param.put("isCertParam", isCertParam);
                syncParam(param, context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both result fields start true, and the && chain skips the option save when the parameter
     * save fails. A JSONException from a missing key leaves both fields true.
     */
    public SyncParamResult syncParam(JSONObject param, Context context){
        SyncParamResult result = new SyncParamResult();
        try {
            long paramId = param.getLong("id");
            long categoryId = param.getLong("categoryId");
            JSONArray options = param.getJSONArray("options");
            result.isSyncSuccess = result.isSyncSuccess && sync(categoryId, param);
            result.isSyncSuccess = result.isSyncSuccess && new CertificationparamOptionService(context).sync(paramId, options);

            result.hasDefaultValue = hasDefault(options);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Once any option has isDefault true, the result stays true. Example: [false, true, false]
     * gives true, [false, false] gives false, and an empty array gives false. An unreadable option
     * stops the scan and returns what was found up to that point.
     */
    public boolean hasDefault(JSONArray options){
        boolean hasDefault = false;
        try {
            for(int i=0; i<options.length(); i++) {
                JSONObject jobj = options.getJSONObject(i);
                if (!hasDefault && !jobj.getBoolean("isDefault")) {
                    hasDefault = false;
                } else {
                    hasDefault = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hasDefault;
    }

    public boolean sync(CertificationParam cp) {
        return cpDao.add(cp);
    }

    public CertificationParam[] getAll(long categoryId) {
        return cpDao.getAll(categoryId);
    }

    public CertificationParam[] getAll() {
        return cpDao.getAll();
    }

    public CertificationParam[] getAll(boolean isCertParams) {
        return cpDao.getAll(isCertParams);
    }

    public long getCount(long categoryId) {
        return cpDao.getCount(categoryId);
    }

    /**
     * Both defaults are true, so a result reads as successful and having a default unless
     * syncParam overwrites them.
     */
    public class SyncParamResult {
        boolean isSyncSuccess = true;
        boolean hasDefaultValue = true;
    }
}
