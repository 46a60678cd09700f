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
    private ProfilePhoto imageResourceId;
    private Integer layoutResourceId;
    private int page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            imageResourceId = getArguments().getParcelable(PARAM_IMAGE);
            layoutResourceId = getArguments().getInt(PARAM_ID);
            page = getArguments().getInt(PARAM_PAGE);
        }
    }

    public static final ProfilePhotoFragment newInstance(int page, ProfilePhoto imageResourceId, int layoutResourceId) {
        ProfilePhotoFragment fragment = new ProfilePhotoFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(PARAM_IMAGE, imageResourceId);
        args.putInt(PARAM_ID, layoutResourceId);
        args.putInt(PARAM_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        int id = layoutResourceId;
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(id, container, false);
        ImageView iv = null;
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View v = (View) rootView.getChildAt(i);
            if (v instanceof ImageView) {
                iv = (ImageView) v;
                break;
            }
        }
        if (iv != null) {
            if(imageResourceId.getImagePath() != null)
                Picasso.with(mActivity).load(imageResourceId.getImagePath()).into(iv);
            else if(imageResourceId.getImageUrl() != null && imageResourceId.getImageUrl().length() > 0)
                Picasso.with(mActivity).load(imageResourceId.getImageUrl()).into(iv);
        }

        return rootView;
    }
}
