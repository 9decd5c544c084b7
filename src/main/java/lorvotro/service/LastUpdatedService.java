/*
 * Records when each named data set was last refreshed, keyed by a string, and decides from that
 * record whether a refresh is due. isExpired and updateTime both turn the key into a row id
 * through LastUpdatedDao.getId before reading the record.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.LastUpdatedDao;
import lorvotro.db.LastUpdated;

public class LastUpdatedService {
    private LastUpdatedDao luDao;
    public LastUpdatedService(Context context){
        luDao = new LastUpdatedDao(context);
    }

    public long add(LastUpdated lastUpdated){
        return luDao.add(lastUpdated);
    }

    public long insert(LastUpdated lastUpdated){
        return luDao.insert(lastUpdated);
    }
    public LastUpdated[] getAll(){
        return luDao.getAll();
    }
    public LastUpdated get(long id){
        return luDao.get(id);
    }

    public long numberOfRows(){
        return luDao.numberOfRows();
    }

    public boolean isExists(long id){
        return luDao.isExists(id);
    }

    public boolean update(LastUpdated lastUpdated){
        return luDao.update(lastUpdated);
    }

    public Integer delete(long id){
        return luDao.delete(id);
    }

    /**
     * Returns expired unless a record exists for the key and is under 24 hours (86,400,000 ms)
     * old. Example: a record stamped 3 hours ago gives false, and an unknown key gives true.
     */
    public boolean isExpired(String key) {
        boolean result = true;
        Long id = luDao.getId(key);
        LastUpdated lu = null;
        if (id != null){

            lu = luDao.get(id);
        }
        if (lu != null) {
            long time = System.currentTimeMillis() - lu.getTimeInMs();
            if (time < 24 * 60 * 60 * 1000) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Reuses the stored record when the key is known, and otherwise builds a new one carrying the
     * key. It then stamps the current time and saves through add, returning true whatever add
     * returns.
     */
    public boolean updateTime(String key) {
        LastUpdated lu;
        Long id = luDao.getId(key);
        if(id != null){
            lu = luDao.get(id);
        } else {
            lu = new LastUpdated();
            lu.setKey(key);
        }
       lu.setTimeInMs(System.currentTimeMillis());
       luDao.add(lu);
       return true;
    }
}
