/*
 * Text view whose font is set from its layout attributes by the app's FontsManager, reached
 * through the context when it implements BL_ManagerDelegator. Otherwise the default font stays.
 */
package com.syvatro.mypermissions.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.managers.FontsManager;

public final class FontableTextView extends TextView
{

    public FontableTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        setFonts(context, attrs);
    }

    public FontableTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        setFonts(context, attrs);
    }

    public FontableTextView(final Context context)
    {
        // No attribute set exists on this path, so setFonts is not called and the view keeps its
        // default font.
        super(context);
    }

    private void setFonts(final Context context, final AttributeSet attrs)
    {
        if (context instanceof BL_ManagerDelegator)
        {
            FontsManager fontsManager = ((BL_ManagerDelegator) context).getManager(FontsManager.class);
            fontsManager.setFontFromAttributeSet(context, attrs, this);
        }
    }

}
