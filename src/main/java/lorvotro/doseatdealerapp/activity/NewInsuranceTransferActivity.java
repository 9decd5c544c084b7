/*
 * Runs a screen that collects a vehicle registration number and a picture or file of the RC, plus
 * an optional previous-insurance file, then asks the server for a transfer id. Both upload
 * controls lead through a permission check and a picker dialog to a camera or gallery activity.
 * onActivityResult stores the chosen File in fileRC or fileInsurance and mirrors both into a
 * RetainedFragment, so they survive screen rotation. The transfer button validates the input and
 * posts the number through GetTransferId. Its onSuccess saves an Insurance record, starts the
 * InsuranceSync service and closes the screen once the user taps OK.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import lorvotro.apiclient.PostDataToServer;
import lorvotro.background.InsuranceSync;
import lorvotro.db.Insurance;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.fragment.RetainedFragment;
import lorvotro.enums.InsuranceStatusDb;
import lorvotro.service.InsuranceTransferService;
import lorvotro.util.FileUtil;
import lorvotro.util.ImageUtil;
import lorvotro.util.IoUtil;
import lorvotro.util.NetworkState;
import lorvotro.util.NotificationUtil;
import lorvotro.util.ValidationUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewInsuranceTransferActivity extends LorvotroBaseActivity
{
	ScrollView scrollView;
	AppCompatEditText editTextInsuranceRegistrationNumber;
	AppCompatImageView ivUploadPreviousInsurance, ivUploadRC;
	AppCompatButton buttonUploadPreviousInsurance, buttonUploadRC, buttonTransferInsurance;
	TextView textViewRC, textViewPreviousInsurance;
	/**
	 * Holds the chosen files across configuration changes; handleOrientationChange finds or
	 * creates it, and onPause removes it once the activity is finishing.
	 */
	RetainedFragment retainedFragment;

	InsuranceTransferService insuranceTransferService;

	/**
	 * Null until the user picks a file or starts a camera capture; fileRC must be non-null before
	 * a transfer can be requested, fileInsurance is never checked.
	 */
	File fileRC = null, fileInsurance = null;

	/**
	 * Each code encodes both the document (RC or previous insurance) and the source, so
	 * onActivityResult knows which field to fill; the values must stay distinct.
	 */
	public static final int RC_GALLERY = 101, RC_PDF = 102, RC_CAMERA = 103,
			PREVIOUS_INSURANCE_GALLERY = 104, PREVIOUS_INSURANCE_PDF = 105,
			PREVIOUS_INSURANCE_CAMERA = 106;

	final String TAG = "Insurance Transfer Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so they already hold these values while it runs.
		showBackBtn = true;
		reloadOnRestart = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_insurance_transfer);
		// Order matters: init binds the views, assign attaches listeners to them, and
		// handleOrientationChange may call setImages, which draws into those views.
		init();
		assign();
		handleOrientationChange();
	}

	void init()
	{
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		insuranceTransferService = new InsuranceTransferService(getApplicationContext());
		textViewRC = findViewById(R.id.textViewRC);
		textViewPreviousInsurance = findViewById(R.id.textViewPreviousInsurance);
		scrollView = findViewById(R.id.scrollViewInsuranceTransfer);
		editTextInsuranceRegistrationNumber = findViewById(R.id.editTextInsuranceRegistrationNumber);
		ivUploadPreviousInsurance = findViewById(R.id.imageViewUploadPreviousInsurance);
		ivUploadRC = findViewById(R.id.imageViewUploadRC);
		buttonUploadPreviousInsurance = findViewById(R.id.buttonUploadPreviousInsurance);
		buttonUploadRC = findViewById(R.id.buttonUploadRC);
		buttonTransferInsurance = findViewById(R.id.buttonTransferInsurance);
	}

	void assign()
	{
		// The button and the preview image of each document share one listener, so tapping a
		// preview reopens the picker for that same document.
		View.OnClickListener rcListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadRC();
			}
		}, insuranceListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadPreviousInsurance();
			}
		};
		buttonUploadPreviousInsurance.setOnClickListener(insuranceListener);
		buttonUploadRC.setOnClickListener(rcListener);
		ivUploadRC.setOnClickListener(rcListener);
		ivUploadPreviousInsurance.setOnClickListener(insuranceListener);
		buttonTransferInsurance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Normalised before validation, e.g. " ab12 " becomes "AB12"; syncDetails applies
				// the same trim and upper-casing.
				String regNo = editTextInsuranceRegistrationNumber.getText().toString().trim().toUpperCase();

				try {
					// Checks run in order and only the first failure is reported; nothing is sent
					// unless every check passes.
					if (TextUtils.isEmpty(regNo))
					{
						// Scrolls to the top so the error set on the registration field is
						// visible.
						scrollView.smoothScrollTo(0, 0);
						editTextInsuranceRegistrationNumber.setError(getString(R.string.enter_registration_number));
					}
					else if(!ValidationUtil.isValidRegNumber(regNo))
					{
						scrollView.smoothScrollTo(0, 0);
						editTextInsuranceRegistrationNumber.setError(getString(R.string.enter_valid_registration_number));
					}
					else if(fileRC == null)
					{
						showDialogOk(getString(R.string.select_rc), false, true, null);
					}
					else if(!NetworkState.isConnected(NewInsuranceTransferActivity.this))
					{
						Toast.makeText(NewInsuranceTransferActivity.this, R.string.internet_not_connected, Toast.LENGTH_LONG).show();
					}
					else
					{
						//create tranfer id for transfer request on server
						JSONObject obj = new JSONObject();
						obj.put("regNo", regNo);
						// The request continues asynchronously; GetTransferId's onSuccess or
						// onError carries the flow on from here.
						new GetTransferId("http://api.example:8080/insurancerequests/transfers", obj, NewInsuranceTransferActivity.this).execute();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	void handleOrientationChange()
	{
		// The tag must match the one used when the fragment is added below, or a new empty
		// fragment would replace the saved files.
		retainedFragment = (RetainedFragment)getSupportFragmentManager().findFragmentByTag("Retained fragment");
		if(retainedFragment != null)
		{
			fileRC = retainedFragment.getRCFile();
			fileInsurance = retainedFragment.getInsuranceFile();
			// After a rotation the restored files get their previews redrawn; setImages skips
			// non-image files.
			if(fileRC != null || fileInsurance != null) setImages();
		}
		else
		{
			retainedFragment = new RetainedFragment();
			// A fresh fragment starts without files; setData fills it after each successful pick.
			getSupportFragmentManager().beginTransaction().add(retainedFragment, "Retained fragment").commit();
		}
	}
	private void uploadRC()
	{
		// The picker opens only when IoUtil reports that camera and storage permissions are
		// granted; otherwise this method does nothing more.
		if(IoUtil.checkCameraAndStoragePermissions(NewInsuranceTransferActivity.this))
			showFilePickerDialog(true);
	}
	private void uploadPreviousInsurance()
	{
		if(IoUtil.checkCameraAndStoragePermissions(NewInsuranceTransferActivity.this))
			showFilePickerDialog(false);
	}




	void setImages()
	{
		// Only files with an image MIME type get a preview; the bitmap is stretched to 240x400
		// regardless of its aspect ratio, without filtering.
		if(fileRC != null && ValidationUtil.isValidImageType(FileUtil.getMimeType(fileRC.getAbsolutePath())))
		{
			ivUploadRC.setVisibility(View.VISIBLE);
			textViewRC.setVisibility(View.GONE);
			ivUploadRC.setImageBitmap(Bitmap.createScaledBitmap(ImageUtil.getBitmap(fileRC.getAbsolutePath()), 240, 400, false));
		}
		if(fileInsurance != null && ValidationUtil.isValidImageType(FileUtil.getMimeType(fileInsurance.getAbsolutePath())))
		{
			ivUploadPreviousInsurance.setVisibility(View.VISIBLE);
			textViewPreviousInsurance.setVisibility(View.GONE);
			ivUploadPreviousInsurance.setImageBitmap(Bitmap.createScaledBitmap(ImageUtil.getBitmap(fileInsurance.getAbsolutePath()), 240, 400, false));
		}
	}
	void showFilePickerDialog(boolean isRCUploadSelected)
	{
		// The chosen entry is matched by comparing its text with these strings, not by index.
		final String[] items = {getString(R.string.take_a_photo),
				getString(R.string.choose_from_gallery),
				getString(R.string.cancel)};
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		if(isRCUploadSelected)
			alert.setTitle(getString(R.string.add_rc));
		else
			alert.setTitle(getString(R.string.add_previous_insurance));

		// Copied to a final local so the anonymous listener can capture it.
		final boolean isRCUpload = isRCUploadSelected;
		alert.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				if (items[i].equals(getString(R.string.take_a_photo)))
				{
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Gives names like RC_<yyyyMMdd>_<HHmmss>.jpg, so captures taken in different
					// seconds do not overwrite each other.
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
					if(isRCUpload)
					{
						// The field is set before the camera runs; a cancelled capture is rolled
						// back in onActivityResult from the fragment's copy.
						fileRC = new File(ImageUtil.getRCImagesDir(), "RC_" + timeStamp + ".jpg");
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileRC));
						startActivityForResult(cameraIntent, RC_CAMERA);
					}
					else
					{
						fileInsurance = new File(ImageUtil.getPreviousInsuranceImagesDir(), "PREVIOUS_INSURANCE_" + timeStamp + ".jpg");
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileInsurance));
						startActivityForResult(cameraIntent, PREVIOUS_INSURANCE_CAMERA);
					}
				}
				else if (items[i].equals(getString(R.string.choose_from_gallery)))
				{
					Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					galleryIntent.setType("image/*");
					if(isRCUpload)	startActivityForResult(galleryIntent, RC_GALLERY);
					else startActivityForResult(galleryIntent, PREVIOUS_INSURANCE_GALLERY);
				}
				else if (items[i].equals(getString(R.string.choose_a_pdf)))
				{
					Intent pdfIntent = new Intent(Intent.ACTION_GET_CONTENT);
					pdfIntent.setType("application/pdf");
					if(isRCUpload) startActivityForResult(pdfIntent, RC_PDF);
					else startActivityForResult(pdfIntent, PREVIOUS_INSURANCE_PDF);
				}
				else {
					// The Cancel entry, and any entry matched by no branch above, just closes the
					// dialog.
					dialog.dismiss();
				}
			}
		});
		alert.show();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Removing the fragment only when finishing keeps it alive across rotation, where
		// isFinishing is false.
		if(isFinishing()) getSupportFragmentManager().beginTransaction().remove(retainedFragment).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each successful branch sets one file field, updates that document's view and mirrors
		// both current files into the fragment.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode) {
				case RC_PDF:
					try {
						fileRC = new File(FileUtil.galleryImageFilePath(data.getData(), this));
						// A PDF has no preview, so its file name is shown in the text view and the
						// image view is hidden.
						textViewRC.setText(fileRC.getName());
						textViewRC.setVisibility(View.VISIBLE);
						ivUploadRC.setVisibility(View.GONE);
						retainedFragment.setData(fileRC, fileInsurance);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case PREVIOUS_INSURANCE_PDF:
					try {
						fileInsurance = new File(data.getData().getPath());
						textViewPreviousInsurance.setText(fileInsurance.getName());
						textViewPreviousInsurance.setVisibility(View.VISIBLE);
						ivUploadPreviousInsurance.setVisibility(View.GONE);
						retainedFragment.setData(fileRC, fileInsurance);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case RC_GALLERY:
					try {
						fileRC = new File(FileUtil.galleryImageFilePath(data.getData(), this));
						// setImages redraws both previews, not only the RC one.
						setImages();
						retainedFragment.setData(fileRC, fileInsurance);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case PREVIOUS_INSURANCE_GALLERY:
					try {
						fileInsurance = new File(FileUtil.galleryImageFilePath(data.getData(), this));
						setImages();
						retainedFragment.setData(fileRC, fileInsurance);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// The target file was already assigned when the camera was launched and the camera
				// wrote into it, so only the preview and fragment need updating; if loading or
				// scaling the image throws, the user is asked to try again.
				case RC_CAMERA:
				case PREVIOUS_INSURANCE_CAMERA:
					try {
						setImages();
						retainedFragment.setData(fileRC, fileInsurance);
					} catch (Exception e) {
						e.printStackTrace();
						showDialogOk(getString(R.string.file_could_not_be_generated_try_again), false, false, null);
					}
					break;
			}
		}
		else
		{
			// a cancelled camera or pick keeps the files chosen before
			fileRC = retainedFragment.getRCFile();
			// The fragment is updated only after a successful result, so this also discards a file
			// name assigned when a camera capture was started.
			fileInsurance = retainedFragment.getInsuranceFile();
		}
	}

	/**
	 * Builds the local Insurance record keyed by the server's transfer id; both ID slots are
	 * marked NA and only the RC is marked PENDING for upload.
	 */
	private void syncDetails(long id)
	{
		Insurance insurance = new Insurance();
		insurance.setId(id);
		insurance.setId1Path(null); insurance.setId1Status(InsuranceStatusDb.NA.toString());
		insurance.setId2Path(null); insurance.setId2Status(InsuranceStatusDb.NA.toString());
		insurance.setRegNo(editTextInsuranceRegistrationNumber.getText().toString().trim().toUpperCase());
		insurance.setPreviousInsuranceUploadStatus(null);
		insurance.setRCUploadstatus(InsuranceStatusDb.PENDING.toString());
		insurance.setPhotoRCPath(fileRC != null ? fileRC.getAbsolutePath() : null);
		insurance.setPreviousInsurancePhotoPath(null);
		insurance.setLastUpdated(System.currentTimeMillis());
		// Runs before the InsuranceSync service is started in onSuccess, so the record is already
		// handed over when the service receives the id.
		insuranceTransferService.sync(insurance);
	}

	/**
	 * Posts the registration number; the server's reply to a success is expected to be the bare
	 * transfer id.
	 */
	class GetTransferId extends PostDataToServer
	{
		public GetTransferId(String reqURL, JSONObject params, LorvotroBaseActivity activity) {
			super(reqURL, params, activity);
		}

		@Override
		protected void onSuccess() throws Exception
		{
			// The raw body must be a plain decimal number; otherwise NumberFormatException leaves
			// onSuccess, which declares throws Exception.
			long id = Long.parseLong(getRawResponse());
			NotificationUtil.printConsoleLog(TAG, "ID", Long.toString(id));

			syncDetails(id);

			Intent i = new Intent(NewInsuranceTransferActivity.this, InsuranceSync.class);
			i.putExtra("id", id);
			// The service receives the id and the extra "TRANSFER" under this key.
			i.putExtra("insurance transfer upload intent", "TRANSFER");
			startService(i);

			// The activity stays open until the user acknowledges the dialog.
			showDialogOk(getString(R.string.insurance_transfer_request_made), false, false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			});
		}

		@Override
		protected void onError() throws Exception
		{
			dismissProgressDialog();
			try {
				// If the error object has no "message" string, the exception is printed and no
				// dialog is shown; the error is logged in either case.
				String error =  getErrorObj().getString("message");
				showDialogOk(error, false, true, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			NotificationUtil.printConsoleLog(TAG, "onError", getErrorObj().toString());
		}
	}
}
