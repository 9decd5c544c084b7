/*
 * Uploads an auction prepared on the device to the server in three stages. It first posts the
 * certification parameters to get a server bike id, then uploads each photo, then sends a
 * completion request. Each stage has a SyncProgress row looked up by a key such as
 * "certification", "photo - 7" or "sync-completed", and a stage is marked synced once it succeeds,
 * so a later run skips the stages already done. State is kept in two places at once: the
 * ParamContextSingleton waiting, syncing, synced and error lists, and the auction's status column.
 * syncAuction dereferences the certification progress row without a null check, so the rows
 * inserted by initSync must exist before the service handles that auction.
 */
package lorvotro.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import lorvotro.db.Auction;
import lorvotro.db.BikeCertificationParam;
import lorvotro.db.BikePhoto;
import lorvotro.db.CertificationParam;
import lorvotro.db.PhotoAngle;
import lorvotro.db.SyncProgress;
import lorvotro.dto.AuctionSyncDto;
import lorvotro.enums.AuctionStatusDb;
import lorvotro.service.AuctionService;
import lorvotro.service.BikeCertificationParamService;
import lorvotro.service.BikePhotoService;
import lorvotro.service.CertificationParamService;
import lorvotro.service.PhotoAngleService;
import lorvotro.service.SyncProgressService;
import lorvotro.service.UsedBikeService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.AuctionUtil;
import lorvotro.util.IoUtil;
import lorvotro.util.NotificationUtil;
import lorvotro.util.ObjectSaveUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService handles each start intent on one worker thread, one after another, so two auctions
 * are never synced in parallel by this service.
 */
public class AuctionSync extends IntentService {

	/**
	 * Key names for the coordinates, which saveCertParams writes over the numeric values the JSON
	 * builders put from the param context.
	 */
	final String LATITUDE = "latitude";
	final String LONGITUDE = "longitude";

	
	final String CUSTOMER_MOBILE_NUM = "customerMobileNo";
	final String BIKE_ID = "bikeId";
	final String REGISTRATION_NUMBER = "registrationNumber";
	final String OWNERS_COUNT = "ownersCount";
	final String POSTED_SALE_PRICE = "postedSalePrice";
	/**
	 * Log tag passed to every NotificationUtil.printConsoleLog call.
	 */
	final String TAG = "AuctionSync";
	
	private Context context;
	private ParamContextSingleton paramContext;
	private AuctionService auctionService;
	private SyncProgressService spService;
	private UsedBikeService ubService;
	private CertificationParamService cpService;
	private BikeCertificationParamService bcpService;
	private BikePhotoService bpService;
	private PhotoAngleService paService;
	/**
	 * Chooses between the repo and the dealer payload, and between pa.isMandatoryForRepo and
	 * pa.isMandatory, for every auction this instance syncs.
	 */
	private boolean isBankRole;

	
	public AuctionSync() {
		super("AuctionSync");
		
		// Read once when the service instance is created, not per intent.
		isBankRole = AuthTokenSingleton.getInstance().isBankRole();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		context = getApplicationContext();
		paramContext = ParamContextSingleton.getInstance();
		auctionService = new AuctionService(context);
		spService = new SyncProgressService(context);	
		ubService = new UsedBikeService(context);	
		cpService = new CertificationParamService(context);
		bcpService = new BikeCertificationParamService(context);
		bpService = new BikePhotoService(context);
		paService = new PhotoAngleService(context);
		
		if (intent.hasExtra("auctionId")) {
			//for initial sync request 
			long auctionId = intent.getLongExtra("auctionId", 0);		
			syncAuction(auctionId);		
		}
		else {
			//for background auto sync
			syncUnfinished();
		}	
		
	}

