/*
 * Converts certification category JSON into CertificationCategory objects and stores them through
 * CertificationCategoryDao. Data in the {categoryId, categoryName} shape goes through
 * syncCategories, which reshapes it into the {id, categoryName} shape that toObj reads. The array
 * form of sync then builds and saves each object.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.CertificationCategoryDao;
import lorvotro.db.CertificationCategory;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificationCategoryService {
    private CertificationCategoryDao ccDao;
    public CertificationCategoryService(Context context){
        ccDao = new CertificationCategoryDao(context);
    }

    public boolean sync(JSONArray jArray){
        boolean result = true;
        for(int i=0; i<jArray.length(); i++){
            try {
                JSONObject jobj = jArray.getJSONObject(i);
                // After the first failed save, result is false and the && skips sync for every
                // later element. An element that is not an object is skipped and leaves result
                // unchanged.
                if(!(result && sync(toObj(jobj)))){
                    result = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Example: {"categoryId": 7, "categoryName": "Engine"} becomes {"id": 7, "categoryName":
     * "Engine"}. Elements missing either key are dropped, and the batch result is discarded.
     */
    public void syncCategories(JSONArray jArray) {
        JSONArray catetgories = new JSONArray();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("id", jArray.getJSONObject(i).getLong("categoryId"));
                jobj.put("categoryName", jArray.getJSONObject(i).getString("categoryName"));
                catetgories.put(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sync(catetgories);
    }

    /**
     * The flag is set on a fresh object built from the JSON, so it is saved together with whatever
     * id and name that JSON carries.
     */
    public void updateDefaultCertification(JSONObject categoryJobj, boolean defaultCertification) {
        CertificationCategory cc = toObj(categoryJobj);
        cc.setDefaultCertification(defaultCertification);
        sync(cc);
    }

    public boolean sync(CertificationCategory cc){
        return ccDao.add(cc);
    }

    public CertificationCategory[] getAll(){
        return ccDao.getAll();
    }

    public Map<Long, String> getIdInfo(){
        return ccDao.getIdInfo();
    }

     /**
      * The object is created before any key is read. A missing "categoryName" therefore returns a
      * non-null object with only the id set, and a missing "id" returns one with neither field
      * set.
      */
     public CertificationCategory toObj(JSONObject jobj){
        CertificationCategory cc = null;
        try {
            cc = new CertificationCategory();
            cc.setId(jobj.getLong("id"));
            cc.setName(jobj.getString("categoryName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cc;
    }
}
