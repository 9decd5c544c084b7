/*
 * Passes each call for UserBidReportMapping records straight through to a UserBidReportMappingDao,
 * adding no checks or conversions of its own, and hands back whatever the DAO returns unchanged.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.UserBidReportMappingDao;
import lorvotro.db.UserBidReportMapping;

public  class UserBidReportMappingService {
	private UserBidReportMappingDao userBidReportMappingDao;
	
	/**
	 * Each service builds its own DAO from the given Context, so that context must be usable when
	 * this constructor runs.
	 */
	public UserBidReportMappingService(Context context){
		userBidReportMappingDao=new UserBidReportMappingDao(context);
	}
	public long add(UserBidReportMapping entity) {
		return userBidReportMappingDao.add(entity);
	}


	public UserBidReportMapping[] getAll() {
		return userBidReportMappingDao.getAll();
	}


	public UserBidReportMapping get(long id) {
		return userBidReportMappingDao.get(id);
	}

	public long numberOfRows() {
		return userBidReportMappingDao.numberOfRows();
	}

	public boolean isExists(long id) {
		return userBidReportMappingDao.isExists(id);
	}


	public boolean update(UserBidReportMapping entity) {

		return userBidReportMappingDao.update(entity);
	}

	public Integer delete(long id) {
		return userBidReportMappingDao.delete(id);
	}

}
