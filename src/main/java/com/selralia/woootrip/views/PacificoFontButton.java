/*
 * Button that shows its text in Pacifico whatever typeface is asked for. Both branches of the
 * setTypeface override pass the same asset path to FontManager, so style makes no difference. tf
 * is ignored, the superclass setTypeface is never called, and the constructors only pass through.
 */
package com.selralia.woootrip.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.selralia.bases.utils.FontManager;

public class PacificoFontButton extends Button {
    public PacificoFontButton(Context context) {
        super(context);
    }

    public PacificoFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PacificoFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (style == Typeface.BOLD) {
            FontManager.setCustomFont(this, getContext(), "fonts/Pacifico.ttf");
        } else {
            FontManager.setCustomFont(this, getContext(), "fonts/Pacifico.ttf");
        }
    }
}
