/*
 * Forwards used-bike create, read, update and delete calls to a UsedBikeDao built from the given
 * Context, and returns the dao's results unchanged. getByAuctionId finds a bike by auction id
 * rather than by bike id.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.UsedBikeDao;
import lorvotro.db.UsedBike;

public class UsedBikeService {
    private UsedBikeDao usedBikeDao;
    public UsedBikeService(Context context){
        usedBikeDao = new UsedBikeDao(context);
    }

    public long insert(UsedBike usedBike){
        return usedBikeDao.insert(usedBike);
    }
    public UsedBike[] getAll(){
        return usedBikeDao.getAll();
    }
    public UsedBike get(long id){
        return usedBikeDao.get(id);
    }
    public UsedBike getByAuctionId(long auctionId){
        return usedBikeDao.getByAuctionId(auctionId);
    }

    public long numberOfRows(){
        return usedBikeDao.numberOfRows();
    }

    public boolean isExists(long id){
       return usedBikeDao.isExists(id);
    }

    public boolean update(UsedBike usedBike){
        return usedBikeDao.update(usedBike);
    }

    public Integer delete(long id){
        return usedBikeDao.delete(id);
    }
}
