/*
 * Shows one auction photo as a slideshow page. The host calls the setters before the view is made.
 * onCreateView then derives the large-image URL from the photo JSON's "relativeUrl" and builds a
 * LoadBikeImage for it. That LoadImageUrlTask subclass checks the fragment's stored task for a
 * running download and paints the loaded file into the fragment's current ImageView. The host
 * context must implement OnFragmentInteractionListener.
 */
package lorvotro.doseatdealerapp.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.BikeImageSlideshowActivity;
import lorvotro.util.ImageUtil;
import lorvotro.util.LoadImageUrlTask;

import org.json.JSONObject;

/**
 * One page of the image slideshow: the large image of one photo of the auction.
 */
public class BikeImageSlideshowFragment extends Fragment {
    ImageView bikeImageView;
    long auctionId;
    JSONObject photoDetails;
    BikeImageSlideshowActivity parentActivity;
    LoadBikeImage loadBikeImage;
    private OnFragmentInteractionListener mListener;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; state
     * arrives through the setters instead.
     */
    public BikeImageSlideshowFragment() {
    }

    public void setAuctionId(long auctionId) {
        this.auctionId = auctionId;
    }

    public void setPhotoDetails(JSONObject photoDetails) {
        this.photoDetails = photoDetails;
    }

    public void setParentActivity(BikeImageSlideshowActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bike_image_slideshow, container, false);
        bikeImageView = view.findViewById(R.id.iv_bike_image);
        try {
            // A null photoDetails or a missing "relativeUrl" throws here and lands in the catch
            // below, which leaves the page without an image.
            String imgUrl = ImageUtil.getLargeImgUrl(photoDetails.getString("relativeUrl"));
            LoadBikeImage task = new LoadBikeImage(bikeImageView, imgUrl, auctionId);
            // The view is made again when the pager comes back to this page; a download still
            // running for it is kept, not started twice.
            if (task.getStatus() != AsyncTask.Status.PENDING) {
                loadBikeImage = task;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checked at attach, so a host that lacks the interface fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the fragment no longer holds the detached host.
        mListener = null;
    }

    class LoadBikeImage extends LoadImageUrlTask {
        LoadBikeImage(ImageView imageView, String imgUrl, long auctionId) {
            super(imageView, imgUrl, auctionId);
        }

        @Override
        protected boolean isDownloading() {
            // False when no task is stored, or when the stored task is pending or finished.
            return loadBikeImage != null && loadBikeImage.getStatus() == AsyncTask.Status.RUNNING;
        }

        @Override
        protected void imageLoded() {
            // the page's current view, when it was made again while downloading
            bikeImageView.setImageBitmap(ImageUtil.getBitmap(imgFilePath));
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
