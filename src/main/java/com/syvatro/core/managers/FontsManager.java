package com.syvatro.core.managers;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.ui.BaseManager;

/**
 * Loads the bundled typefaces and applies them, with size scaling, to text views inflated with
 * FontableTextView attributes.
 */
public final class FontsManager extends BaseManager {

    public static enum LatoFonts {
        /**
         * Declaration order matters: the dynamic_font attribute value is used as an index into
         * values().
         */
        LatoBol("fonts/Lato-Bol.ttf"), LatoBolIta("fonts/Lato-BolIta.ttf"), LatoLig("fonts/Lato-Lig.ttf"), LatoLigIta(
                "fonts/Lato-LigIta.ttf"), LatoReg("fonts/Lato-Reg.ttf"), LatoRegIta("fonts/Lato-RegIta.ttf"), Awesome(
                "fonts/Awesome.ttf");

        private final String fontAssetPath;
        /**
         * Cached per constant after first load; the cache is not synchronized.
         */
        private Typeface typeface;

        LatoFonts(String fontAssetPath) {
            this.fontAssetPath = fontAssetPath;
        }

        public Typeface getTypeface(Application application) {
            if (null != typeface)
                return typeface;
            BaseApplicationHelper.getInstance().logInfo("Loading Font: " + this);

            typeface = Typeface.createFromAsset(application.getAssets(), fontAssetPath);
            return typeface;
        }
    }

    private float spFactor;

    @Override
    public void init() {
        // Pixels per sp at scale 1, used to convert a pixel size back to sp.
        spFactor = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
    }

    public void setFontFromAttributeSet(Context context, AttributeSet attrs, TextView view) {

        setFontTypeToView(context, attrs, view);
        // Must run after the typeface is set; it rewrites the size from the view's current pixel
        // size.
        scaleFontType(view);
    }

    public Typeface getFont(LatoFonts font) {
        // Loads the font on first use, as the views that name it do.
        return LatoFonts.values()[font.ordinal()].getTypeface(getApplication());
    }

    protected void scaleFontType(TextView view) {

        float fontScale = getConfiguration().fontScale;
        // Pixel size divided by font scale and px-per-sp gives the value passed as sp, removing
        // the user font scale: 32px at fontScale 2 and 1 px/sp gives 16sp.
        view.setTextSize((view.getTextSize() / fontScale / spFactor));
    }

    protected void setFontTypeToView(Context context, AttributeSet attrs, TextView view) {

        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FontableTextView);

        try {
            // Defaults to LatoReg; an out-of-range value throws ArrayIndexOutOfBoundsException.
            int fontIndex = attributes.getInteger(R.styleable.FontableTextView_dynamic_font,
                    LatoFonts.LatoReg.ordinal());
            view.setTypeface(LatoFonts.values()[fontIndex].getTypeface(getApplication()));
        } finally {
            // Recycled in finally so the TypedArray is returned even if loading the font fails.
            attributes.recycle();
        }
    }
}
