/*
 * TextView that draws its text in MyriadPro from the app's font assets. The constructors only pass
 * through to the superclass. The setTypeface override ignores tf, never calls the superclass
 * version, and gives FontManager the bold file for Typeface.BOLD and the regular file for every
 * other style, bold-italic included.
 */
package com.selralia.woootrip.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selralia.bases.utils.FontManager;

public class MyriadProFontTextView extends TextView {
    public MyriadProFontTextView(Context context) {
        super(context);
    }

    public MyriadProFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyriadProFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (style == Typeface.BOLD) {
            FontManager.setCustomFont(this, getContext(), "fonts/MyriadPro-Bold.otf");
        } else {
            FontManager.setCustomFont(this, getContext(), "fonts/MyriadPro-Regular.otf");
        }
    }
}
