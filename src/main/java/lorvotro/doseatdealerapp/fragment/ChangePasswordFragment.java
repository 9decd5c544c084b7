/*
 * A dialog that changes the signed-in user's password. onCreateView inflates the layout, init
 * looks up the views, and assign wires both buttons to onClick; onResume sizes the window. Confirm
 * runs checkFields, and only if it passes does changePassword send the new and old passwords as
 * JSON through ChangePasswordTask to the user's change-password URL. The task reports the server's
 * result in a dialog through the parent activity. assign sets parentActivity, so it must run
 * before any validation or task callback uses it.
 */
package lorvotro.doseatdealerapp.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lorvotro.apiclient.PutDataToServer;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.Constants;
import lorvotro.util.NotificationUtil;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends DialogFragment implements View.OnClickListener {
    final String TAG = "ChangePasswordFragment";
    View rootView;
    LorvotroBaseActivity parentActivity;
    AppCompatButton buttonConfirm, buttonCancel;
    AppCompatEditText editTextOldPassword, editTextNewPassword, editTextReTypeNewPassword;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        getDialog().setTitle(getString(R.string.change_password));
        // init must come before assign, because assign sets listeners on the buttons that init
        // finds.
        init();
        assign();
        return rootView;
    }

    void init() {
        buttonConfirm = rootView.findViewById(R.id.buttonConfirm);
        buttonCancel = rootView.findViewById(R.id.buttonCancel);
        editTextOldPassword = rootView.findViewById(R.id.editTextOldPassword);
        editTextNewPassword = rootView.findViewById(R.id.editTextNewPassword);
        editTextReTypeNewPassword = rootView.findViewById(R.id.editTextReTypeNewPassword);
    }

    void assign() {
        // The cast requires a LorvotroBaseActivity host; any other host throws ClassCastException
        // here.
        parentActivity = (LorvotroBaseActivity) getActivity();
        buttonConfirm.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupDialog();
    }

    void setupDialog() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // The window width is 6/7 of the screen width using integer division: a 1080 px screen
        // gives 6480 / 7 = 925 px. This is done in onResume because the dialog window exists by
        // then.
        getDialog().getWindow().setLayout((6 * width) / 7, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than the two buttons match no case and do nothing.
        switch (v.getId()) {
            case R.id.buttonCancel:
                getDialog().dismiss();
                break;

            case R.id.buttonConfirm:
                if (checkFields())
                    changePassword();
                break;
        }
    }

    /**
     * All three values are trimmed before checking. Empty fields are flagged one at a time, on the
     * first empty one in the order old, new, retype. Only when all three are filled are a retype
     * mismatch and a new password equal to the old one reported through the parent activity.
     * Returns true only when every check passes.
     */
    boolean checkFields() {
        boolean result = false;
        final int totalFields = 3;
        String[] values = new String[totalFields];
        AppCompatEditText[] editTextFields = new AppCompatEditText[totalFields];
        final int oldPasswordIndex = 0, newPasswordIndex = 1, reTypeNewPasswordIndex = 2;
        editTextFields[oldPasswordIndex] = editTextOldPassword;
        editTextFields[newPasswordIndex] = editTextNewPassword;
        editTextFields[reTypeNewPasswordIndex] = editTextReTypeNewPassword;
        values[oldPasswordIndex] = editTextOldPassword.getText().toString().trim();
        values[newPasswordIndex] = editTextNewPassword.getText().toString().trim();
        values[reTypeNewPasswordIndex] = editTextReTypeNewPassword.getText().toString().trim();
        if ((TextUtils.isEmpty(values[oldPasswordIndex])
                || TextUtils.isEmpty(values[newPasswordIndex]) || TextUtils.isEmpty(values[reTypeNewPasswordIndex]))) {
            if (TextUtils.isEmpty(values[oldPasswordIndex]))
                editTextFields[oldPasswordIndex].setError(getString(R.string.please_enter_old_password));
            else if (TextUtils.isEmpty(values[newPasswordIndex]))
                editTextFields[newPasswordIndex].setError(getString(R.string.please_enter_new_password));
            else if (TextUtils.isEmpty(values[reTypeNewPasswordIndex])) {
                editTextFields[reTypeNewPasswordIndex].setError(getString(R.string.re_type_new_password));
            }
        } else if (!values[newPasswordIndex].equals(values[reTypeNewPasswordIndex]))
            parentActivity.displayErrors(Arrays.asList(getString(R.string.new_and_retyped_password_not_same)));
        else if (values[newPasswordIndex].equals(values[oldPasswordIndex]))
            parentActivity.displayErrors(Arrays.asList(getString(R.string.old_password_and_new_password_cannot_be_same)));
        else
            result = true;
        // Stays false unless the final else is reached.
        return result;
    }

    void changePassword() {
        JSONObject obj = new JSONObject();
        try {
            // Re-reads and trims the fields the same way checkFields did, so the values sent are
            // the ones that were validated.
            obj.put("password", editTextNewPassword.getText().toString().trim());
            obj.put("oldPassword", editTextOldPassword.getText().toString().trim());
            // The URL comes from the signed-in user's id. Only the put calls can throw
            // JSONException, so a failure there means no request is sent.
            new ChangePasswordTask(Constants.Url.getChangePasswordUrl(AuthTokenSingleton.getInstance().getUserId()), obj, parentActivity).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the PutDataToServer callbacks to this fragment's dialog and its parent activity.
     */
    class ChangePasswordTask extends PutDataToServer {

        public ChangePasswordTask(String url, JSONObject data, LorvotroBaseActivity baseActivity) {
            super(url, data, baseActivity);
        }

        @Override
        protected void onSuccess() throws Exception {
            NotificationUtil.printConsoleLog(TAG, "Response", getAsJsonObj().toString());
            parentActivity.showDialogOk(getString(R.string.password_changed_successfully), false,false,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The password form closes only after the user confirms the success dialog.
                    ChangePasswordFragment.this.getDialog().dismiss();
                }
            });
        }

        @Override
        protected void onError() throws Exception {
            NotificationUtil.printConsoleLog(TAG, "Error", getErrorObj().toString());
            // The error object must contain "message"; if it does not, getString throws
            // JSONException out of onError.
            parentActivity.showDialogOk(getErrorObj().getString("message"), false, false, null);
        }
    }
}
