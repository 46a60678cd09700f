/*
 * Auto-complete text field that swaps any requested typeface for a Raleway asset chosen by style:
 * bold gets Bold, italic gets Medium, bold-italic gets SemiBold and normal gets Regular. tf itself
 * is ignored and the superclass setTypeface is never called.
 */
package com.selralia.woootrip.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.selralia.bases.utils.FontManager;

public class RalewayFontAutoCompleteTextView extends AutoCompleteTextView {
    public RalewayFontAutoCompleteTextView(Context context) {
        super(context);
    }

    public RalewayFontAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RalewayFontAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (style == Typeface.BOLD) {
            FontManager.setCustomFont(this, getContext(), "fonts/Raleway-Bold.ttf");
        } else if (style == Typeface.ITALIC) {
            FontManager.setCustomFont(this, getContext(), "fonts/Raleway-Medium.ttf");
        } else if (style == Typeface.BOLD_ITALIC) {
            FontManager.setCustomFont(this, getContext(), "fonts/Raleway-SemiBold.ttf");
        } else if (style == Typeface.NORMAL) {
            FontManager.setCustomFont(this, getContext(), "fonts/Raleway-Regular.ttf");
        }
    }
}
