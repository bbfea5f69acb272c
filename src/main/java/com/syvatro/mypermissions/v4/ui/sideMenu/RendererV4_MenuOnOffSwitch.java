/*
 * Renders a MenuBoolean as an icon, a title and a SwitchView. Each render reads the checked state
 * from the item's state function. A click passes the switch's checked value to the item's check
 * listener. That listener is created once in extractViews and calls getItem() when the click
 * arrives, so a recycled view reports to whichever item is bound at that time.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.menu.MenuBoolean;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.v4.customViews.SwitchView;

public class RendererV4_MenuOnOffSwitch extends GenericRecylerAdapter.ItemRenderer<MenuBoolean> {
    private ImageView icon;
    TextView title;
    SwitchView switchView;
    private View.OnClickListener onClickListener;

    protected RendererV4_MenuOnOffSwitch() {
        super(R.layout.v4_sm_renderer__side_menu_on_off);
    }

    @Override
    protected void extractViews(View rootView) {
        icon = (ImageView) rootView.findViewById(R.id.icon);
        title = (TextView) rootView.findViewById(R.id.Title_Label);
        switchView = (SwitchView) rootView.findViewById(R.id.SwitchOnOff);
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the switch's checked value as it reads when the click arrives.
                getItem().getOnCheckChangedListener().onCheckStateChanged(getItem(), switchView.isChecked());
            }
        };
    }

    @Override
    protected void render(MenuBoolean itemData) {
        // An icon id of -1 hides the icon; any other id sets the image.
        if(itemData.getIcon()==-1){
            icon.setVisibility(View.GONE);
        }else {
            icon.setImageResource(itemData.getIcon());
        }
        if(itemData.getIconTintColorId()!=-1){
            icon.setColorFilter(getColor(itemData.getIconTintColorId()));
        }
        title.setText(item.getTitle().resolveString());
        // Calls the state function with null, so any function bound to this renderer must not use
        // its argument.
        switchView.setChecked((Boolean) itemData.getState().map(null));
        switchView.setOnClickListener(onClickListener);

    }
}
