/*
 * Stores bike variants from server JSON under a model id through BikeVariantDao, and reads them
 * back by model id or variant id.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.BikeVariantDao;
import lorvotro.db.BikeVariant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BikeVariantService {
    private BikeVariantDao bvDao;

    public BikeVariantService(Context context) {
        bvDao = new BikeVariantDao(context);
    }

    /**
     * Every element is attempted. Only a failure to read an element as an object sets the result
     * to false; the return of each per-element sync is not checked.
     */
    public boolean sync(Long modelId, JSONArray jArray) {
        boolean result = true;
        for (int i = 0; i < jArray.length(); i++) {
            try {
                sync(modelId, jArray.getJSONObject(i));
            } catch (JSONException e) {
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads "id" and "name" from the JSON, while the model id comes from the caller. A missing key
     * is caught and returns false without saving.
     */
    public boolean sync(Long modelId, JSONObject jobj) {
        boolean result = false;
        try {
            BikeVariant bv = new BikeVariant();
            bv.setId(jobj.getLong("id"));
            bv.setName(jobj.getString("name"));
            bv.setModelId(modelId);
            result = sync(bv);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean sync(BikeVariant bv) {
        return bvDao.add(bv);
    }

    public BikeVariant[] getAll(Long modelId) {
        return bvDao.getAll(modelId);
    }

    public BikeVariant get(Long variantId)  {
       return bvDao.get(variantId);
    }

}
