/*
 * Builds an auction's photo screen as a two-column grid of tiles, one for each photo angle from
 * PhotoAngleService, with the angle's name and a thumbnail of the photo stored for this auction.
 * onCreate reads the auction id and editing lock from ParamContextSingleton, makes sure a photo
 * record exists and restores the saved scroll position. It then builds the grid, which
 * displayPhotoAngles assembles row by row through the two getView overloads. Tapping a tile checks
 * permissions and opens PhotoSourceActivity for that angle. saveDetails writes the photo errors
 * into the auction's validity JSON, then moves on to the confirmation screen.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import lorvotro.db.Auction;
import lorvotro.db.PhotoAngle;
import lorvotro.doseatdealerapp.R;
import lorvotro.enums.CameraFlashMode;
import lorvotro.service.AuctionService;
import lorvotro.service.BikePhotoService;
import lorvotro.service.PhotoAngleService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.AppExceptionHandler;
import lorvotro.util.ImageUtil;

import java.util.List;

import org.json.JSONException;

public class PhotoAngleActivity extends LorvotroBaseActivity {

    BikePhotoService bpService;
    ParamContextSingleton paramContext;
    PhotoAngleService paService;
    AuctionService auctionService;

    TextView breadcrumbView;
    TableLayout tableLayout;
    String authToken;
    /**
     * selectedPhotoAngleId holds the id tag of the tile tapped last.
     */
    Long auctionId, selectedPhotoAngleId;
    boolean isEditingDisabled = false;
    ScrollView scrollView;
    Auction auction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(this, PhotoAngleActivity.class, getIntent()));
        setContentView(R.layout.activity_photo_angle);

        breadcrumbView = findViewById(R.id.breadcrumb);
        tableLayout = findViewById(R.id.table_layout);
        scrollView = findViewById(R.id.scroll_view);

        Context context = getApplicationContext();
        paramContext = ParamContextSingleton.getInstance();
        paService = new PhotoAngleService(context);
        bpService = new BikePhotoService(context);
        auctionService = new AuctionService(context);

        // Flash mode is set back to automatic each time this screen is created.
        paramContext.setFlashMode(CameraFlashMode.AUTO_FLASH);
        auctionId = paramContext.getAuctionId();
        isEditingDisabled = paramContext.isEditingDisabled(auctionId);
        auction = auctionService.get(auctionId);
        authToken = AuthTokenSingleton.getInstance().getToken();

        // Creates the auction's photo record when none exists yet, before the tiles ask it for
        // photo paths.
        if (!bpService.isExists(auctionId)) {
            bpService.insert(auctionId);
        }

        // Posted so the saved position is applied once the scroll view has been laid out.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(paramContext.getPhotoAngleScrollX(), paramContext.getPhotoAngleScrollY());
            }
        });

        // Each scroll change is stored in the shared context, so a fresh instance of this screen
        // opens where the user left off. PreviewConfirmActivity starts such an instance after a
        // photo is saved.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                paramContext.setPhotoAngleScrollX(scrollView.getScrollX());
                paramContext.setPhotoAngleScrollY(scrollView.getScrollY());
            }
        });

        breadcrumbView.setText(getString(R.string.home) + " > " + getString(R.string.new_auction) + " > " + getString(R.string.photos));
        displayPhotoAngles();
        // Runs after the grid is built so that the tiles exist to be disabled.
        if (isEditingDisabled) {
            disableAllViews(tableLayout, null);
        }
    }

    private void displayPhotoAngles() {
        PhotoAngle[] photoAngles = paService.getAll();

        int numOfAngles = photoAngles.length;

        // The row count is the angle count divided by two, rounded up. With 5 angles loopCount is
        // 3, and the third row gets the fifth angle plus a null that becomes an empty cell.
        int loopCount = numOfAngles / 2;
        if ((numOfAngles % 2) > 0) {
            loopCount++;
        }

        // i counts rows while j walks the array; each guard stops j at numOfAngles, so no index
        // past the end is read.
        for (int i = 0, j = 0; i < loopCount; i++) {
            PhotoAngle pa1 = null;
            PhotoAngle pa2 = null;


            if (j < numOfAngles) {
                pa1 = photoAngles[j++];
            }

            View view1 = getView(pa1);

            if (j < numOfAngles) {
                pa2 = photoAngles[j++];
            }

            View view2 = getView(pa2);

            TableRow tbrow = new TableRow(this);
            tbrow.addView(view1);
            tbrow.addView(view2);
            tableLayout.addView(tbrow);
        }
    }

    /**
     * A null angle leaves the name empty and the path null, and the next overload turns that into
     * a bare placeholder cell.
     */
    private View getView(PhotoAngle pa) {
        Long photoAngleId= null;
        String photoAngle = "";
        String photoPath = null;

        if (pa != null) {
            photoAngleId = pa.getId();
            photoAngle = pa.getName();
            photoPath = bpService.getPhoto(auctionId, photoAngleId);
        }

        return getView(photoAngleId, photoAngle, photoPath);
    }

    /**
     * A width of 0 with weight 1.0 splits each row evenly between its two cells. Only a non-empty
     * name gets the bordered tile with tag, text, thumbnail and click handler. An empty name
     * yields a plain LinearLayout that does nothing when tapped.
     */
    private View getView(final Long photoAngleId, final String photoAngle, String photoPath) {
        TableRow.LayoutParams params =
                new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(5, 5, 5, 5);

        LinearLayout linearlayout;

        if (photoAngle.isEmpty()) {
            linearlayout = new LinearLayout(this);
        } else {
            linearlayout = new LinearLayout(this);
            linearlayout.setOrientation(LinearLayout.VERTICAL);
            linearlayout.setLayoutParams(params);

            Drawable drawable = getResources().getDrawable(R.drawable.border);
            linearlayout.setBackgroundDrawable(drawable);

            // The click handler reads the id back from this tag.
            linearlayout.setTag(photoAngleId);

            TextView textView = new TextView(this);
            textView.setText(toLocaleStr(photoAngle));

            ImageView imageView = new ImageView(this);

            Bitmap bitmap = ImageUtil.getThumbnailBitmap(photoPath, getResources());
            imageView.setImageBitmap(bitmap);

            linearlayout.addView(textView);
            linearlayout.addView(imageView);

            linearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Camera permission is checked before storage permission. A missing one is
                    // requested and this tap goes no further, so the source screen opens only when
                    // both are granted.
                    selectedPhotoAngleId = (Long) v.getTag();

                    if (!checkPermissionForCamera()) {
                        requestPermissionForCamera();
                    } else if (!checkPermissionForExternalStorage()) {
                        requestPermissionForExternalStorage();
                    } else {
                        // Clearing the capture mode to null makes PhotoSourceActivity show both
                        // choices instead of opening the gallery by itself.
                        paramContext.setCameraCaptureMode(null);
                        Intent intent = new Intent(getApplicationContext(), PhotoSourceActivity.class);
                        intent.putExtra("photoAngle", photoAngle);
                        intent.putExtra("photoAngleId", selectedPhotoAngleId);
                        startActivity(intent);
                    }
                }
            });
        }

        return linearlayout;
    }

    /**
     * on back button clicks
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    public void prevBtnAction(View v) {
        finish();
    }

    /**
     * Stores the photo errors as a JSON array under photoAngleValidity in the auction's existing
     * validity JSON, replacing any earlier value under that key. For errors ["a", "b"] the object
     * gains "photoAngleValidity":["a","b"]. The auction is saved and its last-updated mark set
     * before AuctionConfirmActivity opens, and this screen is not finished.
     */
    public void saveDetails(View v) throws JSONException {
        JsonObject auctionValidityJobj = new JsonParser().parse(auction.getValidityInfo()).getAsJsonObject();

        List<String> errors = bpService.getErrors(auctionId);
        JsonArray errorsJArray = (JsonArray) new Gson().toJsonTree(errors, new TypeToken<List<String>>() {
        }.getType());
        auctionValidityJobj.add("photoAngleValidity", errorsJArray);
        auction.setValidityInfo(auctionValidityJobj.toString());
        auctionService.update(auction);
        auctionService.updateLastUpdated(auctionId);

        Intent intent = new Intent(getBaseContext(), AuctionConfirmActivity.class);
        startActivity(intent);
    }
}
