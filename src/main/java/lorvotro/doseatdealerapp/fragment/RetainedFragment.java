/*
 * Holds picked document files across configuration changes by keeping this fragment instance alive
 * with setRetainInstance(true). The host stores files through one of the two setData overloads and
 * reads them back through the getters. Fields that the chosen overload does not set keep their
 * earlier values, which are null on a new instance.
 */
package lorvotro.doseatdealerapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.io.File;

/**
 * A Fragment used for retaining data stored in java variables.
 */

public class RetainedFragment extends Fragment {

    private File rc, insurance, id1, id2;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void setData(File rc, File insurance) {
        this.rc = rc;
        this.insurance = insurance;
    }

    public void setData(File rc, File id1, File id2) {
        this.rc = rc;
        this.id1 = id1;
        this.id2 = id2;
    }

    public File getId1File() {
        return id1;
    }

    public File getId2File() {
        return id2;
    }

    public File getRCFile() {
        return rc;
    }

    public File getInsuranceFile() {
        return insurance;
    }
}
