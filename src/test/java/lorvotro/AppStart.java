/*
 * Starts the stub server, asks the package manager for the app's launch intent and checks that it
 * names LoginActivity, then builds that activity through its full lifecycle with the same intent.
 * The screen is walked depth first from the window's decor view, each visible text view or field
 * adding one line to a text dump that is printed after the screen title.
 */
package lorvotro;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lorvotro.doseatdealerapp.activity.LoginActivity;
import lorvotro.stubserver.StubServer;

/**
 * The app's start here: launches the manifest's launcher activity under Robolectric, as the
 * launcher would, against the stub server, and prints what the first screen shows. Run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        StubServer.ensureStarted();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails if the manifest's launcher is another activity, since the next step builds
        // LoginActivity specifically.
        assertTrue(launch.getComponent().getClassName().equals(LoginActivity.class.getName()));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        StringBuilder screen = new StringBuilder("Screen: " + activity.getTitle() + "\n");
        print(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    private static void print(View view, StringBuilder screen) {
        // A hidden or gone view is skipped along with all its children, so only what the user
        // could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is itself a TextView, so it is tested first and the else keeps a field from
        // also printing as plain text.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // A field prints in brackets, its typed text if any, else its hint.
            screen.append("[").append(field.getText().length() > 0 ? field.getText() : field.getHint()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(((TextView) view).getText()).append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
