/*
 * Wraps AuctionDao for auction rows and links new auctions to a user mobile number. On delete it
 * also removes each auction photo file and its thumbnail from storage before dropping the row.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.AuctionDao;
import lorvotro.db.Auction;
import lorvotro.db.UserAuctionMapping;
import lorvotro.util.ImageUtil;

import java.io.File;

public class AuctionService
{
	private AuctionDao auctionDao;
	private BikePhotoService bpService;
	private UserAuctionMappingService uamService;
	
	public AuctionService(Context context)
	{
		auctionDao = new AuctionDao(context);
		bpService = new BikePhotoService(context);
		uamService = new UserAuctionMappingService(context);
	}
	
	/**
	 * The id returned by the insert is what the user mapping stores, so the insert must come
	 * first.
	 */
	public long insert(long userMobileNum, Auction auction)
	{
		long auctionId =  auctionDao.insert(auction);	
		uamService.insert(new UserAuctionMapping(userMobileNum, auctionId));
		return auctionId;
	}	
	
	public Auction[] getAll(long userMobileNum)
	{
		return auctionDao.getAll(userMobileNum);
	}
	
	public Auction[] getPending(long userMobileNum)
	{
		return auctionDao.getPending(userMobileNum);
	}
	
	public Auction[] getSync(long userMobileNum)
	{
		return auctionDao.getSync(userMobileNum);
	}
	
	public Auction get(long id)
	{
		return auctionDao.get(id);
	}
	
	public long numberOfRows()
	{
		return auctionDao.numberOfRows();
	}
	
	public boolean isExists(long id)
	{
		return auctionDao.isExists(id);
	}
		
	public boolean update(Auction auction)
	{
		return auctionDao.update(auction);
	}
	
	public boolean updateLastUpdated(long id)
	{
		return auctionDao.updateLastUpdated(id);
	}
	
	public boolean updateStatus(long id, String status)
	{
		return auctionDao.updateStatus(id, status);
	}
	
	/**
	 * Files go first, while the photo paths can still be looked up by auction id. File.delete
	 * results are ignored, so a missing or undeletable file does not stop the row delete.
	 */
	public Integer delete(long id)
	{
		String paths[] = bpService.getPhotoPaths(id);
		
		for(String path: paths)
		{
			// Photo slots with no stored path are skipped.
			if(path == null)
				continue;
			
			File bikePhotoToDelete = new File(path); 
			bikePhotoToDelete.delete();
			
			// The thumbnail path is derived from the photo path by ImageUtil, so each photo
			// removes exactly one matching thumbnail.
			File thumbnilToDelete = new File(ImageUtil.getThumbnailFilePath(path));
			thumbnilToDelete.delete();
		}
		
		return auctionDao.delete(id);
	}
}