	private void syncUnfinished() {		
		long[] auctionIds = spService.getUnfinishedAuctionIds();
		
		// Every pending auction is marked waiting before any network work starts, so all of them
		// show as queued while the slow syncs below run one by one.
		for (long auctionId : auctionIds) {
			changeToSyncWaitingStatus(auctionService, auctionId);
		}
		
		for (long auctionId : auctionIds) {
			syncAuction(auctionId);
		}
	}
	
	
	/**
	 * Only records progress and sets the waiting status; starting the service with the auction id
	 * is left to the caller.
	 */
	public static void initSync(long auctionId, Context context) {
		SyncProgressService spService = new SyncProgressService(context);
		spService.insert(auctionId);
		AuctionService auctionService = new AuctionService(context);
		changeToSyncWaitingStatus(auctionService, auctionId);
	}
	
	/**
	 * Undoes a sync request. It drops the auction from the waiting and syncing lists, deletes its
	 * progress rows and saved DTO file, and puts the status back to SYNC if certification is
	 * complete, or PENDING if not.
	 */
	public static void rollbackSync(long auctionId, Context context, File objFile) {
		ParamContextSingleton paramContext = ParamContextSingleton.getInstance();
		paramContext.removeFromSyncWaitingList(auctionId);
		paramContext.removeFromSyncingList(auctionId);
		
		SyncProgressService spService = new SyncProgressService(context);
		spService.delete(auctionId);
		
		// With the DTO file gone, a later syncAuction for this id fails at restore and rolls back
		// again, until a new DTO is saved.
		objFile.delete();
		
		boolean isCertificationCompleted = AuctionUtil.isCertificationCompleted(context, auctionId);
		AuctionStatusDb status = isCertificationCompleted ? AuctionStatusDb.SYNC : AuctionStatusDb.PENDING;
		AuctionService auctionService = new AuctionService(context);
		auctionService.updateStatus(auctionId, status.toString());
	}
	
	private void rollbackSync(long auctionId) {
		rollbackSync(auctionId, context, getObjFile(auctionId));
	}
	
	/**
	 * Success path: the progress rows and DTO file are removed, so this auction is no longer
	 * resumable and is listed as synced.
	 */
	private void syncFinish(long auctionId) {
		paramContext.removeFromSyncingList(auctionId);
		paramContext.addToSyncedList(auctionId);
		spService.delete(auctionId);
		File objFile = getObjFile(auctionId);
		objFile.delete();
		auctionService.updateStatus(auctionId, AuctionStatusDb.SYNCED.toString());		
	}
	
	/**
	 * The stored status becomes the enum name plus the message, for example ERROR followed by ":
	 * Image does not exist for photo angle - Front". Progress rows and the DTO file are kept so a
	 * retry can resume.
	 */
	private void syncError(long auctionId, String errorMsg) {
		paramContext.removeFromSyncingList(auctionId);
		String error = AuctionStatusDb.ERROR + ": " + errorMsg;
		paramContext.addToSyncErrorList(auctionId, error);
		auctionService.updateStatus(auctionId, error);
	}
	
	/**
	 * Clearing an earlier error lets a retried auction leave the error list as soon as it is
	 * queued again.
	 */
	private static void changeToSyncWaitingStatus(AuctionService auctionService, long auctionId) {
		ParamContextSingleton.getInstance().addToSyncWaitingList(auctionId);
		ParamContextSingleton.getInstance().removeSyncError(auctionId);
		auctionService.updateStatus(auctionId, AuctionStatusDb.SYNC_WAITING.toString());
	}
	
	private void changeToSyncingStatus(long auctionId) {
		paramContext.removeFromSyncWaitingList(auctionId);
		paramContext.addToSyncingList(auctionId);
		auctionService.updateStatus(auctionId, AuctionStatusDb.SYNCING.toString());
	}
	
	/**
	 * The DTO file is keyed by auction id inside the app's private files directory.
	 */
	private File getObjFile(long auctionId) {
		return ObjectSaveUtil.getObjFile(getFilesDir(), auctionId);
	}
	
