/*
 * EditText that sets its font from Raleway assets through FontManager. Only Typeface.BOLD gets the
 * Bold file; italic, bold-italic and normal all get Regular. The passed tf is ignored, the
 * superclass setTypeface is never called, and the constructors only pass through.
 */
package com.selralia.woootrip.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.selralia.bases.utils.FontManager;

public class RalewayFontEditText extends EditText {
    public RalewayFontEditText(Context context) {
        super(context);
    }

    public RalewayFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RalewayFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (style == Typeface.BOLD) {
            FontManager.setCustomFont(this, getContext(), "fonts/Raleway-Bold.ttf");
        } else {
            FontManager.setCustomFont(this, getContext(), "fonts/Raleway-Regular.ttf");
        }
    }
}
