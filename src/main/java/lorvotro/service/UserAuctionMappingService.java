/*
 * Inserts and deletes user-to-auction mapping rows by forwarding to a UserAuctionMappingDao built
 * from the given Context, and returns the dao's results unchanged.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.UserAuctionMappingDao;
import lorvotro.db.UserAuctionMapping;

public class UserAuctionMappingService {
    private UserAuctionMappingDao uamDao;
    public UserAuctionMappingService(Context context){
        uamDao = new UserAuctionMappingDao(context);
    }

    public long insert(UserAuctionMapping uam){
        return uamDao.insert(uam);
    }
    public Integer delete(long id){
        return uamDao.delete(id);
    }
}
