/*
 * A TextView that takes its font from its XML attributes through the app's FontsManager.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvatro.core.managers.FontsManager;
import com.syvatro.core.ui.BaseApplicationHelper;

public class FontableTextView extends TextView {

    @TargetApi(21)
    public FontableTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setFonts(context, attrs);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFonts(context, attrs);
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFonts(context, attrs);
    }

    public FontableTextView(Context context) {
        // No attributes are available here, so no custom font is applied.
        super(context);
    }

    private void setFonts(Context context, AttributeSet attrs) {
        // isInEditMode is true inside the layout editor. Returning there keeps the preview from
        // reaching the application helper singleton.
        if (isInEditMode()) {
            return;
        }
        BaseApplicationHelper.getInstance().getManager(FontsManager.class).setFontFromAttributeSet(context, attrs, this);
    }
}
