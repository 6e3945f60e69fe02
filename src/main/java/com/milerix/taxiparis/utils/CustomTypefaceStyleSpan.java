/*
 * Applies a text appearance while forcing a given typeface onto the paint, faking any bold or
 * italic that the new face lacks.
 */
package com.milerix.taxiparis.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;

public class CustomTypefaceStyleSpan extends TextAppearanceSpan {

    private Typeface mNewTypeface;

    public CustomTypefaceStyleSpan(Context context, int appearance,
                                    Typeface newTypeface) {
        super(context, appearance);
        mNewTypeface = newTypeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Measure state runs first, so typeface and size are set before the colors. Each color is
        // picked for the paint's drawable state, with 0 as the default.
        updateMeasureState(ds);

        if (this.getTextColor() != null) {
            ds.setColor(this.getTextColor().getColorForState(
                    ds.drawableState, 0));
        }

        if (this.getLinkTextColor() != null) {
            ds.linkColor = this.getLinkTextColor().getColorForState(
                    ds.drawableState, 0);
        }
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
        applyCustomTypeFace(ds, mNewTypeface);

        // A size of 0 or less means the appearance set none, so the paint keeps its own.
        if (this.getTextSize() > 0) {
            ds.setTextSize(this.getTextSize());
        }
    }

    // Fakes the styles of the old typeface that the new one lacks
    private static void applyCustomTypeFace(Paint paint, Typeface tf) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();

        // Only styles the old face had and the new one lacks are faked: old BOLD_ITALIC (3) with a
        // BOLD face (1) gives 3 & ~1 = 2, so only italic is skewed.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
