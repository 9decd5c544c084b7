/*
 * Shows the dealer's name and agency name held in AuthTokenSingleton on a profile screen with a
 * back button.
 */
package lorvotro.doseatdealerapp.activity;

import android.os.Bundle;
import android.widget.TextView;

import lorvotro.doseatdealerapp.R;
import lorvotro.singleton.AuthTokenSingleton;

public class ProfileActivity extends LorvotroBaseActivity {

    TextView name, agencyName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showBackBtn = true;
        showDefaultTtile = false;
        reloadOnRestart = false;
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.profile));
        setContentView(R.layout.activity_profile);
        // setContentView comes first so init can find the two text views, and init must run before
        // assign writes into them.
        init();
        assign();
    }

    void init() {
        name = findViewById(R.id.tv_dealer_name);
        agencyName = findViewById(R.id.tv_agency_name);
    }

    void assign() {
        name.setText(AuthTokenSingleton.getInstance().getName());
        agencyName.setText(AuthTokenSingleton.getInstance().getAgencyName());
    }
}
