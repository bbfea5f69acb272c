/*
 * Renders a Developer constant as a single line of text showing only its label, using the
 * one-liner layout. The URL prefix is never displayed here.
 */
package com.syvatro.mypermissions.ui.v0;

import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.recycler.GenericRecylerAdapter;

public class RendererV0_Developer extends GenericRecylerAdapter.ItemRenderer<Developer> {

    private TextView value;

    protected RendererV0_Developer() {
        super(R.layout.v0_node__one_liner);
    }

    @Override protected void extractViews(View root) {
        value = (TextView) root.findViewById(R.id.Value);
    }

    @Override protected void render(Developer item) {
        value.setText(item.label);
    }
}
