/*
 * Saves the answer options of one certification parameter from server JSON through
 * CertificationParamOptionDao, linking each option to the given parameter id.
 * CertificationParamService calls the array form while syncing a parameter.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.CertificationParamOptionDao;
import lorvotro.db.CertificationParamOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificationparamOptionService {
    private CertificationParamOptionDao cpoDao;
    public CertificationparamOptionService(Context context){
        cpoDao = new CertificationParamOptionDao(context);
    }
    public boolean sync(Long paramId, JSONArray jArray){
        boolean result = true;
        for(int i=0; i<jArray.length(); i++){
            try {
                // After the first failure, the && skips sync for later options, so they are read
                // but not saved. An element that is not an object also sets false.
                if(!(result && sync(paramId, jArray.getJSONObject(i)))){
                    result = false;
                }
            } catch (JSONException e) {
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean sync(Long paramId, JSONObject jobj){
        // Starts as true, so an option missing "id", "name" or "isDefault" is not saved yet still
        // counts as a success.
        boolean result = true;
        CertificationParamOption cpo = new CertificationParamOption();
        try {
            cpo.setId(jobj.getLong("id"));
            cpo.setName(jobj.getString("name"));
            cpo.setDefault(jobj.getBoolean("isDefault"));
            cpo.setParamId(paramId);
            result = sync(cpo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean sync(CertificationParamOption cpo){
        return cpoDao.add(cpo);
    }

    public CertificationParamOption[] getAll(long paramId){
        return cpoDao.getAll(paramId);
    }
}
