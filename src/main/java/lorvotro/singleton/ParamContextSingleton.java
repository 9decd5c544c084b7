/*
 * Holds the app-wide session state that screens share: current location, photo-angle scroll
 * offsets, the selected lead, auction, bike and certification category, a child-selection map,
 * per-bike sync status and camera settings. getInstance creates the single instance lazily and
 * runs reset on it. setInstance lets a deserialized copy replace it, such as the one
 * AppExceptionHandler puts into a restart intent. A bike id moves through three lists (waiting,
 * syncing and synced) plus an error map, and the query methods combine these to decide whether
 * editing is allowed.
 */
package lorvotro.singleton;

import lorvotro.enums.CameraFlashMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParamContextSingleton implements Serializable {

	private static ParamContextSingleton instance;


	private ParamContextSingleton() {

	}

	public static ParamContextSingleton getInstance() {

		if ( instance == null ) {

			instance = new ParamContextSingleton();
			// reset sets the string fields to "" rather than leaving them null, so a fresh
			// instance returns empty names and registration numbers.
			instance.reset();
		}

		return instance;
	}
	
	/**
	 * Replaces the shared instance outright, and later getInstance calls return the given object
	 * without resetting it; passing null makes the next getInstance build a fresh, reset instance.
	 */
	public static void setInstance( ParamContextSingleton instanceParam ) {

		instance = instanceParam;
	}
	
	double longitude;
	double latitude;
	
	int photoAngleScrollX;
    int photoAngleScrollY;
	
	long leadId;
	String leadName;
	
	long auctionId;
	
	long bikeId;
	String regNum;
	
	long certificationCategoryId;
	String certificationcategory;
	
	/**
	 * Stays null until set, and resetSelectedChildMap puts it back to null, so callers must handle
	 * a null map.
	 */
	Map< Integer, Integer > selectedChildMap;
	
	/**
	 * Each bike id appears at most once in each of these lists, because the add methods check
	 * contains first.
	 */
	List< Long > syncWaitingBikeIds = new ArrayList<>();
	List< Long > syncingBikeIds = new ArrayList<>();
	List< Long > syncedBikeIds = new ArrayList<>();
	Map< Long, String > syncErrors = new HashMap<>();
	
	CameraFlashMode flashMode = CameraFlashMode.AUTO_FLASH;
	
	public long getLeadId() {
		return leadId;
	}
	public void setLeadId(long leadId) {
		this.leadId = leadId;
	}
	public String getLeadName() {
		return leadName;
	}
	public void setLeadName(String leadName) {
		this.leadName = leadName;
	}
	public long getAuctionId() {
		return auctionId;
	}
	public void setAuctionId(long auctionId) {
		this.auctionId = auctionId;
	}
	public long getBikeId() {
		return bikeId;
	}
	public void setBikeId(long bikeId) {
		this.bikeId = bikeId;
	}
	public String getRegNum() {
		return regNum;
	}
	public void setRegNum(String regNum) {
		this.regNum = regNum;
	}
	public long getCertificationCategoryId() {
		return certificationCategoryId;
	}
	public void setCertificationCategoryId(long certificationCategoryId) {
		this.certificationCategoryId = certificationCategoryId;
	}
	public String getCertificationcategory() {
		return certificationcategory;
	}
	public void setCertificationcategory(String certificationcategory) {
		this.certificationcategory = certificationcategory;
	}
	public Map<Integer, Integer> getSelectedChildMap() {
		return selectedChildMap;
	}
	public void setSelectedChildMap(Map<Integer, Integer> selectedChildMap) {
		this.selectedChildMap = selectedChildMap;
	}
	
	public void resetLeadInfo() {

		setLeadId( 0 );
		setLeadName( "" );
	}

	public void resetBikeInfo() {

		setBikeId( 0 );
		setRegNum( "" );
	}

	public void resetCertificationCategoryInfo() {

		setCertificationCategoryId( 0 );
		setCertificationcategory( "" );
	}
	
	public void resetSelectedChildMap() {

		setSelectedChildMap( null );
	}

	public void resetScrollInfo() {

		setPhotoAngleScrollX( 0 );
		setPhotoAngleScrollY( 0 );
	}
	
	/**
	 * Fresh lists are assigned rather than cleared, so a list obtained earlier from
	 * getSyncingBikeIds keeps its old contents; syncErrors is not touched here.
	 */
	public void resetSyncInfo() {

		syncWaitingBikeIds = new ArrayList<>();
		syncingBikeIds = new ArrayList<>();
		syncedBikeIds = new ArrayList<>();
	}
	
	/**
	 * Leaves location, flash mode, sync errors and camera capture mode as they were.
	 */
	public void reset() {

		resetLeadInfo();
		resetBikeInfo();
		resetCertificationCategoryInfo();
		resetSelectedChildMap();
		resetScrollInfo();
		resetSyncInfo();
	}
	
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public int getPhotoAngleScrollX() {
		return photoAngleScrollX;
	}
	public void setPhotoAngleScrollX(int photoAngleScrollX) {
		this.photoAngleScrollX = photoAngleScrollX;
	}
	public int getPhotoAngleScrollY() {
		return photoAngleScrollY;
	}
	public void setPhotoAngleScrollY(int photoAngleScrollY) {
		this.photoAngleScrollY = photoAngleScrollY;
	}
	
	public void addToSyncWaitingList( long bikeId ) {
		
		if ( ! syncWaitingBikeIds.contains( bikeId ) ) {
			
			syncWaitingBikeIds.add( bikeId );
		}
	}
	
	public void removeFromSyncWaitingList( long bikeId ) {

		// The long argument is boxed to Long, so this removes the matching value, not the element
		// at that index; an absent id is ignored.
		syncWaitingBikeIds.remove( bikeId );
	}
	
	public boolean isSyncWaiting( long bikeId ) {

		return syncWaitingBikeIds.contains( bikeId );
	}
	
	public void addToSyncingList( long bikeId ) {
		
		if ( ! syncingBikeIds.contains( bikeId ) ) {
			
			syncingBikeIds.add( bikeId );
		}
	}
	
	public void removeFromSyncingList( long bikeId ) {

		syncingBikeIds.remove( bikeId );
	}
	
	public void addToSyncedList( long bikeId ) {
		
		if ( ! syncedBikeIds.contains( bikeId ) ) {
			
			syncedBikeIds.add( bikeId );
		}
	}
	
	public void addToSyncErrorList( long bikeId, String error ) {
		
		syncErrors.put( bikeId, error );
	}
	
	/**
	 * True whenever the bike is neither waiting nor syncing, which also covers bikes that finished
	 * syncing or were never queued.
	 */
	public boolean isSyncAborted( long bikeId ) {
		
		return !isSyncWaiting( bikeId ) && !isSyncing( bikeId );
	}
	
	/**
	 * True while any bike is waiting or syncing; for example, one waiting id with an empty syncing
	 * list gives true.
	 */
	public boolean isSyncing( ) {
		
		return syncingBikeIds.size() > 0 || syncWaitingBikeIds.size() > 0;
	}
	
	public boolean isSyncing( long bikeId ) {
		
		return syncingBikeIds.contains( bikeId );
	}
	
	public boolean isSynced( long bikeId ) {
		
		return syncedBikeIds.contains( bikeId );
	}
	
	public boolean isSyncError( long bikeId ) {
		
		return syncErrors.containsKey( bikeId );
	}
	
	/**
	 * A bike stays locked after syncing until resetSyncInfo or setSyncedBikeIds replaces the
	 * synced list, since no method removes a single id from it.
	 */
	public boolean isEditingDisabled( long bikeId ) {
		
		return isSyncWaiting( bikeId ) || isSyncing( bikeId ) || isSynced( bikeId );
	}
	
	/**
	 * Returns "" rather than null for a bike without a recorded error.
	 */
	public String getSyncError( long bikeId ) {
		
		return syncErrors.containsKey( bikeId ) ? syncErrors.get( bikeId ) : "";
	}
	public void removeSyncError( long bikeId ) {
		
		syncErrors.remove( bikeId );
	}
	
	public CameraFlashMode getFlashMode() {
		return flashMode;
	}
	public void setFlashMode(CameraFlashMode flashMode) {
		this.flashMode = flashMode;
	}
	
	/**
	 * Returns the live list, so changes the caller makes alter the shared state.
	 */
	public List<Long> getSyncingBikeIds() {
		return syncingBikeIds;
	}
	public void setSyncingBikeIds(List<Long> syncingBikeIds) {
		this.syncingBikeIds = syncingBikeIds;
	}
	public List<Long> getSyncedBikeIds() {
		return syncedBikeIds;
	}
	public void setSyncedBikeIds(List<Long> syncedBikeIds) {
		this.syncedBikeIds = syncedBikeIds;
	}
	public Map<Long, String> getSyncErrors() {
		return syncErrors;
	}
	public void setSyncErrors(Map<Long, String> syncErrors) {
		this.syncErrors = syncErrors;
	}


	/**
	 * Three-state flag: it is null until setCameraCaptureMode is first called, and reset does not
	 * clear it.
	 */
	Boolean isCameraCaptureMode = null;


	public Boolean isCameraCaptureMode() {
		return isCameraCaptureMode;
	}

	public void setCameraCaptureMode(Boolean cameraCaptureMode) {
		isCameraCaptureMode = cameraCaptureMode;
	}
	
	
}
