/*
 * Helpers for bid screens: deriving a thumbnail URL from a bid report JSON object, checking a
 * typed bid against the highest bid, and building the dialog that takes the bid amount. Validation
 * failures are shown to the user through the activity's showDialogOk.
 */
package lorvotro.util;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;

import org.json.JSONObject;

public class BidReportUtil {
	
	/**
	 * Returns null when mainPhotoUrl is absent or the conversion throws.
	 */
	public static String getMainPhotoThumbnailUrl( JSONObject jobj ) {
        
		String imgUrl = null;
    	
    	try {
    		if ( jobj.has( "mainPhotoUrl" ) ) {
    			imgUrl = ImageUtil.getThumbnailImgUrl( jobj.getString( "mainPhotoUrl" ) );
    		}
    	}
    	catch ( Exception e ) {

    		e.printStackTrace();
    	}
    	
    	return imgUrl;
    }

	public static boolean isValidBid(int bidValue, double highestBid, LorvotroBaseActivity baseActivity) {
		String errorMsg = "";




		// The multiple-of-500 check runs first, so only one message is shown; with a highest bid
		// of 12000, a bid of 12250 fails here, 11500 fails the next check, and 12000 or 12500
		// pass, since an equal bid is allowed.
		if (bidValue % 500 != 0) {
			errorMsg = "Bid value should be multiple of ₹500.";
			baseActivity.showDialogOk(errorMsg, false, false, null);
		} else if (bidValue < highestBid) {
			errorMsg = "Bid value is less than highest bid.";
			baseActivity.showDialogOk(errorMsg, false, false, null);
		}



		return errorMsg.isEmpty();
	}


	public static AlertDialog.Builder getBidAlertDialog(LorvotroBaseActivity baseActivity, final EditText input) {


		// Restricts the keyboard to digits.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);


		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);


		// setCancelable(false) stops the back key and outside taps from dismissing the dialog, so
		// it closes only through its buttons.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(baseActivity)
				.setTitle(baseActivity.toLocaleStr("Enter the bid value:"))
				.setView(input)
				.setCancelable(false)
				.setPositiveButton(R.string.submit, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// do nothing, if user press 'Cancel'
					}
				})
			;


		return alertDialog;
	}
}
