/*
 * Renders a MenuMultiOption as a vertical stack of RendererV4_MenuRadio children, one for each
 * MenuBoolean in the group. previousItem records which group object built the current children. If
 * the same group object arrives again, the existing radios are rendered again in place. A
 * different group clears the stack and builds new radios.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvatro.core.R;
import com.syvatro.core.menu.MenuBoolean;
import com.syvatro.core.menu.MenuMultiOption;
import com.syvatro.core.recycler.GenericRecylerAdapter;

public class RendererV4_MenuMultiOption extends GenericRecylerAdapter.ItemRenderer<MenuMultiOption> {
    private MenuMultiOption previousItem;
    private LinearLayout listHolder;

    public RendererV4_MenuMultiOption() {
        super(R.layout.v4_renderer__menu_multi_options);
    }

    @Override
    protected void extractViews(View rootView) {
        listHolder = (LinearLayout) rootView;
    }

    @Override
    protected void render(MenuMultiOption itemData) {
        // Compares by identity. The settings screen keeps the same group objects, so after
        // notifyDataSetChanged only the radios' checked states are refreshed and no views are
        // rebuilt.
        if (itemData == previousItem) {
            for (int i = 0; i < listHolder.getChildCount(); i++) {
                // Each child view is expected to carry its renderer as its tag; this cast depends
                // on that.
                GenericRecylerAdapter.ItemRenderer<?> radio = (GenericRecylerAdapter.ItemRenderer<?>) listHolder.getChildAt(i).getTag();
                radio.render();
            }

        } else {
            // A different group replaces every child.
            listHolder.removeAllViews();

            for (MenuBoolean item : itemData.getItems()) {
                RendererV4_MenuRadio radio = new RendererV4_MenuRadio();

                // Creates the radio's view, adds it at full width, binds the item and then
                // renders. setItem must come before render, because render reads the bound item.
                radio._createView(listHolder, LayoutInflater.from(listHolder.getContext()));
                listHolder.addView(radio.getRootView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                radio.setItem(item);
                radio.render();
            }

            this.previousItem = itemData;
        }

    }
}
