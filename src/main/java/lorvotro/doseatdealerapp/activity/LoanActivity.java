package lorvotro.doseatdealerapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import lorvotro.doseatdealerapp.R;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.Constants;
import lorvotro.util.IoUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Opens the loan partner's page with the dealer's details and shows the outcome that comes back
 * in the boolean "kissht_status" extra.
 */
public class LoanActivity extends LorvotroBaseActivity {

    public final static int RC_LOAN_APP = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // reloadOnRestart false keeps the return from the loan page from opening it again.
        reloadOnRestart = false;
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            startLoanApp();
    }

    void startLoanApp() {
        AuthTokenSingleton authToken = AuthTokenSingleton.getInstance();
        HashMap<String, String> params = new HashMap<>();
        params.put("name", authToken.getName());
        params.put("company_name", authToken.getAgencyName());
        params.put("cancel_url", Constants.Url.getKisshtCancelUrl());
        params.put("redirect_url", Constants.Url.getKisshtRedirectUrl());
        try {
            Intent intent = new Intent(this, KisshtLoanAppActivity.class);
            intent.putExtra("data_to_load", IoUtil.getPostDataString(params));
            startActivityForResult(intent, RC_LOAN_APP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the loan page sets no result, so there is nothing to show.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        int message = data.getBooleanExtra("kissht_status", false)
                ? R.string.loan_application_submitted : R.string.loan_application_cancelled;
        showDialogOk(getString(message), false, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
}
