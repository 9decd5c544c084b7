/*
 * Defines the app's local SQLite schema and hands out one shared SQLiteOpenHelper for it.
 * SQLiteOpenHelper calls onConfigure on each open, then onCreate when the file is new, or
 * onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION. Both version
 * paths go through recreate, which drops every table and rebuilds the empty schema through
 * onCreate, so any version change discards stored rows. Foreign keys with ON DELETE CASCADE tie
 * most tables to Auction, AuctionReport, BidReport and the certification tables, and they only
 * take effect because onConfigure switches enforcement on.
 */
package lorvotro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.BaseColumns;

import lorvotro.util.NotificationUtil;

public class DataBaseHelper extends SQLiteOpenHelper {

	public static final String TAG = "DataBaseHelper";

	/**
	 * Name of the database file passed to the superclass; a different name would make the helper
	 * open a separate, empty database.
	 */
	public static final String DATABASE_NAME = "doseatdealerapp";
	/**
	 * When this differs from the version stored in the file, onUpgrade or onDowngrade runs and
	 * both wipe all tables; for example raising 5 to 6 empties local data on the next open.
	 */
	public static final int DATABASE_VERSION = 5;

	// Insurance
	public static final String SYNC_INSURANCE_TABLE = "SyncInsurance";

	// SQL statement to create the UsedBike table
	private static final String CREATE_USED_BIKE_TABLE = "CREATE TABLE UsedBike (id INTEGER PRIMARY KEY, regNum TEXT, year INTEGER, modelId INTEGER, variantId INTEGER, kmRun INTEGER, numOfOwners INTEGER, rcStatus TEXT, insuranceStatus BOOLEAN NOT NULL CHECK (insuranceStatus IN (0,1)), hypothecationStatus BOOLEAN NOT NULL CHECK (hypothecationStatus IN (0,1)), bankNocStatus BOOLEAN NOT NULL CHECK (bankNocStatus IN (0,1)), price REAL, isCompleted BOOLEAN NOT NULL CHECK (isCompleted IN (0,1)), auctionId INTEGER, FOREIGN KEY (auctionId) REFERENCES Auction (id) ON DELETE CASCADE)";

	/**
	 * Parent of Customer, UsedBike, bike_photos, bike_certification_param and UserAuctionMapping,
	 * so deleting an Auction row cascades into all five.
	 */
	private static final String CREATE_AUCTION_TABLE = "CREATE TABLE Auction (id INTEGER PRIMARY KEY, status TEXT, uiState TEXT, validityInfo TEXT, lastUpdated INTEGER)";
	private static final String CREATE_AUCTION_REPORT_TABLE = "CREATE TABLE AuctionReport (id INTEGER PRIMARY KEY, sellerUserName TEXT, regNum TEXT, endTime INTEGER, auctionStatus TEXT, brandName TEXT, bikeName TEXT, year INTEGER, bidJarrayStr TEXT, photoJarrayStr TEXT, numBids INTEGER)";

	/**
	 * Columns mirror the fields of BidReport; changing one side means changing the other.
	 */
	private static final String CREATE_BID_REPORT_TABLE = "CREATE TABLE BidReport (id INTEGER PRIMARY KEY, basicDetails TEXT, photos TEXT, certificationDetails TEXT, category TEXT)";

	private static final String CREATE_CUSTOMER_TABLE = "CREATE TABLE Customer (id INTEGER PRIMARY KEY, name TEXT, mobileNumber INTEGER, isCompleted BOOLEAN NOT NULL CHECK (isCompleted IN (0,1)), auctionId INTEGER, FOREIGN KEY (auctionId) REFERENCES Auction (id) ON DELETE CASCADE)";
	/**
	 * Column names here must stay equal to the constants in the SyncInsurance contract class
	 * below.
	 */
	private static final String CREATE_SYNC_INSURANCE_TABLE = "CREATE TABLE SyncInsurance (id INTEGER PRIMARY KEY,reg_no TEXT,rc_path TEXT,rc_status TEXT,id1_path TEXT,id1_status TEXT,id2_path TEXT,id2_status TEXT,last_updated TEXT)";
	private static final String CREATE_SYNC_INSURANCE_TRANSFER_PROGRESS_TABLE = "CREATE TABLE SyncInsuranceTransferProgress (id INTEGER PRIMARY KEY, reg_no TEXT, rc_path TEXT, previous_insurance_path TEXT, rc_upload_status TEXT, previous_insurance_upload_status TEXT, last_updated TEXT)";

	private static final String CREATE_BIKE_MODELS_TABLE = "CREATE TABLE bike_model (bm_id INTEGER PRIMARY KEY, bm_name TEXT)";