	/**
	 * Runs the staged upload for one auction. Any exception inside the staged block ends in
	 * syncError; an abort, a missing DTO or incomplete certification ends in rollbackSync.
	 */
	private void syncAuction(long auctionId) {
		String regNum = ubService.getByAuctionId(auctionId).getRegNum();
		
		AuctionSyncDto auctionSyncDto = null;
		String authToken = null;
		double latitude = 0;
		double longitude = 0;
		
		// The database already shows SYNCING here, while the singleton still lists the auction as
		// waiting until changeToSyncingStatus runs.
		auctionService.updateStatus(auctionId, AuctionStatusDb.SYNCING.toString());
		
		boolean isPreprocessingError = false;
		// Any failure to restore the DTO, such as a missing file or a wrong type, is treated as a
		// preliminary error and leads to rollback, not to the error status.
		try {			
			//read auction sync dto from hard disk
			File syncDataFile = getObjFile(auctionId);
						 
			//read syncData from file
			auctionSyncDto = (AuctionSyncDto)ObjectSaveUtil.restore(syncDataFile);
			authToken = auctionSyncDto.getAuthToken();
			latitude = auctionSyncDto.getLatitude();
			longitude = auctionSyncDto.getLongitude();
		} 
		catch (Exception e) {
			e.printStackTrace();
			isPreprocessingError = true;
		}
		
		boolean isCertificationCompleted = AuctionUtil.isCertificationCompleted(context, auctionId);
		
		//true if the user aborted the sync request
		boolean isSyncAborted = paramContext.isSyncAborted(auctionId);
		
		if (!isSyncAborted && !isPreprocessingError && isCertificationCompleted) { //if no preliminary error occured
			changeToSyncingStatus(auctionId);
	
			Boolean isSyncCompleted = false;
			String errorMsg = "";
			int statusId = 0;
			Integer bikeIdFromServer = null;
			
			try {								
				// The abort flag is checked again before the certification stage, before each
				// photo and before completion, so a user abort rolls back between network calls.
				if (paramContext.isSyncAborted(auctionId)) {
					rollbackSync(auctionId);
					return;
				}
				
				// statusId is still 0 here, so the bike id saved in the DTO by an earlier run is
				// tried first.
				if ((statusId==0)) {
					bikeIdFromServer = auctionSyncDto.getBikeIdFromServer();
				}
				
				// The bike id is looked up in order: the DTO, then the id stored in the progress
				// table by an earlier failed run, and only then a fresh POST of the parameters.
				if (bikeIdFromServer == null) {
					SyncProgress sp = spService.get(auctionId, "certification");
					bikeIdFromServer = spService.getBikeId(auctionId);
										
					if (bikeIdFromServer == null) {
						bikeIdFromServer = saveCertParams(auctionId, authToken, 
								latitude, longitude);
													
						NotificationUtil.printConsoleLog(TAG, "", regNum
								+ " - bikeIdFromServer: " + bikeIdFromServer);
					}
					else {
						NotificationUtil.printConsoleLog(TAG, "", regNum
								+ " - bikeIdFromServer: " + bikeIdFromServer);
					}
					
					// A null or 0 id counts as failure. A valid id is written back into the DTO
					// file before the certification stage is marked done, so retries reuse it.
					if (bikeIdFromServer != null && bikeIdFromServer !=0 ) {
						auctionSyncDto.setBikeIdFromServer(bikeIdFromServer);
						ObjectSaveUtil.save(getObjFile(auctionId), auctionSyncDto);
						spService.updateSyncStatus(sp.getId(), true);
					}
					else {
						throw new Exception("Error occured while saving cert params.");
					}
				}
				
				BikePhoto[] bikePhotos = bpService.getAll(auctionId);
				
				for (BikePhoto bp : bikePhotos) {
					if (paramContext.isSyncAborted(auctionId)) {
						rollbackSync(auctionId);
						return;
					}
					
					// The key is "photo - " plus the angle id; angle 7 gives "photo - 7". A
					// missing row or one already synced skips the photo, so a resumed run uploads
					// only the photos that remain.
					SyncProgress sp = spService.get(auctionId, "photo - " + bp.getPhotoAngleId());
					if ((sp!=null) && (!sp.isSynced())) {
						PhotoAngle pa = paService.get(bp.getPhotoAngleId());
						
						String photoFilePath = bp.getPhotoFilePath();
						boolean isPhotoExists = (photoFilePath != null && new File(photoFilePath).exists()) ? true : false;
						
						boolean skipPhotoSync = false;
	
						boolean isMandatoryPhoto = (isBankRole) ? pa.isMandatoryForRepo() : pa.isMandatory();
						//optional photos that were not taken are skipped
						if ((!isMandatoryPhoto) && (!isPhotoExists)) {
							skipPhotoSync = true;
						}
						
						Integer photoIdFromServer = null;
						if (!skipPhotoSync) {
							// A mandatory photo whose file is missing stops the whole sync with
							// this message as the error status.
							if (!isPhotoExists) {
								throw new Exception("Image does not exist for photo angle - " + 
										pa.getName());
							}
							
							photoIdFromServer = uploadPhoto(
									bikeIdFromServer, 
									bp.getPhotoAngleId(), 
									new File(bp.getPhotoFilePath()), authToken);
							NotificationUtil.printConsoleLog(TAG, "", regNum
									+ " - photoAngle: " + pa.getName() + ", photoIdFromServer: " + photoIdFromServer);
							
							if (photoIdFromServer == null || photoIdFromServer == 0) {
								throw new Exception("Error occured while uploading photo angle id " + bp.getPhotoAngleId());
							}
						}
						// Skipped optional photos are marked synced as well, so later runs do not
						// check them again.
						spService.updateSyncStatus(sp.getId(), true);
					}	
				}
				
				if (paramContext.isSyncAborted(auctionId)) {
					rollbackSync(auctionId);
					return;
				}
				
				SyncProgress sp = spService.get(auctionId, "sync-completed");
				if ((sp != null) && (!sp.isSynced())) {
					isSyncCompleted = syncComplete(bikeIdFromServer, authToken);
					NotificationUtil.printConsoleLog(TAG, "", regNum
							+ ": isSyncCompleted: " + isSyncCompleted);
					
					// A null response, which means no body, and a false response both count as
					// failure of the final stage.
					if (isSyncCompleted == null || !isSyncCompleted) {
						throw new Exception("Error occured during sync complete request");
					}				
					spService.updateSyncStatus(sp.getId(), true);
				}	
			} 
			catch (Exception ex) {	
				ex.printStackTrace();
				errorMsg = ex.getMessage();
			}	
			
			if (isSyncCompleted != null && isSyncCompleted) {
				syncFinish(auctionId);
			}
			else {
				// Keeping the server bike id in the progress table means a retry skips the
				// parameter POST even if the DTO was never updated.
				if (bikeIdFromServer != null && bikeIdFromServer != 0) {
					spService.setBikeId(auctionId, bikeIdFromServer);
				}
				syncError(auctionId, errorMsg);
			}
			
		} 
		else {
			rollbackSync(auctionId);
		}			
	}


