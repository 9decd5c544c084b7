/*
 * Passes auction-report reads, updates and deletes straight to AuctionReportDao. The one exception
 * is add, which also links the new report to a user through UserAuctionReportMappingService.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.AuctionReportDao;
import lorvotro.db.AuctionReport;
import lorvotro.db.UserAuctionReportMapping;

public class AuctionReportService
{
	private AuctionReportDao auctionReportDao;
	private UserAuctionReportMappingService uamService;
	
	public AuctionReportService(Context context)
	{
		auctionReportDao = new AuctionReportDao(context);
		uamService = new UserAuctionReportMappingService(context);
	}
	
	public long add(long userMobileNum, AuctionReport ar)
	{
		// The report row is written first because the mapping needs the id the DAO returns for it.
		long auctionReportId = auctionReportDao.add(ar);
		uamService.add(new UserAuctionReportMapping(userMobileNum, auctionReportId));
		return auctionReportId; 
	}
	
	/**
	 * Scoped to one user, presumably through the mapping rows that add creates.
	 */
	public AuctionReport[] getAll(long userMobileNum)
	{	
		return auctionReportDao.getAll(userMobileNum);
	}
	
	public AuctionReport get(long id)
	{
		return auctionReportDao.get(id);
	}

	public long numberOfRows()
	{
		return auctionReportDao.numberOfRows();	
	}
	
	public boolean isExists(long id)
	{
		return auctionReportDao.isExists(id);
	}
	
	public boolean update(long userMobileNum, AuctionReport auctionReport)
	{
		return auctionReportDao.update(auctionReport);
	}
	
	public Integer deleteAll()
	{
		return auctionReportDao.deleteAll();
	}
	
	public Integer delete(long id)
	{
		return auctionReportDao.delete(id);
	}
}
