/*
 * List view that never keeps a row highlighted. It starts unselected and not focusable in touch
 * mode, and clears its selection each time a touch is released.
 */
package com.syvatro.mypermissions.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ElegantListView extends ListView
{
    public ElegantListView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public ElegantListView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ElegantListView(final Context context)
    {
        super(context);
        init();
    }

    protected void init()
    {
        setSelected(false);
        setFocusableInTouchMode(false);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // ListView handles the touch first so clicks and scrolling still work; the selection is
        // cleared only on release, and super's result is passed back unchanged.
        boolean retVal = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            setSelection(ListView.INVALID_POSITION);
        }
        return retVal;
    }

}