	/**
	 * Builds the role-specific JSON, overwrites the coordinates with those from the DTO, and POSTs
	 * it. A 200 body is parsed as the bike id. A duplicate-registration error is treated as
	 * success by taking the existing id from inside the parentheses; for example, "Duplicate
	 * Registration number (1234)" returns 1234.
	 */
	private Integer saveCertParams(long auctionId, String authToken,
			double latitude, double longitude) throws Exception{
		String syncUrl = "http://app.example:8080/usedbikes/auctions/params";		
		final JSONObject jobj;
		if (isBankRole) {
			jobj = getRepoJsonObj(auctionId);
		}
		else {
			jobj = getJsonObj(auctionId);
		}
		NotificationUtil.printConsoleLog(TAG , "Auction JSON", jobj.toString());
		
		try {
			// The values are stored as strings, for example 12.5 becomes "12.5". Failures here are
			// only logged, and the request is still sent.
			jobj.put(LATITUDE, "" + latitude);
			jobj.put(LONGITUDE, "" + longitude);
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		
		Integer bikeIdFromServer;
		URL url = new URL(syncUrl);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.addRequestProperty("x-auth-token", authToken);
		// getOutputStream already opens the connection, so the later connect call has no effect.
		OutputStream os = conn.getOutputStream();	
		os.write(jobj.toString().getBytes());
		os.close();
		conn.connect();
		
		if (conn.getResponseCode() == 200) {
			String bikeIdStr = IoUtil.readStream(conn.getInputStream());		
			// A body that is not an integer throws NumberFormatException, which syncAuction
			// records as the error message.
			bikeIdFromServer = Integer.parseInt(bikeIdStr);
		}
		else {
			String error = IoUtil.readError(conn.getErrorStream());
			String duplicateRegNumError = "Duplicate Registration number";
			// The prefix match ignores case. Any other error text becomes the exception message.
			if (error.toLowerCase().startsWith(duplicateRegNumError.toLowerCase())) {
				//registration number already exists on the server:
				//extract id from the error msg returned
				String bikeIdFromServerStr = error.substring(error.indexOf("(") + 1, error.indexOf(")"));
				bikeIdFromServer = Integer.parseInt(bikeIdFromServerStr);		
			}
			else {
				throw new Exception(error);
			}			
		}
		return bikeIdFromServer;
	}	

	/**
	 * Sends the photo as a multipart form with one "file" part, and parses a 200 body as the
	 * server photo id. Any other status throws with the server's error text.
	 */
	private Integer uploadPhoto(int usedBikeId, long photoAngleId, File photoFile, String authToken) throws Exception{
		Integer photoIdFromServer;		
		String uploadUrl = "http://app.example:8080/usedbikes/" + usedBikeId + "/auctions/photos/angles/" + photoAngleId;		
		URL url = new URL(uploadUrl);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Connection", "Keep-Alive");
		
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("file", new FileBody(photoFile));
		
		// HttpURLConnection does not know the multipart framing, so the length and the content
		// type, including its boundary, are copied from the entity.
		conn.addRequestProperty("Content-length", entity.getContentLength()+"");
		conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
		conn.addRequestProperty("x-auth-token", authToken);

		OutputStream os = conn.getOutputStream();
		entity.writeTo(conn.getOutputStream());
		os.close();
		conn.connect();
		
		if (conn.getResponseCode() != 200) {
			String error = IoUtil.readError(conn.getErrorStream());
			throw new Exception(error);
		}
				
		String photoIdStr = IoUtil.readStream(conn.getInputStream());		
		photoIdFromServer = Integer.parseInt(photoIdStr);
		
		return photoIdFromServer;
	}
	
	/**
	 * Sends a PUT with no body to mark the upload finished. Boolean.parseBoolean makes any text
	 * other than "true" (in any case) false, and a null response gives null.
	 */
	private Boolean syncComplete(int usedBikeId, String authToken) throws Exception{
		String uploadUrl = "http://app.example:8080/usedbikes/" + usedBikeId + "/auctions/uploaded";		
		URL url = new URL(uploadUrl);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("PUT");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.addRequestProperty("x-auth-token", authToken);
		conn.connect();

		if (conn.getResponseCode() != 200) {
			String error = IoUtil.readError(conn.getErrorStream());
			throw new Exception(error);
		}
				
		String response = IoUtil.readStream(conn.getInputStream());
		return (response==null) ? null : Boolean.parseBoolean(response); 
	}
	
	/**
	 * Builds the dealer payload from the auction's saved UI-state JSON. Required keys use the getX
	 * methods, which throw JSONException; the exception is only printed, so the partly filled
	 * object is still returned and sent. Optional keys default to variantId 0, isBankNOCAvailable
	 * false and empty comments.
	 */
	private JSONObject getJsonObj(long auctionId){
		Auction auction = auctionService.get(auctionId);
		JSONObject result = new JSONObject();
		try {
			result.put("latitude", paramContext.getLatitude());
			result.put("longitude", paramContext.getLongitude());
			
			JSONObject uiStateObj = new JSONObject(auction.getUiState());
			
			result.put("customerName", uiStateObj.getString("customerName"));
			// The mobile number is read and sent as a long.
			result.put("customerMobileNo", uiStateObj.getLong("mobileNum"));
			result.put("bikeId", uiStateObj.getInt("modelId"));
			result.put("variantId", uiStateObj.optInt("variantId", 0));
			result.put("year", uiStateObj.getInt("year"));
			result.put("registrationNumber", uiStateObj.getString("regNum"));
			result.put("kmRun", uiStateObj.getInt("kmRun"));
			result.put("ownersCount", uiStateObj.getInt("numOfOwners"));
			result.put("rcStatus", uiStateObj.getString("rcStatus"));
			result.put("isInsuranceValid", uiStateObj.getBoolean("isInsuranceValid"));
			result.put("isHypothecated", uiStateObj.getBoolean("isHypothecated"));
			result.put("isBankNOCAvailable", uiStateObj.optBoolean("isBankNOCAvailable", false));			
			result.put("postedSalePrice", uiStateObj.getDouble("price"));	
			
			result.put("comments", uiStateObj.optString("comments", ""));
			
			JSONArray jArray = getCertParamsJArray(auctionId);
			result.put("usedBikeCertificationDetails", jArray);			
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * The repo payload has no customer fields. kmRun, rcStatus, parkingCharge and price are added
	 * only when present, while isBikeStarted is required.
	 */
	private JSONObject getRepoJsonObj(long auctionId) {
		Auction auction = auctionService.get(auctionId);
		JSONObject result = new JSONObject();
		try {
			result.put("latitude", paramContext.getLatitude());
			result.put("longitude", paramContext.getLongitude());
			
			JSONObject uiStateObj = new JSONObject(auction.getUiState());
			
			result.put("bikeId", uiStateObj.getInt("modelId"));
			result.put("variantId", uiStateObj.optInt("variantId", 0));
			result.put("year", uiStateObj.getInt("year"));
			result.put("registrationNumber", uiStateObj.getString("regNum"));
			if (uiStateObj.has("kmRun")) {
				result.put("kmRun", uiStateObj.getInt("kmRun"));
			}
			
			if (uiStateObj.has("rcStatus")) {
				result.put("rcStatus", uiStateObj.getString("rcStatus"));
			}
			if (uiStateObj.has("parkingCharge")) {
				result.put("parkingCharge", uiStateObj.getString("parkingCharge"));
			}
			if (uiStateObj.has("price")) {
				result.put("postedSalePrice", uiStateObj.getDouble("price"));	
			}
			
			result.put("comments", uiStateObj.optString("comments", ""));
			
			result.put("isBikeStarted", uiStateObj.getBoolean("isBikeStarted"));
			
			JSONArray jArray = getCertParamsJArray(auctionId);
			result.put("usedBikeCertificationDetails", jArray);			
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Lists the certification options selected for the auction as id pairs. For a bank role with a
	 * bike that did not start, only params whose ids appear in cpService.getAll(false) are kept.
	 */
	private JSONArray getCertParamsJArray(long auctionId) throws JSONException {
		Auction auction = auctionService.get(auctionId);
		JSONObject uiStateObj = new JSONObject(auction.getUiState());
		boolean isBikeStarted = uiStateObj.getBoolean("isBikeStarted");

		// The role is read again from the singleton here, not from the field set in the
		// constructor.
		boolean isBankRole = AuthTokenSingleton.getInstance().isBankRole();
		
		//for bank role with a bike that did not start, only the listed params are sent
		boolean skipCertParams = (isBankRole && !isBikeStarted) ? true : false;
		
		CertificationParam[] certParams = cpService.getAll(false);
		List<Long> damgedPartsParamsIds = new ArrayList<>();
		for (CertificationParam certParam : certParams) {
			damgedPartsParamsIds.add(certParam.getId());
		}				
		
		JSONArray jArray = new JSONArray();
		
		BikeCertificationParam[] bcpArray = bcpService.getSelected(auctionId);
		
		for (BikeCertificationParam bcp : bcpArray) {
			
			// Equivalent to "not skipping, or the param id is in the allowed list".
			if (!skipCertParams || (skipCertParams && damgedPartsParamsIds.contains(bcp.getParamId()))) {
				JSONObject jobj = new JSONObject();
				jobj.put("certificationParamId", bcp.getParamId());
				jobj.put("paramOptionId", bcp.getOptionId());
				jArray.put(jobj);
			}

		}
		
		return jArray;
	}

}
