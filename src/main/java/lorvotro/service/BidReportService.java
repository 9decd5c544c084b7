/*
 * Stores bid reports for a user, split by category. The JSON add turns a server array into rows
 * and replaces whatever the category held before. It then records a last-updated time under a key
 * built from the category and the user.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.BidReportDao;
import lorvotro.db.BidReport;
import lorvotro.db.UserBidReportMapping;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidReportService
{
	private BidReportDao bidReportDao;
	private UserBidReportMappingService ubmService;
	private LastUpdatedService luService;
	
	public BidReportService(Context context)
	{
		bidReportDao = new BidReportDao(context);
		ubmService = new UserBidReportMappingService(context);
		luService = new LastUpdatedService(context);
	}
	
	public long add(long userMobileNum, BidReport bidReport)
	{
		long bidReportId = bidReportDao.add(bidReport);
		ubmService.add(new UserBidReportMapping(userMobileNum, bidReportId));
		return bidReportId; 
	}
	
	public BidReport[] getAll(long userMobileNum)
	{	
		return bidReportDao.getAll(userMobileNum);
	}
	
	public BidReport get(long id)
	{
		return bidReportDao.get(id);
	}

	public long numberOfRows()
	{
		return bidReportDao.numberOfRows();	
	}
	
	public boolean isExists(long id)
	{
		return bidReportDao.isExists(id);
	}
	
	public boolean update(BidReport bidReport)
	{
		return bidReportDao.update(bidReport);
	}
	
	public Integer delete(long id)
	{
		return bidReportDao.delete(id);
	}
	
	public Integer delete(String category)
	{
		return bidReportDao.delete(category);
	}
	
	/**
	 * Clears the whole category first, so the array fully replaces it. If "id" or
	 * "usedBikeCertificationDetails" is missing from an item, the exception leaves the category
	 * with only the items stored before it.
	 */
	public void add(long userMobileNum, JSONArray jArray, String category) throws Exception
	{
		delete(category);
		
		for (int i = 0; i< jArray.length(); i++)
		{
			JSONObject jobj = jArray.getJSONObject(i);
			try
			{
				// Photos that are missing or malformed are ignored, leaving mainPhotoUrl unset.
				jobj.put("mainPhotoUrl", getMainPhotoUrl(jobj.getJSONArray("photos")));
			}
			catch(Exception e){}

			// myBidIndex is 0 whenever a bids array is present; the list adapter uses it to show
			// the user's bid.
			Integer myBidIndex = getMyBidIndex(jobj);
			if(myBidIndex != null)
				jobj.put("myBidIndex", myBidIndex);

			BidReport br = new BidReport();
			br.setId(jobj.getInt("id"));
			try
			{
				br.setPhotos(jobj.getJSONArray("photos").toString());
			}
			catch(Exception e){}
			br.setCertificationDetails(jobj.getJSONArray("usedBikeCertificationDetails").toString());
			// Photos and certification details are kept in their own columns and removed from the
			// basic-details JSON that cards parse.
			jobj.remove("photos");
			jobj.remove("usedBikeCertificationDetails");
			br.setBasicDetails(jobj.toString());
			br.setCategory(category);
			add(userMobileNum, br);
		}
		// Category "upcoming" for user 123 gives the key "bid-report-dump_upcoming_123".
		luService.updateTime("bid-report-dump_" + category + "_" + userMobileNum);
	}

	public BidReport[] getByCategory(long userMobileNum, String category)
	{
		return bidReportDao.getByCategory(userMobileNum, category);
	}

	public void removeObseleteLiveAuctions()
	{
		bidReportDao.removeObseleteLiveAuctions();
	}
	
	/**
	 * Takes the first photo's relativeUrl, and replaces it with any photo flagged isMain; a later
	 * flagged photo wins. For [a, b(isMain), c] the result is b. An empty array gives null.
	 */
	private String getMainPhotoUrl(JSONArray photosJArray) throws JSONException
	{
		String mainPhotoUrl = null;
		for (int i = 0; i< photosJArray.length(); i++)
		{
			JSONObject photoJobj = photosJArray.getJSONObject(i);
			String relativeUrl = photoJobj.getString("relativeUrl");
			boolean isMainPhotoUrl = photoJobj.optBoolean("isMain", false);
			if(isMainPhotoUrl || mainPhotoUrl == null)
			{
				mainPhotoUrl = relativeUrl;
			}
		}
		return mainPhotoUrl;
	}

	private Integer getMyBidIndex(JSONObject jobj) throws JSONException
	{
		Integer myBidIndex = null;
		if(jobj.has("bids"))
			myBidIndex = 0;
		return myBidIndex;
	}
}
