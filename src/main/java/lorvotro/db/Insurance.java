/*
 * Holds one insurance record in memory: a registration number, file paths and status strings for
 * an RC photo, a previous insurance photo and two ID files, plus an id and a last-updated value,
 * all set and read through plain accessors without checks.
 */
package lorvotro.db;

public class Insurance {

	String photoRCPath, regNo, previousInsurancePhotoPath,
			RCUploadstatus, previousInsuranceUploadStatus;

	/**
	 * lastUpdated is a long, while the last_updated columns in DataBaseHelper are TEXT, so code
	 * moving values between them has to convert.
	 */
	long id, lastUpdated;

	/**
	 * The id1 and id2 paths and statuses line up with the id1_path, id1_status, id2_path and
	 * id2_status columns of the SyncInsurance table.
	 */
	String id1Path;
	String id2Path;

	String id1Status;

	String id2Status;

	public String getId1Status() {
		return id1Status;
	}

	public void setId1Status(String id1Status) {
		this.id1Status = id1Status;
	}

	public String getId2Status() {
		return id2Status;
	}

	public void setId2Status(String id2Status) {
		this.id2Status = id2Status;
	}

	public String getId1Path() {
		return id1Path;
	}

	public void setId1Path(String id1Path) {
		this.id1Path = id1Path;
	}

	public String getId2Path() {
		return id2Path;
	}

	public void setId2Path(String id2Path) {
		this.id2Path = id2Path;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPhotoRCPath() {
		return photoRCPath;
	}

	public void setPhotoRCPath(String photoRCPath) {
		this.photoRCPath = photoRCPath;
	}

	public String getPreviousInsurancePhotoPath() {
		return previousInsurancePhotoPath;
	}

	public void setPreviousInsurancePhotoPath(
			String previousInsurancePhotoPath) {
		this.previousInsurancePhotoPath = previousInsurancePhotoPath;
	}

	public String getRegNo() {
		return regNo;
	}

	public void setRegNo(String regNo) {
		this.regNo = regNo;
	}

	public String getRCUploadstatus() {
		return RCUploadstatus;
	}

	public void setRCUploadstatus(String RCUploadstatus) {
		this.RCUploadstatus = RCUploadstatus;
	}

	public String getPreviousInsuranceUploadStatus() {
		return previousInsuranceUploadStatus;
	}

	public void setPreviousInsuranceUploadStatus(
			String previousInsuranceUploadStatus) {
		this.previousInsuranceUploadStatus = previousInsuranceUploadStatus;
	}

}
