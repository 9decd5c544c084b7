/*
 * Adds and deletes user-to-auction-report mapping rows by forwarding to a
 * UserAuctionReportMappingDao built from the given Context, and returns the dao's results
 * unchanged.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.UserAuctionReportMappingDao;
import lorvotro.db.UserAuctionReportMapping;

public class UserAuctionReportMappingService {

    private UserAuctionReportMappingDao uamDao;

    public UserAuctionReportMappingService(Context context) {
        uamDao = new UserAuctionReportMappingDao(context);
    }

    public long add(UserAuctionReportMapping uam) {
        return uamDao.add(uam);
    }

    public Integer delete(long id) {
        return uamDao.delete(id);
    }
}
