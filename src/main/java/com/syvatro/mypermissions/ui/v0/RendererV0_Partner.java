/*
 * Renders each DebugPartnerFeatures item as a row with its constant name and an image that shows a
 * check mark when isEnabled() is true and an X otherwise.
 */
package com.syvatro.mypermissions.ui.v0;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.recycler.GenericRecylerAdapter;

public class RendererV0_Partner extends GenericRecylerAdapter.ItemRenderer<DebugPartnerFeatures> {

    private TextView textView;
    private ImageView checkBox;

    protected RendererV0_Partner() {
        super(R.layout.v0_node__line_checkbox);
    }

    @Override protected void extractViews(View root) {
        checkBox = (ImageView)root.findViewById(R.id.checkBox);
        textView = (TextView)root.findViewById(R.id.Value);
        // The background does not depend on the item, so it is set once when the views are
        // extracted.
        checkBox.setBackgroundResource(R.drawable.v4_check_box_bg_green);
    }

    @Override protected void render(DebugPartnerFeatures item) {
        textView.setText(item.name());
        // The image is set on every render, since row views are reused across items.
        checkBox.setImageResource(item.isEnabled() ? R.drawable.v4_check_mark_selected : R.drawable.v4_ic_general__x);
    }
}
