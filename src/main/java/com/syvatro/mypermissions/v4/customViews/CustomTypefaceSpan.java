/*
 * The family name goes only to TypefaceSpan; both the measure pass and the draw pass apply the
 * held Typeface instead.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws its text in the given Typeface rather than a named family.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    private static void applyTypeface(Paint paint, Typeface typeface) {
        int oldStyle = paint.getTypeface() != null ? paint.getTypeface().getStyle() : 0;
        // Styles the typeface lacks are faked, as TypefaceSpan does.
        int fake = oldStyle & ~typeface.getStyle();
        // E.g. a bold paint (1) and a regular typeface (0): fake = 1 & ~0 = 1, so bold is faked;
        // with a bold-italic typeface (3) nothing is faked.
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A -0.25 horizontal skew leans the glyphs like italics; neither fake is ever switched
            // off here.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
