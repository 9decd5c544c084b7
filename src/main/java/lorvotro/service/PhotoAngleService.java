/*
 * Loads photo-angle definitions from server JSON into PhotoAngleDao and reads them back.
 * BikePhotoService uses getAll both to seed a bike's photo records and to decide which angles are
 * mandatory.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.PhotoAngleDao;
import lorvotro.db.PhotoAngle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAngleService {
    /**
     * These are the JSON keys read from each angle object. The repo variants hold the flags that
     * BikePhotoService applies to bank-role users.
     */
    final String IS_MANDATORY ="isMandatory";
    final String IS_ACTIVE ="isActive";
    final String IS_ACTIVE_FOR_REPO ="isActiveForRepo";
    final String IS_MANDATORY_FOR_REPO ="isMandatoryForRepo";
    final String PRIORITY ="priority";
    private PhotoAngleDao paDao;
    public PhotoAngleService(Context context){
        paDao = new PhotoAngleDao(context);
    }

    /**
     * Every field is required: a missing or mistyped key throws JSONException, and that element is
     * skipped without changing result. Once one save fails, the && short-circuits, so the
     * remaining elements are still parsed but not saved, and false is returned.
     */
    public boolean sync(JSONArray jArray){
        boolean result = true;
        for(int i=0; i<jArray.length(); i++){
            try {
                JSONObject jobj = jArray.getJSONObject(i);
                PhotoAngle pa = new PhotoAngle();
                pa.setId(jobj.getLong("id"));
                pa.setName(jobj.getString("name"));
                pa.setMandatory(jobj.getBoolean(IS_MANDATORY));
                pa.setPriority(jobj.getInt(PRIORITY));
                pa.setActive(jobj.getBoolean(IS_ACTIVE));
                pa.setActiveForRepo(jobj.getBoolean(IS_ACTIVE_FOR_REPO));
                pa.setMandatoryForRepo(jobj.getBoolean(IS_MANDATORY_FOR_REPO));
                if(!(result && sync(pa))){
                    result = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean sync(PhotoAngle pa){
        return paDao.add(pa);
    }

    public PhotoAngle[] getAll(){
        return paDao.getAll();
    }

    public PhotoAngle get(Long id)  {
       return paDao.get(id);
    }

}