	/**
	 * Deleting a bike_model row removes its variants through the cascade.
	 */
	private static final String CREATE_BIKE_VARIANTS_TABLE = "CREATE TABLE bike_variant (bv_id INTEGER PRIMARY KEY, bv_name TEXT, bv_model_id INTEGER, FOREIGN KEY(bv_model_id) REFERENCES bike_model(bm_id) ON DELETE CASCADE)";

	private static final String CREATE_LAST_UPDATED_TABLE = "CREATE TABLE last_updated (lu_id INTEGER PRIMARY KEY, lu_key TEXT, lu_time_in_ms INTEGER)";

	/**
	 * Only the two repo flags have DEFAULT 1, so an insert may omit them; the other flags are NOT
	 * NULL with no default and must be given.
	 */
	private static final String CREATE_PHOTO_ANGLE_TABLE = "CREATE TABLE photo_angle (pa_id INTEGER PRIMARY KEY, pa_name TEXT, pa_is_mandatory BOOLEAN NOT NULL CHECK (pa_is_mandatory IN (0,1)), pa_priority INTEGER, pa_is_active BOOLEAN NOT NULL CHECK (pa_is_active IN (0,1)), pa_is_active_for_repo BOOLEAN NOT NULL CHECK (pa_is_active_for_repo IN (0,1)) DEFAULT 1, pa_is_mandatory_for_repo BOOLEAN NOT NULL CHECK (pa_is_mandatory_for_repo IN (0,1)) DEFAULT 1)";

	private static final String CREATE_BIKE_PHOTOS_TABLE = "CREATE TABLE bike_photos (bp_id INTEGER PRIMARY KEY, bp_bike_id INTEGER, bp_photo_angle_id INTEGER, bp_photo_path TEXT, FOREIGN KEY(bp_bike_id) REFERENCES Auction(id) ON DELETE CASCADE)";

	private static final String CREATE_CERTIFICATION_CATEGORIES_TABLE = "CREATE TABLE certification_categories (cc_id INTEGER PRIMARY KEY, cc_name TEXT, cc_default_certification BOOLEAN NOT NULL CHECK (cc_default_certification IN (0,1)))";

	private static final String CREATE_CERTIFICATION_PARAMS_TABLE = "CREATE TABLE certification_params (cp_id INTEGER PRIMARY KEY, cp_name TEXT, cp_category_id INTEGER, cp_is_cert_param BOOLEAN NOT NULL CHECK (cp_is_cert_param IN (0,1)), FOREIGN KEY(cp_category_id) REFERENCES certification_categories(cc_id) ON DELETE CASCADE)";

	private static final String CREATE_CERTIFICATION_PARAM_OPTION_TABLE = "CREATE TABLE certification_param_option (cpo_id INTEGER PRIMARY KEY, cpo_name TEXT, cpo_is_default BOOLEAN NOT NULL CHECK (cpo_is_default IN (0,1)), cpo_param_id INTEGER, FOREIGN KEY(cpo_param_id) REFERENCES certification_params(cp_id) ON DELETE CASCADE)";

	/**
	 * Links an Auction row to a certification parameter and the chosen option; removing any of the
	 * three parent rows removes the link.
	 */
	private static final String CREATE_BIKE_CERTIFICATION_PARAM_TABLE = "CREATE TABLE bike_certification_param (bcp_id INTEGER PRIMARY KEY, bcp_bike_id INTEGER, bcp_param_id INTEGER, bcp_option_id INTEGER, FOREIGN KEY(bcp_bike_id) REFERENCES Auction(id) ON DELETE CASCADE, FOREIGN KEY(bcp_param_id) REFERENCES certification_params(cp_id) ON DELETE CASCADE, FOREIGN KEY(bcp_option_id) REFERENCES certification_param_option(cpo_id) ON DELETE CASCADE)";

	/**
	 * auctionId here carries no foreign key, so these rows are not removed when their Auction row
	 * is deleted.
	 */
	private static final String CREATE_SYNC_PROGRESS_TABLE = "CREATE TABLE SyncProgress (id INTEGER PRIMARY KEY, auctionId INTEGER, component TEXT, filePath TEXT, isSynced BOOLEAN NOT NULL CHECK (isSynced IN (0,1)))";

