/*
 * Checks user input against fixed patterns, marks invalid spinner and text fields on screen, and
 * scrolls to the marked spinner when asked.
 */
package lorvotro.util;

import android.graphics.Color;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Patterns;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public class ValidationUtil {

    /**
     * Each pattern must match the whole string: NUMBER rejects "" and "-5", REGISTRATION_NUMBER
     * accepts six or more letters or digits such as "AB12CD" but not "AB-123", and MIME_TYPE_IMAGE
     * accepts "image/jpeg" but not "image/svg+xml".
     */
    public class Regex{
        public static final String NUMBER = "[0-9]+";
        public static final String REGISTRATION_NUMBER = "[0-9a-zA-Z]{6,}";
        public static final String MIME_TYPE_IMAGE = "image/[a-z]{3,4}";
    }

    /**
     * A null argument throws NullPointerException here and in each of the matchers below.
     */
    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidRegNumber(String regNo) {
        return regNo.matches(Regex.REGISTRATION_NUMBER);
    }

    public static boolean isValidImageType(String mimeType){
        return mimeType.matches(Regex.MIME_TYPE_IMAGE);
    }

    public static boolean isNumber(String text){
        return text.matches(Regex.NUMBER);
    }


    public static void showSpinnerError(AppCompatSpinner spinner, String errorMessage, boolean flag, final ScrollView scrollView){
        // Assumes the spinner's selected view is a TextView. Only the displayed text changes, not
        // the selected item, and setError with an empty message still shows the error icon.
        TextView errorText = (TextView)spinner.getSelectedView();
        errorText.setError("");
        errorText.setTextColor(Color.RED);//just to highlight that this is an error
        errorText.setText(errorMessage);//changes the selected item text to this
        if(flag) {
            focusOnTo(scrollView, spinner);
        }
    }

    public static void focusOnTo(final ScrollView scrollView, final View view){
        // Posting delays the scroll until pending layout is done, so getBottom reflects the
        // laid-out position. getBottom is measured relative to the view's parent.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getBottom());
            }
        });
    }

    public static void showEditTextError(TextView view, String message){
        view.setError(message);
        // Moving focus to the field makes its error message show.
        view.requestFocus();
    }
}
