/*
 * Edit text whose font is set from its layout attributes by the app's FontsManager. The manager is
 * reached through the context when that context implements BL_ManagerDelegator; with any other
 * context the view keeps its default font.
 */
package com.syvatro.mypermissions.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.managers.FontsManager;

public final class FontableEditText extends EditText
{

    public FontableEditText(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        setFonts(context, attrs);
    }

    public FontableEditText(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        setFonts(context, attrs);
    }

    private void setFonts(final Context context, final AttributeSet attrs)
    {
        // Both constructors take attributes and both route here, so every instance gets this check
        // after the base view is built.
        if (context instanceof BL_ManagerDelegator)
        {
            FontsManager fontsManager = ((BL_ManagerDelegator) context).getManager(FontsManager.class);
            fontsManager.setFontFromAttributeSet(context, attrs, this);
        }
    }

}
