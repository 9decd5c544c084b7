/*
 * Tracks the upload progress of each auction as rows holding an auction id, a component label and
 * a synced flag, stored through SyncProgressDao. insert(long) lays out the full checklist once,
 * using the bike's photo records from BikePhotoService. updateSyncStatus later flips individual
 * rows. The same table also carries the server bike id inside a component label, written by
 * setBikeId and read back by getBikeId.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.SyncProgressDao;
import lorvotro.db.BikePhoto;
import lorvotro.db.SyncProgress;

public class SyncProgressService {
    private BikePhotoService bpService;
    private SyncProgressDao syncProgressDao;

    public SyncProgressService(Context context){
        bpService = new BikePhotoService(context);
        syncProgressDao  = new SyncProgressDao(context);
    }

    private long insert(SyncProgress syncProgress){
        return syncProgressDao.insert(syncProgress);
    }

    public void insert(long auctionId){
        // Example: an auction with three photo records gets five unsynced rows: "certification",
        // three "photo - <angleId>" rows, and then "sync-completed".
        if(!isExists(auctionId)){ // only create the progress rows once per auction
            SyncProgress sp = new SyncProgress();
            sp.setAuctionId(auctionId);
            sp.setComponent("certification");
            sp.setSynced(false);
            insert(sp);
            BikePhoto[] bikePhotos = bpService.getAll(auctionId);
            for (BikePhoto bp : bikePhotos) {
                 SyncProgress sp1 = new SyncProgress();
                 sp1.setAuctionId(auctionId);
                 sp1.setComponent("photo - "+bp.getPhotoAngleId());
                 sp1.setSynced(false);
                 insert(sp1);
            }
            SyncProgress sp1 = new SyncProgress();
            sp1.setAuctionId(auctionId);
            sp1.setComponent("sync-completed");
            sp1.setSynced(false);
            insert(sp1);

        }
    }

    /**
     * Adds a new row on every call and does not remove an earlier bike-id row for the auction. A
     * null id produces the label "bike-id-null".
     */
    public void setBikeId(long auctionID, Integer bikeIdFromServer) {
        SyncProgress sp = new SyncProgress();
        sp.setAuctionId(auctionID);
        sp.setSynced(false);
        sp.setComponent("bike-id-" + bikeIdFromServer);
        insert(sp);
    }

    /**
     * Parses the text after the last '-' of the matched label, so "bike-id-42" yields 42. A
     * missing row or a non-numeric suffix throws, which is caught and gives null.
     */
    public Integer getBikeId(long auctionID) {
        SyncProgress sp = syncProgressDao.get(auctionID, "bike-id-");
        Integer bikeId = null;
        try {
            String component = sp.getComponent();
            bikeId = Integer.parseInt(component.substring(component.lastIndexOf('-') + 1));
        } catch (Exception e) {
            // do nothing
            // if no bike id present for the auction
        }
        return bikeId;
    }

    public SyncProgress[] getAll(){
        return syncProgressDao.getAll();
    }

    public SyncProgress get(long id){
        return syncProgressDao.get(id);
    }

    public SyncProgress get(long bikeDbId, String component) {
        return syncProgressDao.get(bikeDbId, component);
    }

    public SyncProgress get(long bikeDbId, String component, String filePath) {
        return syncProgressDao.get(bikeDbId, component, filePath);
    }

    public long[] getUnfinishedAuctionIds() {
        return syncProgressDao.getUnfinishedAuctionIds();
    }

    public long numberOfRows(){
        return syncProgressDao.numberOfRows();
    }

    public boolean isExists(long bikeId){
        return syncProgressDao.isExists(bikeId);
    }

    public boolean updateSyncStatus(Long id, boolean isSynced){
        return syncProgressDao.updateSyncStatus(id, isSynced);
    }

    public Integer delete(long bikeId){
        return syncProgressDao.delete(bikeId);
    }
}
