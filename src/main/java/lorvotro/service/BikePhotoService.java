/*
 * Manages the per-bike photo records that pair a bike with a photo angle and a captured file path.
 * Storage goes through BikePhotoDao, and angle definitions come from PhotoAngleService. A bike
 * first gets one empty record per angle through insert(long), and update fills in file paths
 * later. getAvailablePhotos and getErrors then check which of those files exist on disk and turn
 * the gaps into messages for the user.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.BikePhotoDao;
import lorvotro.db.BikePhoto;
import lorvotro.db.PhotoAngle;
import lorvotro.singleton.AuthTokenSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BikePhotoService {

    private BikePhotoDao bpDao;
    private PhotoAngleService paService;
    public BikePhotoService(Context context){
        bpDao = new BikePhotoDao(context);
        paService = new PhotoAngleService(context);
    }

    /**
     * Seeds one record per known photo angle with a null path, so that later updates by bike and
     * angle id have a row to change. The per-row insert results are not checked, and true is
     * returned in every case.
     */
    public boolean insert(long bikeId){
        PhotoAngle[] photoAngles = paService.getAll();
        for(PhotoAngle pa: photoAngles){
            BikePhoto bp = new BikePhoto();
            bp.setBikeId(bikeId);
            bp.setPhotoAngleId(pa.getId());
            bp.setPhotoFilePath(null);
            insert(bp);
        }
        return true;
    }

    public long insert(BikePhoto bp){
        return bpDao.insert(bp);
    }

    public boolean update(BikePhoto bp){
        return bpDao.update(bp);
    }

    public boolean update(long bikeId, long photoAngleId, String photoFilePath){
        return bpDao.update(bikeId, photoAngleId, photoFilePath);
    }

    public BikePhoto[] getAll(Long bikeId){
        return bpDao.getAll(bikeId);
    }


    /**
     * Keeps only records whose path is non-null and whose file exists right now, so a stored path
     * to a deleted file counts as missing. The id is passed straight to getAll.
     */
    public List<BikePhoto> getAvailablePhotos(Long auctionId) {
        BikePhoto[] bikePhotos = getAll(auctionId);
        List<BikePhoto> availablePhotos = new ArrayList<>();
        for (BikePhoto bp : bikePhotos) {
            if (bp.getPhotoFilePath() != null) {
                File photoFile = new File(bp.getPhotoFilePath());
                if (photoFile.exists()) {
                    availablePhotos.add(bp);
                }
            }
        }
        return availablePhotos;
    }

    /**
     * Available records are indexed by angle id; if two share an angle, the later one wins.
     * Bank-role users are checked against isMandatoryForRepo and others against isMandatory.
     * Example: with no files on disk and two mandatory angles, the result is two "unavailable"
     * messages followed by the "at least one photo" message.
     */
    public List<String> getErrors(long auctionId) {
        List<String> errors = new ArrayList<>();
        List<BikePhoto> bikePhotos = getAvailablePhotos(auctionId);
        Map<Long, BikePhoto> bpMap = new HashMap<>();
        for (BikePhoto bp : bikePhotos) {
            bpMap.put(bp.getPhotoAngleId(), bp);
        }
        PhotoAngle[] photoAngles = paService.getAll();
        for (PhotoAngle pa : photoAngles) {
            boolean isBankUser = AuthTokenSingleton.getInstance().isBankRole();
            if (isBankUser ? pa.isMandatoryForRepo() : pa.isMandatory()) {
                if (!bpMap.containsKey(pa.getId())) {
                    errors.add(pa.getName() + " photo angle is unavailable.");
                }
            }
        }
        // This check stands apart from the angle checks, so it fires even when no angle is
        // mandatory.
        if (bikePhotos.size() == 0) {
            errors.add("At least one photo of the bike is mandatory");
        }
        return errors;
    }

    public boolean isAllPhotosCaptured(Long bikeId){
        return bpDao.isAllPhotosCaptured(bikeId);
    }

    public boolean isMandatoryPhotosCaptured(Long bikeId){
        return bpDao.isMandatoryPhotosCaptured(bikeId);
    }


    public String[] getPhotoPaths(Long bikeId){
        return bpDao.getPhotoPaths(bikeId);
    }

    public String getPhoto(Long bikeId, Long photoAngleId){
        return  bpDao.getPhoto(bikeId, photoAngleId);
    }

    public boolean isExists(long auctionId) {
        return bpDao.isExists(auctionId);
    }
}
