/*
 * Runs the first step of creating or editing an auction: it collects customer details and the
 * bike's model, variant, year, registration number, price, odometer reading, owners and document
 * statuses, then checks and saves them. onCreate binds the views, fills the spinners, attaches
 * listeners and restores the form, either from the autosave JSON in SharedPreferences or from the
 * UI state stored with the auction in the database. onPause autosaves the form to preferences, or
 * clears them once saveDetails has written to the database. Each isXValid method builds an error
 * for one field, blanks it when that field is hidden, records the result in the shared
 * validityJobj and errors, and sets the field's border. saveDetails stores the UI state and
 * validity on the auction, refreshes certification categories from the server when online and the
 * cached copy has expired, and then opens the next screen, which depends on whether the bike
 * started.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import lorvotro.apiclient.GetDataFromServer;
import lorvotro.db.Auction;
import lorvotro.db.BikeModel;
import lorvotro.db.BikeVariant;
import lorvotro.doseatdealerapp.R;
import lorvotro.enums.AuctionStatusDb;
import lorvotro.service.AuctionService;
import lorvotro.service.BikeModelService;
import lorvotro.service.BikeVariantService;
import lorvotro.service.CertificationCategoryService;
import lorvotro.service.CertificationParamService;
import lorvotro.service.CertificationparamOptionService;
import lorvotro.service.CustomerService;
import lorvotro.service.LastUpdatedService;
import lorvotro.service.UsedBikeService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.AppExceptionHandler;
import lorvotro.util.NetworkState;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuctionBasicInfoActivity extends LorvotroBaseActivity {
	
	/**
	 * Placeholder labels that sit at position 0 of the spinners. The validators treat position 0,
	 * or an item that is not a number, as no selection.
	 */
	public static final String OWNERS_STR = "No. of Owners";
	public static final String RC_STATUS_STR = "RC Status";
	public static final String INSURANCE_STR = "Insurance Status";
	public static final String HYPOTHECATED_STR = "Is Hypothecated";
	public static final String NOC_STR = "Is Bank NOC Available";
	public static final String YEAR_STR = "Manufacture Year";
	public static final String VARIANT_STR = "Variant";
	
	/**
	 * The index order is part of the saved format. saveUiState writes these entries by selected
	 * position, and position 1 is what turns the boolean flags (valid, hypothecated, NOC
	 * available) true. Owners are saved as the position itself, so "4+" is stored as 5.
	 */
	final String[] OWNERS = {OWNERS_STR, "1", "2", "3", "4", "4+"};
	final String[] RC_STATUS = {RC_STATUS_STR, "ORIGINAL", "PHOTOCOPY", "NA"};
	final String[] INSURANCE_STATUS = {INSURANCE_STR, "Valid", "Invalid"};
	final String[] HYPOTHECATION_STATUS = {HYPOTHECATED_STR, "Yes", "No"};
	final String[] NOC = {NOC_STR,"Yes", "No"};
	
	/**
	 * Name of the private preferences file that holds the autosave. New auctions (id 0) and
	 * existing ones are kept under the two separate keys below.
	 */
	public static final String AUTO_SAVE = "autoSaveBasicInfo";
	public static final String NEW_AUCTION_AUTOSAVE_OBJ = "newAuctionAutosaveObj";
	public static final String PENDING_DATA_AUTOSAVE_OBJ = "pendingDataAutosaveObj";
	
    SharedPreferences preferences;
	
	boolean isBankUser;
	boolean isEditingDisabled = false;
	/**
	 * Maps model name to id and is rebuilt by loadModels. An exact key match is the only test of a
	 * valid model, and saveUiState uses it to attach modelId.
	 */
	Map<String, Long> modelIdMap = new HashMap<String, Long>();
	Map<String, Long> variantIdMap = new HashMap<String, Long>();
    /**
     * Rebuilt by setValidityInfo. Each validator puts its field key as true or false here and
     * appends its message to errors.
     */
    JSONObject validityJobj = new JSONObject();
	JSONArray errors = null;
	/**
	 * Allowed manufacture years run from the current year back 20 years, which is 21 selectable
	 * years.
	 */
	Integer maxYear = Calendar.getInstance().get(Calendar.YEAR);
	Integer minYear = maxYear - 20;
	long auctionId = 0L;
	/**
	 * Stays null when the intent had no isAppRestarted extra. The restore logic in onCreate treats
	 * null like true.
	 */
	Boolean isAppRestarted = null;
	/**
	 * Set by saveDetails after the database update, so that onPause clears the autosave instead of
	 * writing it again.
	 */
	boolean isDataSavedInDb = false;
	/**
	 * When false, validators still record errors but draw the normal border instead of the error
	 * border.
	 */
	boolean isDisplayErrors = true;
	/**
	 * Set on the first user interaction. Spinner listeners validate only after that, so the
	 * selection callbacks fired while adapters are set up and state is restored do not run
	 * validation.
	 */
	boolean userIsInteracting = false;
	
	String authToken;
	UsedBikeService ubService;
	AuctionService auctionService;
	CustomerService custService;
	BikeModelService bmService;
	BikeVariantService bvService;
	LastUpdatedService luService;
	CertificationCategoryService ccService;
	CertificationParamService cpService;
	CertificationparamOptionService cpoService;
	ParamContextSingleton paramContext;
	
	/**
	 * These flags gate validation in the variant and NOC selection listeners. They are set on
	 * focus, on model pick and on hypothecation change.
	 */
	boolean validateNoc;
	boolean validateVariant;
	
	TextView infoMsgView;
	TextView breadcrumbView;
	/**
	 * Chooses the next activity in startNextActivity. When false, saveDetails also resets the
	 * certification parameter validity.
	 */
	boolean isBikeStarted = true;	
	Switch bikeStartedView;
	EditText customerNameView;
	EditText mobileNumberView;
	EditText priceView;
	EditText etParkingCharge;
	AutoCompleteTextView modelView;
	Spinner variantView;
	Spinner yearView;
	EditText regNumView;
	EditText orView;
	Spinner ownersView;
	Spinner rcStatusView;
	Spinner insuranceView;
	Spinner hsView;
	Spinner nocView;
	Button nextBtn;
	
	LinearLayout widgetsLayout;
	LinearLayout bikeStartedLayout;
	LinearLayout customerDetailsLayout;
	LinearLayout customerNameLayout;
	LinearLayout mobileNumLayout;
	LinearLayout modelLayout;
	LinearLayout variantLayout;
	LinearLayout yearLayout;
	LinearLayout regNumLayout;
	LinearLayout priceLayout;
	LinearLayout orLayout;
	LinearLayout parkingChargeLayout;
	LinearLayout ownersLayout;
	LinearLayout rcStatusLayout;
	LinearLayout insuranceStatuslayout;
	LinearLayout hsLayout;
	LinearLayout nocLayout;
	LinearLayout otherDetailsLayout;
	LinearLayout bikeDetailsHeadingLayout;
	
	TextView customerNameLabel;
	TextView mobileNumLabel;
	TextView modelLabel;
	TextView variantLabel;
	TextView yearLabel;
	TextView regNumLabel;
	TextView priceLabel;
	TextView orLabel;
	TextView pcLabel;
	TextView ownersLabel;
	TextView rcStatusLabel;
	TextView insuranceLabel;
	TextView hsLabel;
	TextView nocLabel;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Uncaught exceptions on any thread go to AppExceptionHandler, which receives this
		// activity class and its intent.
		Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(
		                        this, AuctionBasicInfoActivity.class, getIntent()));
		
		setContentView(R.layout.activity_auction_basic_info);
		
		preferences = getSharedPreferences(AUTO_SAVE, Context.MODE_PRIVATE);
		
		AuthTokenSingleton authTokenSingleton = AuthTokenSingleton.getInstance();
		authToken = authTokenSingleton.getToken();
		isBankUser = authTokenSingleton.isBankRole();
		
		infoMsgView = findViewById(R.id.info_msg);
		breadcrumbView = findViewById(R.id.breadcrumb);
		bikeStartedView = findViewById(R.id.bike_started);
		customerNameView = findViewById(R.id.customer_name);
		mobileNumberView = findViewById(R.id.mobile_number);
		etParkingCharge = findViewById(R.id.etParkingCharge);
		modelView = findViewById(R.id.model);
		variantView = findViewById(R.id.variant);
		yearView = findViewById(R.id.year);
		regNumView = findViewById(R.id.reg_num);
		orView = findViewById(R.id.odometer_reading);
		ownersView = findViewById(R.id.owners);
		rcStatusView = findViewById(R.id.rc_status);
		insuranceView = findViewById(R.id.insurance_status);
		hsView = findViewById(R.id.hypothecation_status);
		nocView = findViewById(R.id.bank_noc);
		priceView = findViewById(R.id.price);
		
		widgetsLayout = findViewById(R.id.widgets_layout);
		bikeStartedLayout = findViewById(R.id.bike_started_layout);
		customerDetailsLayout = findViewById(R.id.customer_details_layout);
		customerNameLayout = findViewById(R.id.customer_name_layout);
		mobileNumLayout = findViewById(R.id.mobile_number_layout);
		modelLayout = findViewById(R.id.model_layout);
		variantLayout = findViewById(R.id.variant_layout);
		yearLayout = findViewById(R.id.year_layout);
		regNumLayout = findViewById(R.id.reg_num_layout);
		priceLayout = findViewById(R.id.price_layout);
		orLayout = findViewById(R.id.odometer_reading_layout);
		parkingChargeLayout = findViewById(R.id.parking_charge_layout);
		ownersLayout = findViewById(R.id.owners_layout);
		rcStatusLayout = findViewById(R.id.rc_status_layout);
		insuranceStatuslayout = findViewById(R.id.insurance_status_layout);
		hsLayout = findViewById(R.id.hypothecation_status_layout);
		nocLayout = findViewById(R.id.bank_noc_layout);
		otherDetailsLayout = findViewById(R.id.other_details_layout);
		bikeDetailsHeadingLayout = findViewById(R.id.bike_details_heading_layout);
		
		customerNameLabel = findViewById(R.id.customer_name_label);
		mobileNumLabel = findViewById(R.id.mobile_number_label);
		regNumLabel = findViewById(R.id.reg_num_label);
		orLabel = findViewById(R.id.odometer_reading_label);
		pcLabel = findViewById(R.id.parking_charge_label);
		priceLabel = findViewById(R.id.price_label);
		
		modelLabel = findViewById(R.id.model_label);
		variantLabel = findViewById(R.id.variant_label);
		yearLabel = findViewById(R.id.year_label);
		ownersLabel = findViewById(R.id.owners_label);
		rcStatusLabel = findViewById(R.id.rc_status_label);
		insuranceLabel = findViewById(R.id.insurance_status_label);
		hsLabel = findViewById(R.id.hypothecation_status_label);
		nocLabel = findViewById(R.id.bank_noc_label);
		
		nextBtn = findViewById(R.id.next_btn);

		Context context = getApplicationContext();
		paramContext = ParamContextSingleton.getInstance();

		final Intent intent = getIntent();
		bmService = new BikeModelService(context);
		bvService = new BikeVariantService(context);
		auctionService = new AuctionService(context);
		custService = new CustomerService(context);
		ubService = new UsedBikeService(context);
		luService = new LastUpdatedService(context);
		ccService = new CertificationCategoryService(context);
		cpService = new CertificationParamService(context);
		cpoService = new CertificationparamOptionService(context);

		// An id of 0 means the auction has not yet been inserted. saveDetails inserts it and
		// replaces this value with the new id.
		auctionId = paramContext.getAuctionId();
		isEditingDisabled = paramContext.isEditingDisabled(auctionId);
		
		// The extra is read once and then removed, so a later read of this intent finds no restart
		// flag.
		if(intent.hasExtra("isAppRestarted")) {
			isAppRestarted = intent.getBooleanExtra("isAppRestarted", false);
		}

		intent.removeExtra("isAppRestarted");		
		
		breadcrumbView.setText(getString(R.string.home) + " > " + getString(R.string.new_auction) 
				+ " > " + getString(R.string.basic_info));

		// Spinner adapters must exist before state is restored, because setSpinnerValue and
		// setSelection pick from them. The variant spinner starts with the list for model id 0 and
		// is hidden if that list is empty.
		loadYears();
		loadModels();
		loadVariants(0L);
		loadOwners();
		loadRcStatus();
		loadInsuranceStatus();
		loadHypothecationStatus();
		loadNoc();
		// Listeners are attached before restoring, so the TextWatchers show the floating labels
		// for text that is filled in from saved state.
		addEventListeners();
		
		/* if the logged in user is a bank user, then 
		 * 1. display the bike started and parking charge fields
		 * 2. set rc status to "NA"
		 * 3. hide the customer details, owners, insurance, hypothecation and NOC fields
		 */
		if(isBankUser) {
			bikeStartedLayout.setVisibility(View.VISIBLE);
			parkingChargeLayout.setVisibility(View.VISIBLE);
			setSpinnerValue(rcStatusView, toLocaleStr("NA"));
			
			// Hiding these layouts makes the matching isSkip checks true, so the hidden fields are
			// neither validated nor written by saveUiState.
			customerDetailsLayout.setVisibility(View.GONE);
			ownersLayout.setVisibility(View.GONE);
			insuranceStatuslayout.setVisibility(View.GONE);
			hsLayout.setVisibility(View.GONE);
			nocLayout.setVisibility(View.GONE);
		}
		
		// The key matches the one onPause writes for this kind of auction: new (id 0) or existing.
		String uiStateStr = null;
		if(auctionId == 0) {
			uiStateStr = preferences.getString(NEW_AUCTION_AUTOSAVE_OBJ, "{}");
		} else {
			uiStateStr = preferences.getString(PENDING_DATA_AUTOSAVE_OBJ, "{}");
		}

		try {
			JSONObject autosaveJobj = new JSONObject(uiStateStr);

			// Uses -1 when absent, a value that never equals 0 or an inserted auction id, so the
			// database path is taken.
			long auctionIdInSharedPrefs = 
					autosaveJobj.has("auctionId") ? autosaveJobj.getLong("auctionId") : -1;

			// Because && binds tighter than ||, preferences are used when the flag is null or true
			// and the saved id is 0, or when an existing auction's id equals the saved id. For
			// example, auction 7 with saved id 7 restores from preferences, while auction 7 with
			// saved id 0 loads the database state.
			if(((isAppRestarted==null)||(isAppRestarted))&&(auctionIdInSharedPrefs==0)||
								(auctionId!=0)&&(auctionId==auctionIdInSharedPrefs)) {
				displayUiState(autosaveJobj);
				// The "restored" info message appears only when the restart extra was actually
				// present.
				if(isAppRestarted!=null) infoMsgView.setVisibility(View.VISIBLE);
			} else {
				displayUiState();
				infoMsgView.setVisibility(View.GONE);
			}
			
			if(isEditingDisabled) {
				// Every widget except the next button is disabled, so the user can still move on
				// without changing anything.
				disableAllViews(widgetsLayout, Arrays.asList(nextBtn.getId()));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();

		SharedPreferences.Editor editor = preferences.edit();		
	
		// clear() removes both autosave keys from this preferences file, not only the one for the
		// current auction.
		if(isDataSavedInDb) {
			editor.clear();
		} else {

			JSONObject jobj = new JSONObject();

			try {
				saveUiState(jobj);
				// The id is stored with the state so onCreate can tell whether this autosave
				// belongs to the auction being opened.
				jobj.put("auctionId", auctionId);
				editor.putString(auctionId == 0 ?NEW_AUCTION_AUTOSAVE_OBJ :PENDING_DATA_AUTOSAVE_OBJ,jobj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// commit writes synchronously, so the autosave is on disk before the activity goes further
		// into the background.
		editor.commit();
	}
	
	@Override
	public void onUserInteraction(){
	    super.onUserInteraction();
	    userIsInteracting = true;
	}
	
	private void addEventListeners() {
		
		bikeStartedView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isBikeStarted = isChecked;
			}
		});
		
		// Each text field shows its floating label only while it has text, and runs its validator
		// when it loses focus, which updates validityJobj and the border.
		customerNameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	customerNameLabel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {	}
		});
		
		customerNameView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (!hasFocus) {
		        	isCustomerNameValid();
		        }
		    }
		});
		
		mobileNumberView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	mobileNumLabel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {	}
		});
		
		mobileNumberView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (!hasFocus) {
		        	isMobileNumValid();
		        }
		    }
		});
		
		modelView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	modelLabel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {	}
		});
		
		// Picking a suggestion validates the model, then reloads the variant list for it.
		// validateVariant is decided before loadVariants, because that call replaces the adapter
		// and can hide the variant layout.
		modelView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				isBikeModelValid();
				
				// validate the variant only if the variant field is shown and a variant is selected
				validateVariant = true;
				if((variantLayout.getVisibility() == View.GONE)||(variantView.getSelectedItemPosition() == 0)) {
					validateVariant = false;
				}

				loadVariants();
			}
		});
				
		modelView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (!hasFocus) {
		        	isBikeModelValid();
		        }
		    }
		});
		
		variantView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				variantLabel.setVisibility(position>0 ? View.VISIBLE : View.GONE);
				// Validates only on user-driven selections, and only when validateVariant has been
				// set by focus or by the model pick.
				if(userIsInteracting && validateVariant) isBikeVariantValid();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});
		
		// Like the other spinners, the year shows its label for any position above the placeholder
		// and validates only after user interaction.
		yearView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				yearLabel.setVisibility(position>0 ? View.VISIBLE : View.GONE);
				if(userIsInteracting) isYearValid();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});
		
		regNumView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	regNumLabel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {	}
		});

		regNumView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (!hasFocus) {
		        	isRegNumValid();
		        }
		    }
		});
		
		priceView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	priceLabel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {	}
		});

		priceView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (!hasFocus) {
		        	isPriceValid();
		        }
		    }
		});
		
		orView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	orLabel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {	}
		});

		orView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (!hasFocus) {
		        	isOdometerReadingValid();
		        }
		    }
		});
				
		ownersView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ownersLabel.setVisibility(position>0 ? View.VISIBLE : View.GONE);
				if(userIsInteracting) isOwnersValid();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});
		
		rcStatusView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				rcStatusLabel.setVisibility(position>0 ? View.VISIBLE : View.GONE);
				if(userIsInteracting) isRcStatusValid();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});
		
		insuranceView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				insuranceLabel.setVisibility(position>0 ? View.VISIBLE : View.GONE);
				if(userIsInteracting) isInsuranceStatusValid();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});
		
		hsView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				hsLabel.setVisibility(position>0 ? View.VISIBLE : View.GONE);
				// Only "Yes" (position 1) shows the NOC field. Any other choice hides it, which
				// makes isSkipNoc true.
				nocLayout.setVisibility(position == 1? View.VISIBLE : View.GONE);
				
				if(userIsInteracting)  {
					isHypothecationStatusValid();
					// validateNoc follows the NOC layout's visibility but is recomputed only on
					// user-driven changes. Focusing the NOC spinner also sets it.
					validateNoc = true;
					if(nocLayout.getVisibility() == View.GONE) {
						validateNoc = false;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});
		
		nocView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				nocLabel.setVisibility(position>0 ? View.VISIBLE : View.GONE);
				if(userIsInteracting && validateNoc) isNocValid();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});
		
		
		/******************* FOCUS LISTENERS ****************************************
		 * Focus-listeners are added to spinner views, so that, when a user tabs to 
		 * a spinner, it opens up with drop down options.
		 */
		variantView.setFocusableInTouchMode(true);
		// On focus, the spinner opens its dropdown through performClick. This happens only while
		// the view is attached to a window, because the window token is null otherwise.
		variantView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus){
		        	validateVariant = true;
		        	if(variantView.getWindowToken() != null)
		        		variantView.performClick();
		        }
		    }
		});
		
		yearView.setFocusableInTouchMode(true);
		yearView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus){
		        	if(yearView.getWindowToken() != null)
		        		yearView.performClick();
		        }
		    }
		});
		
		ownersView.setFocusableInTouchMode(true);
		ownersView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus){
		        	if(ownersView.getWindowToken() != null)
		        		ownersView.performClick();
		        }
		    }
		});
		
		rcStatusView.setFocusableInTouchMode(true);
		rcStatusView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus){
		        	if(rcStatusView.getWindowToken() != null)
		        		rcStatusView.performClick();
		        }
		    }
		});
		
		insuranceView.setFocusableInTouchMode(true);
		insuranceView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus){
		        	if(insuranceView.getWindowToken() != null)
		        		insuranceView.performClick();
		        }
		    }
		});
		
		hsView.setFocusableInTouchMode(true);
		hsView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus){
		        	if(hsView.getWindowToken() != null)
		        		hsView.performClick();
		        }
		    }
		});
		
		nocView.setFocusableInTouchMode(true);
		nocView.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus){
		        	validateNoc = true;
		        	if(nocView.getWindowToken() != null)
		        		nocView.performClick();
		        }
		    }
		});
	}
	
	/**
	 * Takes a View so it can serve as a click handler. Any database or JSON exception is passed on
	 * to the caller.
	 */
	public void saveDetails(View v) throws Exception {
		Auction auction = null;
		
		if(auctionId == 0) {
			
			// A new auction is inserted as PENDING with empty UI state and validity JSON. The id
			// returned by insert is kept for later saves and for startNextActivity.
			auction = new Auction();
			auction.setStatus(AuctionStatusDb.PENDING.toString());
			auction.setUiState("{}");
			auction.setValidityInfo("{}");
			
			long userMobileNum = AuthTokenSingleton.getInstance().getUserId();
			auctionId = auctionService.insert(userMobileNum, auction);
			auction.setId(auctionId);
		} else {
			auction = auctionService.get(auctionId);
		}

		// The existing JSON is loaded and added to, so keys that other screens stored in the same
		// objects are kept.
		JSONObject uiStateJobj = new JSONObject(auction.getUiState());
		JSONObject auctionValidityJobj = new JSONObject(auction.getValidityInfo());
		
		saveUiState(uiStateJobj);
		
		// Runs every validator without error borders, only to fill validityJobj and errors for
		// storage.
		setValidityInfo(false);
		validityJobj.put("errors", errors);
		
		auctionValidityJobj.put("basicInfoValidity", validityJobj);
		
		// When the bike did not start, the certification parameter validity is replaced by an
		// empty array.
		if(!isBikeStarted) auctionValidityJobj.put("certParamsValidity", new JSONArray());

		auction.setUiState(uiStateJobj.toString());		
		auction.setValidityInfo(auctionValidityJobj.toString());

		auctionService.update(auction);
		auctionService.updateLastUpdated(auctionId);
		isDataSavedInDb = true;
		
		// Only the registration number blocks moving on. Other invalid fields are saved as
		// invalid, but navigation still goes ahead.
		boolean isRegNumValid = validityJobj.getBoolean("regNum");
		if(isRegNumValid) {
			paramContext.setRegNum(regNumView.getText().toString());
			// Categories are fetched only when online and the cached copy has expired. Offline,
			// the next screen opens straight away, even with an expired cache.
			if(NetworkState.isConnected(this) && luService.isExpired("categories-dump")) {
				new GetCertificationCategories(this).execute();
			} else {
				startNextActivity();
			}
		} else {
			displayErrors(Arrays.asList(getString(R.string.enter_valid_registration_number)));
		}
	}
	
	/**
	 * Loads certification data. The "params" and "damagedList" arrays are each synced into
	 * categories and params, with true passed for params and false for damaged items. The expiry
	 * time is refreshed only on success. On failure an alert is shown and the next screen is not
	 * opened.
	 */
	class GetCertificationCategories extends GetDataFromServer {

		GetCertificationCategories(LorvotroBaseActivity baseActivity) {
			super("http://auctions-api.example:8080/certificationparams/auctions", baseActivity);
		}

		@Override
		protected void onSuccess() throws Exception {
			JSONArray jArray = getAsJsonObj().getJSONArray("params");
			ccService.syncCategories(jArray);
			cpService.syncParams(jArray, true, getApplicationContext());

			jArray = getAsJsonObj().getJSONArray("damagedList");
			ccService.syncCategories(jArray);
			cpService.syncParams(jArray, false, getApplicationContext());

			luService.updateTime("categories-dump");
			startNextActivity();
		}

		@Override
		protected void onError() {
			showApiCallErrorAlert(getString(R.string.unsaved_data_msg));
		}
	}

	
	/**
	 * Writes only fields whose layouts are visible. Spinner values are saved as the base strings
	 * from the arrays by index, not as the localized text shown, and displayUiState converts them
	 * back with toLocaleStr. For example, RC position 2 is saved as "PHOTOCOPY". Empty price,
	 * odometer and parking charge fields are left out.
	 */
	private void saveUiState(JSONObject jobj) throws Exception {
		jobj.put("isBikeStarted", isBikeStarted);
		
		if(!isSkipCustomerName())  jobj.put("customerName", customerNameView.getText().toString());
		if(!isSkipMobileNum()) 	   jobj.put("mobileNum", mobileNumberView.getText().toString());
		
		if(!isSkipBikeModel())  {
			String model = modelView.getText().toString();
			jobj.put("model", model);
			// modelId is added only when the typed text exactly matches a loaded model name.
			if(modelIdMap.containsKey(model)) jobj.put("modelId", modelIdMap.get(model));
		}
		
		if(!isSkipBikeVariant()) {
			// Saves the displayed item text, so the placeholder label is stored when no variant is
			// chosen.
			String variant = variantView.getSelectedItem().toString();
			jobj.put("variant", variant);
			if(variantIdMap.containsKey(variant)) jobj.put("variantId", variantIdMap.get(variant));
		}
		
		// The year is saved only for a real year, never for the placeholder at position 0.
		if(!isSkipYear() && (yearView.getSelectedItemPosition()>0)) 
			jobj.put("year", yearView.getSelectedItem().toString()); 
		
		if(!isSkipRegNum()) 
			jobj.put("regNum", regNumView.getText().toString()); 
		
		if((!isSkipPrice()) && (!priceView.getText().toString().trim().isEmpty())) 
			jobj.put("price", priceView.getText().toString().trim()); 
		
		if((!isSkipOdometerReading()) && (!orView.getText().toString().trim().isEmpty())) 
			jobj.put("kmRun", orView.getText().toString().trim()); 
		
		if((!isSkipParkingCharge()) && (!etParkingCharge.getText().toString().trim().isEmpty())) 
			jobj.put("parkingCharge", etParkingCharge.getText().toString().trim()); 
		
		// Saved as the spinner position, for example "2" at position 2 and "4+" at position 5.
		// displayUiState restores it with setSelection.
		if(!isSkipOwners())	   jobj.put("numOfOwners", ownersView.getSelectedItemPosition());
		
		if((!isSkipRcStatus()) && (rcStatusView.getSelectedItemPosition() != 0)) {
			jobj.put("rcStatus", RC_STATUS[rcStatusView.getSelectedItemPosition()]);
		}
		
		if(!isSkipInsuranceStatus()) {
			// Position 0 stores the placeholder string with isInsuranceValid false. The
			// hypothecation and NOC entries below work the same way.
			jobj.put("insuranceStatus", INSURANCE_STATUS[insuranceView.getSelectedItemPosition()]);
			jobj.put("isInsuranceValid", insuranceView.getSelectedItemPosition() == 1);
		}
		
		if(!isSkipHypothecationStatus()) {
			jobj.put("hypothecationStatus", HYPOTHECATION_STATUS[hsView.getSelectedItemPosition()]);
			jobj.put("isHypothecated", hsView.getSelectedItemPosition() == 1);
		}
		
		if(!isSkipNoc()){
			jobj.put("bankNocStatus", NOC[nocView.getSelectedItemPosition()]);
			jobj.put("isBankNOCAvailable", nocView.getSelectedItemPosition() == 1);
		}
	}
	
	/**
	 * Restores the UI state stored with the current auction in the database.
	 */
	public void displayUiState() {
		// Nothing is restored when there is no auction with this id, as for a new auction with id
		// 0.
		Auction auction = auctionService.get(auctionId);
		if(auction != null) {
			try {
				JSONObject jobj = new JSONObject(auction.getUiState());
				displayUiState(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The order matters. The model text is set before loadVariants so the variant list belongs to
	 * that model, and the variant is selected afterwards. All fields share one try, so an
	 * exception stops the fields after it, including price, which comes last. Validation then runs
	 * with borders shown.
	 */
	public void displayUiState(JSONObject jobj) {
		try {
			// setChecked fires the switch listener, which updates isBikeStarted.
			if (jobj.has("isBikeStarted"))               bikeStartedView.setChecked(jobj.getBoolean("isBikeStarted"));
			if (jobj.has("customerName"))                customerNameView.setText(jobj.getString("customerName"));
			if (jobj.has("mobileNum"))                   mobileNumberView.setText(jobj.getString("mobileNum"));
			if (jobj.has("model"))                       modelView.setText(jobj.getString("model"));
			if (jobj.has("variant"))                     {loadVariants(); setSpinnerValue(variantView, jobj.getString("variant"));}
			if (jobj.has("year"))                        setSpinnerValue(yearView, jobj.getString("year"));
			if (jobj.has("regNum"))                      regNumView.setText(jobj.getString("regNum"));
			if (jobj.has("kmRun"))                       orView.setText(jobj.getString("kmRun"));
			if (jobj.has("parkingCharge"))               etParkingCharge.setText(jobj.getString("parkingCharge"));
			if (jobj.has("numOfOwners"))                 ownersView.setSelection(jobj.getInt("numOfOwners"));
			if (jobj.has("rcStatus"))                    setSpinnerValue(rcStatusView, toLocaleStr(jobj.getString("rcStatus")));
			if (jobj.has("insuranceStatus"))             setSpinnerValue(insuranceView, toLocaleStr(jobj.getString("insuranceStatus")));
			if (jobj.has("hypothecationStatus"))         setSpinnerValue(hsView, toLocaleStr(jobj.getString("hypothecationStatus")));
			// The NOC value is restored, and its layout shown, only when the saved state says the
			// bike is hypothecated.
			if (jobj.has("bankNocStatus") && jobj.getBoolean("isHypothecated")) {
				setSpinnerValue(nocView, toLocaleStr(jobj.getString("bankNocStatus")));
				nocLayout.setVisibility(View.VISIBLE);
			}
			if(jobj.has("price"))                        priceView.setText(jobj.getString("price"));

			setValidityInfo(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts fresh validity collections and runs all 13 field validators, so every field key ends
	 * up in validityJobj and every failing field adds its message to errors.
	 */
	private void setValidityInfo(boolean isDisplayErrors) {
		this.isDisplayErrors = isDisplayErrors;
		validityJobj = new JSONObject();
		errors = new JSONArray();
		
		isCustomerNameValid();
		isMobileNumValid();
		isBikeModelValid();	
		isBikeVariantValid();
		isYearValid();
		isRegNumValid();
		isPriceValid();
		isOdometerReadingValid();
		isOwnersValid();
		isRcStatusValid();
		isInsuranceStatusValid();
		isHypothecationStatusValid();
		isNocValid();
	}
	
	/**
	 * Only an empty string fails, so a name made of spaces passes. A hidden field always counts as
	 * valid.
	 */
	private boolean isCustomerNameValid() {
		String error = "";
		String customerName = customerNameView.getText().toString();	
		if(customerName.isEmpty()) {
			error = getString(R.string.customer_name_is_empty);
		}
		if(isSkipCustomerName()) error = "";
		
		updateValidityInfo("customerName", error);
		boolean isValid = error.trim().isEmpty();
		customerNameLayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
		return isValid;
	}
	
	/**
	 * The number must be exactly 10 characters long and parse as a long. For example, "9876543210"
	 * passes and "98765" fails the length check.
	 */
	private boolean isMobileNumValid() {
		String error = "";
		String mobileNumberStr = mobileNumberView.getText().toString();			
		if(mobileNumberStr.isEmpty()) {
			error = getString(R.string.enter_mobile_number);
		} else if(mobileNumberStr.length()!=10) {
			error = getString(R.string.please_enter_a_valid_mobile_number);
		} else {
			try {
				@SuppressWarnings("unused")
				long mobileNum = Long.parseLong(mobileNumberStr);
			} catch(NumberFormatException e) {
				error = getString(R.string.please_enter_a_valid_mobile_number);
			}
		}
		if(isSkipMobileNum()) error = "";
		
		updateValidityInfo("mobileNum", error);
		boolean isValid = error.trim().isEmpty();
		mobileNumLayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
		return isValid;
	}

	/**
	 * The test is an exact, case-sensitive key lookup in modelIdMap, so text that is typed but not
	 * picked from the list must match a model name exactly.
	 */
	private boolean isBikeModelValid() {
		String error = "";
		String model = modelView.getText().toString();
		if(!modelIdMap.containsKey(model)) {
			error = getString(R.string.invalid_bike_model);
		}
		if(isSkipBikeModel()) error = "";
		
		updateValidityInfo("model", error);
		boolean isValid = error.trim().isEmpty();
		modelLayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
		return isValid;
	}
	
	/**
	 * The placeholder label is never a key in variantIdMap, so position 0 fails unless the variant
	 * layout is hidden.
	 */
	private boolean isBikeVariantValid() {
		String error = "";
		String variant = variantView.getSelectedItem().toString();
		if(!variantIdMap.containsKey(variant)) {
			error = getString(R.string.invalid_bike_varient);
		}
		if(isSkipBikeVariant()) error = "";
		
		updateValidityInfo("variant", error);
		boolean isValid = error.trim().isEmpty();
		variantLayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
		return isValid;
	}
	
	
	/**
	 * The placeholder at position 0 fails to parse as an int, so an unselected year gives the
	 * error.
	 */
	private boolean isYearValid() {
		String error = "";
		String yearStr = yearView.getSelectedItem().toString();
		try{
			@SuppressWarnings("unused")
			int year = Integer.parseInt(yearStr);
		}catch(NumberFormatException e){
			error = getString(R.string.invalid_year_selection);
		}
		if(isSkipYear()) error = "";
		
		updateValidityInfo("year", error);
		boolean isValid = error.trim().isEmpty();
		yearLayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
		return isValid;
	}

	/**
	 * The text is uppercased and must be only letters and digits, at least 8 of them. For example,
	 * "ka01ab1234" passes as "KA01AB1234", while anything with a space or hyphen fails.
	 */
	private boolean isRegNumValid() {
	    String error = ""; 
	    String regNum = regNumView.getText().toString();
	   
	    if(regNum.isEmpty()) {
	    	error = getString(R.string.enter_registration_number);
	    } else {
	        String regNumRegex = "^[0-9A-Z]{8,}$";
	        boolean isPatternMatched = Pattern.matches(regNumRegex, regNum.toUpperCase());
	        if(!isPatternMatched) {
	        	error = getString(R.string.invalid_registration_number);
	        }
	    }
	    if(isSkipRegNum()) error = "";

	    updateValidityInfo("regNum", error);
	    boolean isValid = error.trim().isEmpty();
	    regNumLayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
	    return isValid;
	}

	/**
	 * The price must parse as an int, so decimals or values above Integer.MAX_VALUE fail. For bank
	 * users price is never an error.
	 */
	private boolean isPriceValid() {
		String error = "";
		String priceStr = priceView.getText().toString();
		if(priceStr.isEmpty()) {
			error = getString(R.string.please_enter_price);
		} else {
			try {
				Integer.parseInt(priceStr);
			} catch(NumberFormatException e) {
				error = getString(R.string.invalid_price_value);
			}
		}
		
		if(isBankUser || isSkipPrice()) error = "";
		
	    updateValidityInfo("price", error);
	    boolean isValid = error.trim().isEmpty();
	    priceLayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
	    return isValid;
	}
	
	/**
	 * An empty reading fails through the parse exception, because there is no separate message for
	 * empty. Bank users are exempt.
	 */
	private boolean isOdometerReadingValid() {
		String error = "";
		String odometerReadingStr = orView.getText().toString();
		try{
			Integer.parseInt(odometerReadingStr);
		}catch(NumberFormatException e){
			error = getString(R.string.invalid_odometer_reading);
		}
		if(isBankUser || isSkipOdometerReading()) error = "";

	    updateValidityInfo("kmRun", error);
	    boolean isValid = error.trim().isEmpty();
	    orLayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
	    return isValid;
	}

	/**
	 * The "+" is removed before parsing, so "4+" counts as 4 and passes. The placeholder does not
	 * parse and fails.
	 */
	private boolean isOwnersValid() {
		String error = "";
		String s = ownersView.getSelectedItem().toString();
		try{
			Integer.parseInt(s.replace("+", ""));
		}catch(NumberFormatException e){
			error = getString(R.string.invalid_owners_selection);
		}
		if(isSkipOwners()) error = "";

	    updateValidityInfo("numOfOwners", error);
	    boolean isValid = error.trim().isEmpty();
	    ownersLayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
	    return isValid;
	}

 	/**
 	 * Bank users are always valid here, even though onCreate also preselects "NA" for them.
 	 */
 	private boolean isRcStatusValid() {
		String error = "";
		int rcStatusIndex = rcStatusView.getSelectedItemPosition();
		if(rcStatusIndex == 0) {
			error = getString(R.string.invalid_rc_status_selection);
		}
		
		if(isBankUser || isSkipRcStatus()) error = "";
		
	    updateValidityInfo("rcStatus", error);
	    boolean isValid = error.trim().isEmpty();
	    rcStatusLayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
	    return isValid;
	}
	
	private boolean isInsuranceStatusValid() {
		String error = "";
		int insuranceIndex = insuranceView.getSelectedItemPosition();
		if(insuranceIndex == 0) {
			error = getString(R.string.invalid_insurance_status);
		}
		if(isSkipInsuranceStatus()) error = "";
		
	    updateValidityInfo("insuranceStatus", error);
	    boolean isValid = error.trim().isEmpty();
	    insuranceStatuslayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
	    return isValid;
	}
	
	private boolean isHypothecationStatusValid() {
		String error = "";
		int hsIndex = hsView.getSelectedItemPosition();
		if(hsIndex == 0) {
			error = getString(R.string.invalid_hypothecation_status);
		}
		if(isSkipHypothecationStatus()) error = "";
		
	    updateValidityInfo("hypothecationStatus", error);
	    boolean isValid = error.trim().isEmpty();
	    hsLayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
	    return isValid;
	}
	
	private boolean isNocValid() {
		String error = "";
		int nocIndex = nocView.getSelectedItemPosition();
		if(nocIndex == 0)  {
			error = getString(R.string.invalid_noc_selection);
		}
		if(isSkipNoc()) error = "";
		
	    updateValidityInfo("bankNocStatus", error);
	    boolean isValid = error.trim().isEmpty();
	    nocLayout.setBackgroundDrawable( getResources().getDrawable(isDisplayErrors && !isValid ? R.drawable.border_error : R.drawable.border_no_error));
	    return isValid;
	}
	
	/**
	 * The skip checks look only for GONE, so an INVISIBLE field is still validated and saved. Some
	 * of them also check the enclosing section layout. This one checks the name EditText itself
	 * rather than its row layout.
	 */
	private boolean isSkipCustomerName() {
		return (customerNameView.getVisibility() == View.GONE) || (customerDetailsLayout.getVisibility() == View.GONE);
	}
	
	private boolean isSkipMobileNum() {
		return (mobileNumLayout.getVisibility() == View.GONE) || (customerDetailsLayout.getVisibility() == View.GONE);
	}
	
	private boolean isSkipBikeModel() {
		return modelLayout.getVisibility() == View.GONE;
	}
	
	private boolean isSkipBikeVariant() {
		return variantLayout.getVisibility() == View.GONE;
	}
	
	private boolean isSkipRegNum() {
		return regNumLayout.getVisibility() == View.GONE;
	}
	
	private boolean isSkipYear() {
		return yearLayout.getVisibility() == View.GONE;
	}
	
	private boolean isSkipPrice() {
		return priceLayout.getVisibility() == View.GONE;
	}
	
	private boolean isSkipOdometerReading() {
		return orLayout.getVisibility() == View.GONE || otherDetailsLayout.getVisibility() == View.GONE;
	}

	private boolean isSkipParkingCharge() {
		return parkingChargeLayout.getVisibility() == View.GONE || otherDetailsLayout.getVisibility() == View.GONE;
	}
	
	private boolean isSkipOwners() {
		return ownersLayout.getVisibility() == View.GONE || otherDetailsLayout.getVisibility() == View.GONE;
	}
	
	private boolean isSkipRcStatus() {
		return rcStatusLayout.getVisibility() == View.GONE || otherDetailsLayout.getVisibility() == View.GONE;
	}
	
	private boolean isSkipInsuranceStatus() {
		return insuranceStatuslayout.getVisibility() == View.GONE || otherDetailsLayout.getVisibility() == View.GONE;
	}
	
	private boolean isSkipHypothecationStatus() {
		return hsLayout.getVisibility() == View.GONE || otherDetailsLayout.getVisibility() == View.GONE;
	}
	
	private boolean isSkipNoc() {
		return nocLayout.getVisibility() == View.GONE || otherDetailsLayout.getVisibility() == View.GONE;
	}
	
	/**
	 * The key is first set to true and then overwritten with false when there is an error.
	 * Messages are only ever appended, so errors collects every failure since the last
	 * setValidityInfo.
	 */
	private void updateValidityInfo(String param, String error) {
		try {
			validityJobj.put(param, true);
			
			if(!error.isEmpty()) {
				validityJobj.put(param, false);
				errors.put(error);
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The array holds the placeholder plus one entry per year, newest first. Index maxYear - i + 1
	 * puts maxYear at index 1 and minYear at index 21, in an array of 22 entries.
	 */
	private void loadYears() {
		String[] years = new String[maxYear - minYear + 2];
		years[0] = YEAR_STR;
		for(int i=maxYear; i >= minYear; i--)
			years[maxYear - i + 1] = i+"";
		
		years = toLocaleStr(years, new int[]{0});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_list_item_1, years);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearView.setAdapter(adapter);
	}
	
	/**
	 * If two models share a name, the later id wins in modelIdMap, while both names still appear
	 * in the list. Threshold 1 makes suggestions appear after one typed character.
	 */
	private void loadModels() {
		BikeModel[] bikeModels = bmService.getAll();
		modelIdMap = new HashMap<String, Long>();
		
		String[] bmNames = new String[bikeModels.length];
		for(int i=0; i<bikeModels.length; i++) {
			modelIdMap.put(bikeModels[i].getName(), bikeModels[i].getId());
			bmNames[i] = bikeModels[i].getName();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_dropdown_item_1line, bmNames);
		modelView.setThreshold(1);
		modelView.setAdapter(adapter);
	}
	
	/**
	 * A model name that is unknown or only partly typed falls back to id 0.
	 */
	private void loadVariants() {
		String modelName = modelView.getText().toString();
		Long modelId = modelIdMap.get(modelName);
		loadVariants(modelId != null ? modelId : 0L);
	}
	
	private void loadVariants(Long modelId) {
		if(modelId == null) modelId = 0L;
		
		BikeVariant[] bikeVariants = bvService.getAll(modelId);
		variantIdMap = new HashMap<String, Long>();
		
		// The placeholder goes at index 0, so variant i is at position i + 1. setAdapter resets
		// the selection, so any earlier variant choice is lost.
		String[] bvNames = new String[bikeVariants.length + 1];
		bvNames[0] = VARIANT_STR;
		
		for(int i=0; i<bikeVariants.length; i++) {
			variantIdMap.put(bikeVariants[i].getName(), bikeVariants[i].getId());
			bvNames[i+1] = bikeVariants[i].getName();
		}
		
		bvNames = toLocaleStr(bvNames, new int[]{0});
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_list_item_1, bvNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		variantView.setAdapter(adapter);
		
		// Hiding the layout when the model has no variants makes isSkipBikeVariant true, so the
		// variant is neither validated nor saved.
		variantLayout.setVisibility(variantIdMap.isEmpty() ? View.GONE : View.VISIBLE);
	}
	
	private void loadOwners() {
		String[] ownersLocale = toLocaleStr(OWNERS, new int[]{0});		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_list_item_1, ownersLocale);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ownersView.setAdapter(adapter);
	}
	
	private void loadRcStatus() {
		// These status arrays pass null to toLocaleStr, unlike years, variants and owners, which
		// pass index 0.
		String[] rcStatusLocale = toLocaleStr(RC_STATUS, null);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_list_item_1, rcStatusLocale);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rcStatusView.setAdapter(adapter);
	}
	
	private void loadInsuranceStatus() {
		String[] insuranceStatusLocale = toLocaleStr(INSURANCE_STATUS, null);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_list_item_1, insuranceStatusLocale);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		insuranceView.setAdapter(adapter);
	}
	
	private void loadHypothecationStatus() {
		String[] hypothecationStatusLocale = toLocaleStr(HYPOTHECATION_STATUS, null);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_list_item_1, hypothecationStatusLocale);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		hsView.setAdapter(adapter);
	}
	
	private void loadNoc() {
		String[] nocLocale = toLocaleStr(NOC, null);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_list_item_1, nocLocale);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		nocView.setAdapter(adapter);
	}
	
	private void startNextActivity() {
		// The id is published before starting the next screen, so a newly inserted auction's real
		// id is what the following activities see.
		paramContext.setAuctionId(auctionId);
		// Started bikes go on to certification parameters, and bikes that did not start go to
		// damaged parts.
		Class<?> activityClass = isBikeStarted ? AuctionCertParamActivity.class : DamagedPartsActivity.class;
		Intent intent = new Intent(getBaseContext(), activityClass);
		startActivity(intent);

		dismissProgressDialog();
	}

}
