/*
 * Shows one profile photo inside a layout chosen by the caller. The factory packs the photo, the
 * layout resource and the page into the arguments bundle. onCreate unpacks them into fields, and
 * onCreateView inflates the layout and hands the first ImageView it finds to Picasso. The fragment
 * therefore relies on being built through the factory, so that the arguments exist before the view
 * is created.
 */
package com.selralia.woootrip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selralia.woootrip.models.ProfilePhoto;
import com.squareup.picasso.Picasso;

public class ProfilePhotoFragment extends FragmentBase {

    private static final String PARAM_PAGE = "page";
    private static final String PARAM_IMAGE = "imageId";
    private static final String PARAM_ID = "layoutId";
    private ProfilePhoto profilePhoto;
    private Integer layoutResourceId;
    private int page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            profilePhoto = getArguments().getParcelable(PARAM_IMAGE);
            layoutResourceId = getArguments().getInt(PARAM_ID);
            page = getArguments().getInt(PARAM_PAGE);
        }
    }

    /**
     * The values go into the arguments bundle rather than straight into the fields because the
     * system keeps fragment arguments when it re-creates the fragment.
     */
    public static final ProfilePhotoFragment newInstance(int page, ProfilePhoto profilePhoto, int layoutResourceId) {
        ProfilePhotoFragment fragment = new ProfilePhotoFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(PARAM_IMAGE, profilePhoto);
        args.putInt(PARAM_ID, layoutResourceId);
        args.putInt(PARAM_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        int id = layoutResourceId;
        // The cast requires the root of the given layout to be a RelativeLayout; any other root
        // type throws ClassCastException.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(id, container, false);
        ImageView iv = null;
        // Only direct children of the root are scanned, and the first ImageView wins, so image
        // views nested deeper are never found.
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View v = rootView.getChildAt(i);
            if (v instanceof ImageView) {
                iv = (ImageView) v;
                break;
            }
        }
        if (iv != null) {
            // A local file path takes precedence over the remote URL, and the URL is loaded only
            // when it is non-empty. With neither, the ImageView keeps whatever the layout gave it.
            if(profilePhoto.getImagePath() != null)
                Picasso.with(mActivity).load(profilePhoto.getImagePath()).into(iv);
            else if(profilePhoto.getImageUrl() != null && profilePhoto.getImageUrl().length() > 0)
                Picasso.with(mActivity).load(profilePhoto.getImageUrl()).into(iv);
        }

        return rootView;
    }
}
