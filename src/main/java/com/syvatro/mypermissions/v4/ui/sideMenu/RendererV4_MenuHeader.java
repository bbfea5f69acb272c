/*
 * Renders a MenuHeader row that shows the header's title and holds a nested RecyclerView. The
 * nested list's adapter is supplied from outside through setAdapter and attached during render.
 * setAdapter must therefore be called before render, or the nested list gets null.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.menu.MenuHeader;
import com.syvatro.core.recycler.GenericRecylerAdapter;

public class RendererV4_MenuHeader extends GenericRecylerAdapter.ItemRenderer<MenuHeader> {

    TextView title;
    TextView name;
    RecyclerView recyclerView;

    /**
     * Adapter for the nested list, kept here until render attaches it.
     */
    GenericRecylerAdapter<?> adapter;

    protected RendererV4_MenuHeader() {
        super(R.layout.v4_sm_renderer__side_menu_header);
    }

    @Override
    protected void extractViews(View rootView) {
    }

    public GenericRecylerAdapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(GenericRecylerAdapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    protected void render(MenuHeader itemData) {
        title.setText(item.getTitle());
        recyclerView.setAdapter(adapter);
    }
}