	/**
	 * Each mapping table ties a mobile number to an Auction, AuctionReport or BidReport row and is
	 * cleared by cascade when that row is deleted.
	 */
	private static final String CREATE_USER_AUCTION_MAPPING_TABLE = "CREATE TABLE UserAuctionMapping (id INTEGER PRIMARY KEY, mobileNumber INTEGER, auctionId INTEGER, FOREIGN KEY (auctionId) REFERENCES Auction (id) ON DELETE CASCADE)";
	private static final String CREATE_USER_AUCTION_REPORT_MAPPING_TABLE = "CREATE TABLE UserAuctionReportMapping (id INTEGER PRIMARY KEY, mobileNumber INTEGER, auctionReportId INTEGER, FOREIGN KEY (auctionReportId) REFERENCES AuctionReport (id) ON DELETE CASCADE)";
	private static final String CREATE_USER_BID_REPORT_MAPPING_TABLE = "CREATE TABLE UserBidReportMapping (id INTEGER PRIMARY KEY, mobileNumber INTEGER, bidReportId INTEGER, FOREIGN KEY (bidReportId) REFERENCES BidReport (id) ON DELETE CASCADE)";

	// SQL statements to drop the tables
	private static final String DROP_USED_BIKE_TABLE = "DROP TABLE IF EXISTS UsedBike";

	private static final String DROP_LAST_UPDATED_TABLE = "DROP TABLE last_updated";
	private static final String DROP_BIKE_MODELS_TABLE = "DROP TABLE IF EXISTS bike_model";
	private static final String DROP_BIKE_VARIANTS_TABLE = "DROP TABLE IF EXISTS bike_variant";
	private static final String DROP_AUCTION_TABLE = "DROP TABLE IF EXISTS Auction";

	private static final String DROP_AUCTION_REPORT_TABLE = "DROP TABLE IF EXISTS AuctionReport";

	private static final String DROP_BID_REPORT_TABLE = "DROP TABLE IF EXISTS BidReport";

	private static final String DROP_CUSTOMER_TABLE = "DROP TABLE IF EXISTS Customer";
	private static final String DROP_SYNC_INSURANCE_TABLE = "DROP TABLE IF EXISTS SyncInsurance";
	private static final String DROP_SYNC_INSURANCE_TRANSFER_PROGRESS_TABLE = "DROP TABLE IF EXISTS SyncInsuranceTransferProgress";
	private static final String DROP_PHOTO_ANGLE_TABLE = "DROP TABLE IF EXISTS photo_angle";
	private static final String DROP_BIKE_PHOTOS_TABLE = "DROP TABLE IF EXISTS bike_photos";
	private static final String DROP_CERTIFICATION_CATEGORIES_TABLE = "DROP TABLE IF EXISTS certification_categories";
	private static final String DROP_CERTIFICATION_PARAMS_TABLE = "DROP TABLE IF EXISTS certification_params";
	private static final String DROP_CERTIFICATION_PARAM_OPTION_TABLE = "DROP TABLE IF EXISTS certification_param_option";
	private static final String DROP_BIKE_CERTIFICATION_PARAM_TABLE = "DROP TABLE IF EXISTS bike_certification_param";
	private static final String DROP_SYNC_PROGRESS_TABLE = "DROP TABLE IF EXISTS SyncProgress";

	private static final String DROP_USER_AUCTION_MAPPING_TABLE = "DROP TABLE IF EXISTS UserAuctionMapping";

	private static final String DROP_USER_AUCTION_REPORT_MAPPING_TABLE = "DROP TABLE IF EXISTS UserAuctionReportMapping";
	private static final String DROP_USER_BID_REPORT_MAPPING_TABLE = "DROP TABLE IF EXISTS UserBidReportMapping";

