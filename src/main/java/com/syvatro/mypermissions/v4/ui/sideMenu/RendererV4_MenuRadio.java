/*
 * Draws a MenuBoolean row with an icon, a title and a check box. extractViews caches the child
 * views and builds one touch listener, which render then attaches to both the check box and the
 * row's root view. A tap never toggles the check box itself. Instead it reports the requested new
 * state to the item's OnCheckChangedListener, and the box changes only when render runs again with
 * the item's updated state.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.menu.MenuBoolean;
import com.syvatro.core.recycler.GenericRecylerAdapter;

public class RendererV4_MenuRadio extends GenericRecylerAdapter.ItemRenderer<MenuBoolean>
{
    //=================================================================================================
    // Data Members

    private ImageView icon;
    private TextView title;
    private CheckBox radioCheckbox;

    /**
     * Shared by the check box and the root view; it is created in extractViews, so extractViews
     * must run before render.
     */
    private View.OnTouchListener onTouchListener;

    //=================================================================================================
    // Constructor
    public RendererV4_MenuRadio()
    {
        super(R.layout.v4_sm_renderer__side_menu_radio);
    }

    @Override
    protected void extractViews(View rootView)
    {
        icon = (ImageView) rootView.findViewById(R.id.icon);
        title = (TextView) rootView.findViewById(R.id.Title_Label);
        radioCheckbox = (CheckBox) rootView.findViewById(R.id.Ratio_CheckBox);

        onTouchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Consuming ACTION_DOWN claims the gesture so ACTION_UP reaches this listener, and
                // because the check box never sees the events it cannot toggle on its own.
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        return true;

                    case MotionEvent.ACTION_UP:
                        MenuBoolean.OnCheckChangedListener listener = getItem().getOnCheckChangedListener();
                        if (listener == null) return true;

                        // Reports the opposite of what is shown, e.g. a checked box asks for
                        // false.
                        listener.onCheckStateChanged(getItem(),!radioCheckbox.isChecked());
                        return true;

                }
                // Other actions, such as move or cancel, are left unconsumed.
                return false;
            }
        };



    }

    @Override
    protected void render(MenuBoolean menuBoolean)
    {
        // An icon id of -1 means the row has no icon.
        if (menuBoolean.getIcon() == -1) icon.setVisibility(View.GONE);
        else icon.setImageResource(menuBoolean.getIcon());

        if (menuBoolean.getIconTintColorId()!=-1)
            icon.setColorFilter(icon.getResources().getColor(menuBoolean.getIconTintColorId()));

        title.setText(item.getTitle().resolveString());


        // The state is mapped with the item itself, and the result must be a Boolean or the cast
        // fails.
        radioCheckbox.setChecked((Boolean) menuBoolean.getState().map(menuBoolean));
        radioCheckbox.setOnTouchListener(onTouchListener);
        getRootView().setOnTouchListener(onTouchListener);


    }
}
