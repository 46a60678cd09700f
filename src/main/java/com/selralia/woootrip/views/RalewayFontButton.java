/*
 * Button that loads a Raleway asset by style through FontManager. Bold maps to Bold, bold-italic
 * to SemiBold and italic to Medium. Every other value, normal included, falls to Regular, so some
 * Raleway file is always set. tf is ignored and the superclass setTypeface is not called.
 */
package com.selralia.woootrip.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.selralia.bases.utils.FontManager;

public class RalewayFontButton extends Button {
    public RalewayFontButton(Context context) {
        super(context);
    }

    public RalewayFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RalewayFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (style == Typeface.BOLD) {
            FontManager.setCustomFont(this, getContext(), "fonts/Raleway-Bold.ttf");
        } else if (style == Typeface.BOLD_ITALIC) {
            FontManager.setCustomFont(this, getContext(), "fonts/Raleway-SemiBold.ttf");
        } else if (style == Typeface.ITALIC) {
            FontManager.setCustomFont(this, getContext(), "fonts/Raleway-Medium.ttf");
        } else {
            FontManager.setCustomFont(this, getContext(), "fonts/Raleway-Regular.ttf");
        }
    }
}
