/*
 * Sets a text view's typeface from the font attribute of the FontableTextView styleable, then
 * rescales its text size against the system font scale. init must run first because it fixes
 * spFactor. Typefaces are loaded from assets once per font constant and then reused.
 */
package com.syvatro.mypermissions.managers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.syvatro.core.BaseApplication;
import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.R;

public final class FontsManager extends BaseManager {

    private float spFactor;

    @Override
    protected void init() {
        // Pixels per 1sp, that is the scaled density (density times font scale) at init time. For
        // example, density 2 and font scale 1.3 give 2.6.
        spFactor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, application.getResources().getDisplayMetrics());
    }

    public void setFontFromAttributeSet(Context context, AttributeSet attrs, TextView view) {
        setFontTypeToView(context, attrs, view);
        scaleFontType(view);
    }

    protected void scaleFontType(TextView view) {
        float scale = application.getResources().getConfiguration().fontScale;
        float size = view.getTextSize();

		/* divide by "scale" to undo the global font scale */
		/* Then divide by "spFactor" so this view does not scale by system scale */
        float finalfontSize = size / scale / spFactor;
        // setTextSize(float) takes sp, so when the scale matches init the view ends up at size
        // divided by scale in pixels. For example, 52px with scale 1.3 and spFactor 2.6 gives
        // 15.38sp, drawn as 40px; at scale 1 the size is unchanged.
        view.setTextSize(finalfontSize);
    }

    protected void setFontTypeToView(Context context, AttributeSet attrs, TextView view) {

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FontableTextView);
        try {
            if (attributes.length() == 0) {
                return;// font attribute was not supplied, nothing to do.
            }
            for (int i = 0; i < attributes.length(); i++) {

                int attr = attributes.getIndex(i);
                switch (attr) {
                    // Index 0 is the font attribute. Its value is an ordinal into LatoFonts, so 2
                    // selects LatoBol, and -1 means no value. The method returns after this case,
                    // so no later attribute is read.
                    case 0: // font attribute index
                        int fontId = attributes.getInt(attr, -1);
                        if (fontId != -1) {
                            LatoFonts font = LatoFonts.values()[fontId];
                            view.setTypeface(font.getTypeface(application));
                        } else {
                            logWarning("Could not locate font id for dynamic font value entered in view with id: " + view.getId());
                        }
                        return;
                }
            }
        } finally {
            // Recycled in finally so it also runs on the early returns.
            attributes.recycle();
        }
    }

    public interface SupportedFont {
        Typeface getTypeface(BaseApplication application);
    }

    /**
     * Declaration order defines the attribute's font ids, so reordering the constants changes
     * which font existing layouts get.
     */
    public enum LatoFonts implements SupportedFont {

        LatoBla("fonts/Lato-Bla.ttf"),
        LatoBlaIta("fonts/Lato-BlaIta.ttf"),

        LatoBol("fonts/Lato-Bol.ttf"),
        LatoBolIta("fonts/Lato-BolIta.ttf"),

        LatoHai("fonts/Lato-Hai.ttf"),
        LatoHaiIta("fonts/Lato-HaiIta.ttf"),
        LatoLig("fonts/Lato-Lig.ttf"),
        LatoLigIta("fonts/Lato-LigIta.ttf"),
        LatoReg("fonts/Lato-Reg.ttf"),
        LatoRegIta("fonts/Lato-RegIta.ttf"),

        Gloria("fonts/IndieFlower.ttf");


        private final String fontAssetpath;
        private Typeface typeface;

        LatoFonts(String fontAssetpath) {
            this.fontAssetpath = fontAssetpath;
        }

        /**
         * Uses the cached typeface, which stays null until getTypeface has run for this constant.
         */
        public void setRobotoLightFontToTextView(TextView tv) {
            tv.setTypeface(typeface);

        }

        @Override
        public Typeface getTypeface(BaseApplication application) {
            if (typeface != null) {
                return typeface;
            } else {
                application.logInfo("Loading Font: " + this);
                typeface = Typeface.createFromAsset(application.getAssets(), fontAssetpath);
                return typeface;
            }
        }
    }
}
