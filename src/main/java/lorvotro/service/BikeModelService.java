/*
 * Saves bike models from server JSON. A model's stored name is its brand name and model name
 * joined by a space. The array sync also passes each model's "variants" array to
 * BikeVariantService under the model id.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.BikeModelDao;
import lorvotro.db.BikeModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BikeModelService
{
	private BikeModelDao bmDao;

	final String BRAND_NAME = "brandName";
	
	public BikeModelService(Context context)
	{
		bmDao = new BikeModelDao(context);	
	}
	
	/**
	 * brandName "Brand" with name "X1" is stored as "Brand X1". A JSONException is logged and
	 * nothing is written.
	 */
	public boolean sync(JSONObject jobj)
	{
		BikeModel bm = new BikeModel();
		boolean result = true;
		try
		{
			bm.setId(jobj.getLong("id"));
			bm.setName(jobj.getString(BRAND_NAME)+" "+jobj.getString("name"));
			result = sync(bm);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Each entry is handled on its own: a malformed model is logged and the loop goes on to the
	 * next. Variants are synced only when the key exists.
	 */
	public void syncModelsAndVarients(JSONArray jArray, Context context)
	{
		JSONObject model;

		BikeVariantService bvService = new BikeVariantService(context);
		for(int i=0; i < jArray.length(); i++){
			try
			{
				model = jArray.getJSONObject(i);
				sync(model);
				if(model.has("variants")){
					bvService.sync(model.getLong("id"), model.getJSONArray("variants"));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the result of BikeModelDao.add.
	 */
	public boolean sync(BikeModel bm)
	{
		return	bmDao.add(bm);
	}	
	
	public BikeModel[] getAll()
	{
		return bmDao.getAll();	
	}	
	
	public BikeModel get(Long id)
	{
		return bmDao.get(id);
	}
}
