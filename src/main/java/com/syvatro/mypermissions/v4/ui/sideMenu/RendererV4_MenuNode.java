/*
 * Renders a MenuNode row with a background colour, a title colour, an optional icon and an
 * optional icon tint. The title uses the tint colour only when the background is not transparent
 * and the tint id is neither 0 nor -1; otherwise it is white. An icon id of -1 hides the icon, and
 * a tint id of -1 skips the colour filter.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.menu.MenuNode;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.utils.Log;

public class RendererV4_MenuNode extends GenericRecylerAdapter.ItemRenderer<MenuNode> {
    TextView textView;
    ImageView imageView;
    View itemView;

    public RendererV4_MenuNode() {
        super(R.layout.v4_sm_renderer__side_menu_item);
    }

    @Override
    protected void extractViews(View rootView) {
        itemView = rootView;
        textView = (TextView) rootView.findViewById(R.id.title);
        imageView = (ImageView) rootView.findViewById(R.id.icon);
    }

    @Override
    protected void render(MenuNode itemData) {
        try {
            // Logs each rendered title at warning level. Any exception from resolving the title
            // here is ignored.
            Log.w("MenuNode", "Menu Node:" + item.getTitle().resolveString());
        }catch (Exception e){

        }
        itemView.setBackgroundColor(getResources().getColor(itemData.getBackground()));
        // Example: a transparent background gives white text whatever the tint. A coloured
        // background with tint id X gives text in colour X.
        if (android.R.color.transparent != itemData.getBackground() && itemData.getIconTintColorId() != 0
                && itemData.getIconTintColorId() != -1)
            textView.setTextColor(getColor(itemData.getIconTintColorId()));
        else
            textView.setTextColor(getColor(android.R.color.white));
        textView.setText(item.getTitle().resolveString());

        if (item.getIcon() != -1) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(item.getIcon());
        }else{
            imageView.setVisibility(View.GONE);
        }
        // A tint id of -1 skips setColorFilter, which leaves the image view's current filter as it
        // is.
        if (itemData.getIconTintColorId() != -1) {
            imageView.setColorFilter(getColor(itemData.getIconTintColorId()));
        }
    }
}
