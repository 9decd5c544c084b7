/*
 * Keeps a bike's certification answers, one row per (bike, certification param). insert(auctionId)
 * seeds a row for each known param with that param's default option. Later changes go through
 * updateOption, and lookups are by bike or by (bike, param).
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.BikeCertificationParamDao;
import lorvotro.dao.CertificationParamDao;
import lorvotro.dao.CertificationParamOptionDao;
import lorvotro.db.BikeCertificationParam;
import lorvotro.db.CertificationParam;
import lorvotro.db.CertificationParamOption;

public class BikeCertificationParamService
{
	private BikeCertificationParamDao bcpDao;
	private CertificationParamDao cpDao;
	private CertificationParamOptionDao cpoDao;
	
	public BikeCertificationParamService(Context context)
	{
		bcpDao = new BikeCertificationParamDao(context);
		cpDao = new CertificationParamDao(context);
		cpoDao = new CertificationParamOptionDao(context);
	}
	
	/**
	 * Returns true regardless of what each row insert returns.
	 */
	public boolean insert(long auctionId)
	{
		CertificationParam[] params = cpDao.getAll();
		
		for(CertificationParam cp: params)
		{
			BikeCertificationParam bcp = new BikeCertificationParam();
			bcp.setBikeId(auctionId);
			bcp.setParamId(cp.getId());
			// The option id is null when the param has no default option, leaving the answer
			// unset.
			bcp.setOptionId(getDefaultOptionId(cp.getId()));
			insert(bcp);
		}
		
		return true;
	}
	
	private Long getDefaultOptionId(long paramId)
	{
		CertificationParamOption cpo = cpoDao.getDefaultOption(paramId);
		return (cpo != null) ? cpo.getId() : null;
	}
	
	public long insert(BikeCertificationParam bcp)
	{
		return bcpDao.insert(bcp);
	}
	
	/**
	 * Arguments are boxed Longs, so a null optionId can be passed on to the DAO.
	 */
	public boolean updateOption(Long auctionId, Long paramId, Long optionId)
	{
		return bcpDao.update(auctionId, paramId, optionId);
	}
	
	public BikeCertificationParam[] getAll(long bikeId)
	{
		return bcpDao.getAll(bikeId);
	}
	
	public BikeCertificationParam[] getSelected(long bikeId)
	{
		return bcpDao.getSelected(bikeId);
	}
	
	public BikeCertificationParam get(long bikeId, long paramId)
	{
		return bcpDao.get(bikeId, paramId);
	}
	
	public boolean isExists(long bikeId)
	{
		return bcpDao.isExists(bikeId);
	}
}