	/**
	 * Runs for a database that has no stored version yet, and from recreate; each CREATE TABLE
	 * lacks IF NOT EXISTS, so it fails if a table with that name already exists.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(CREATE_BIKE_MODELS_TABLE);

		db.execSQL(CREATE_BIKE_VARIANTS_TABLE);

		db.execSQL(CREATE_LAST_UPDATED_TABLE);

		db.execSQL(CREATE_AUCTION_TABLE);

		db.execSQL(CREATE_CUSTOMER_TABLE);

		db.execSQL(CREATE_USED_BIKE_TABLE);

		db.execSQL(CREATE_BIKE_CERTIFICATION_PARAM_TABLE);

		db.execSQL(CREATE_CERTIFICATION_PARAM_OPTION_TABLE);

		db.execSQL(CREATE_CERTIFICATION_PARAMS_TABLE);

		db.execSQL(CREATE_CERTIFICATION_CATEGORIES_TABLE);

		db.execSQL(CREATE_PHOTO_ANGLE_TABLE);

		db.execSQL(CREATE_BIKE_PHOTOS_TABLE);

		db.execSQL(CREATE_SYNC_PROGRESS_TABLE);

		db.execSQL(CREATE_SYNC_INSURANCE_TRANSFER_PROGRESS_TABLE);

		db.execSQL(CREATE_SYNC_INSURANCE_TABLE);

		db.execSQL(CREATE_AUCTION_REPORT_TABLE);

		db.execSQL(CREATE_USER_AUCTION_MAPPING_TABLE);

		db.execSQL(CREATE_USER_AUCTION_REPORT_MAPPING_TABLE);

		db.execSQL(CREATE_BID_REPORT_TABLE);

		db.execSQL(CREATE_USER_BID_REPORT_MAPPING_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Logs the old and new version numbers before the tables are dropped.
		NotificationUtil.printConsoleLog(TAG, "----- in onUpgrade() old db version: " + oldVersion
				+ ". New db verison: " + newVersion, "");

		// finally recreate all tables
		recreate(db);

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper's default onDowngrade throws; overriding it lets an older app version
		// reopen a newer file by rebuilding it empty.
		recreate(db);
	}

	// drop old tables and create new
	private void recreate(SQLiteDatabase db) {
		// Every table created in onCreate must also be dropped here, otherwise the onCreate call
		// at the end fails on the surviving table.
		db.execSQL(DROP_BIKE_MODELS_TABLE);
		db.execSQL(DROP_BIKE_VARIANTS_TABLE);
		db.execSQL(DROP_LAST_UPDATED_TABLE);
		db.execSQL(DROP_AUCTION_TABLE);
		db.execSQL(DROP_CUSTOMER_TABLE);
		db.execSQL(DROP_USED_BIKE_TABLE);
		db.execSQL(DROP_BIKE_CERTIFICATION_PARAM_TABLE);
		db.execSQL(DROP_CERTIFICATION_PARAM_OPTION_TABLE);
		db.execSQL(DROP_CERTIFICATION_PARAMS_TABLE);
		db.execSQL(DROP_CERTIFICATION_CATEGORIES_TABLE);
		db.execSQL(DROP_PHOTO_ANGLE_TABLE);
		db.execSQL(DROP_BIKE_PHOTOS_TABLE);
		db.execSQL(DROP_SYNC_PROGRESS_TABLE);
		db.execSQL(DROP_SYNC_INSURANCE_TRANSFER_PROGRESS_TABLE);
		db.execSQL(DROP_SYNC_INSURANCE_TABLE);
		db.execSQL(DROP_AUCTION_REPORT_TABLE);
		db.execSQL(DROP_USER_AUCTION_MAPPING_TABLE);
		db.execSQL(DROP_USER_AUCTION_REPORT_MAPPING_TABLE);
		db.execSQL(DROP_BID_REPORT_TABLE);
		db.execSQL(DROP_USER_BID_REPORT_MAPPING_TABLE);

		// Recreates all tables empty; rows are not carried over from the dropped tables.
		onCreate(db);
	}

	// Enables foreign key constraints, using the PRAGMA before API 16
	@Override
	public void onConfigure(SQLiteDatabase db) {
		// onConfigure runs on every open before onCreate, onUpgrade and onOpen, so the ON DELETE
		// CASCADE rules hold for all later statements; SQLite leaves foreign keys off by default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			db.setForeignKeyConstraintsEnabled(true);
		} else {
			db.execSQL("PRAGMA foreign_keys=ON");
		}
	}

	/**
	 * Generic singelton of database helper
	 */
	public static synchronized DataBaseHelper getHelper(Context context) {
		// The method is synchronized so concurrent first calls still build one helper; the Context
		// of the first call is kept and later contexts are ignored.
		if (null == instance) {

			instance = new DataBaseHelper(context);

		}
		return instance;
	}

	private static DataBaseHelper instance;

	/**
	 * Constructor private for Singelton
	 */
	private DataBaseHelper(Context context) {
		// Null factory gives the default cursors; the database file itself is opened later by
		// SQLiteOpenHelper, not here.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Contract for SyncInsurance Table
	public final class SyncInsurance implements BaseColumns {

		/**
		 * BaseColumns adds _ID, which is "_id", but this table's key column is "id", so queries
		 * should use COLUMN_ID.
		 */
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_REG_NO = "reg_no";
		public static final String COLUMN_RC_PATH = "rc_path";
		public static final String COLUMN_RC_STATUS = "rc_status";

		public static final String COLUMN_ID1_PATH = "id1_path";
		public static final String COLUMN_ID1_STATUS = "id1_status";
		public static final String COLUMN_ID2_PATH = "id2_path";
		public static final String COLUMN_ID2_STATUS = "id2_status";

		public static final String COLUMN_LAST_UPDATED = "last_updated";

	}

}
