/*
 * A pager page whose layout and image come only from its arguments. newInstance stores them in a
 * Bundle. onCreateView inflates the layout, finds the first ImageView depth-first, and fills it
 * either from a drawable id or, through Picasso, from a ProfilePhoto's local file or URL.
 */
package com.selralia.woootrip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selralia.woootrip.models.ProfilePhoto;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * One pager page: inflates the layout given under "layoutId" and shows the image given under
 * "imageId" in its first ImageView. The image is a drawable id (onboarding) or a ProfilePhoto.
 */
public class HelpPageFragment extends FragmentBase {

    private static final String PARAM_PAGE = "page";
    private static final String PARAM_IMAGE = "imageId";
    private static final String PARAM_ID = "layoutId";

    public static HelpPageFragment newInstance(int page, Integer imageResourceId, int layoutResourceId) {
        HelpPageFragment fragment = new HelpPageFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_PAGE, page);
        // imageResourceId must not be null, because it is unboxed into putInt.
        args.putInt(PARAM_IMAGE, imageResourceId);
        args.putInt(PARAM_ID, layoutResourceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        View rootView = inflater.inflate(args.getInt(PARAM_ID), container, false);
        ImageView iv = findImageView(rootView);
        // Read as Object so the stored type picks the branch; a value of any other type leaves the
        // view as inflated.
        Object image = args.get(PARAM_IMAGE);
        if (iv != null && image instanceof Integer) {
            iv.setImageResource((Integer) image);
        } else if (iv != null && image instanceof ProfilePhoto) {
            ProfilePhoto photo = (ProfilePhoto) image;
            // A local path wins over the URL. An empty URL, which createProfilePhotoFromParse
            // gives for a photo without a file, loads nothing.
            if (photo.getImagePath() != null)
                Picasso.with(getActivity()).load(new File(photo.getImagePath())).into(iv);
            else if (photo.getImageUrl() != null && photo.getImageUrl().length() > 0)
                Picasso.with(getActivity()).load(photo.getImageUrl()).into(iv);
        }
        return rootView;
    }

    /**
     * Searches depth-first in child index order, so the first ImageView in layout order is chosen;
     * null when the tree has none.
     */
    private static ImageView findImageView(View v) {
        if (v instanceof ImageView)
            return (ImageView) v;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView iv = findImageView(group.getChildAt(i));
                if (iv != null)
                    return iv;
            }
        }
        return null;
    }
}
