/*
 * Renders a V4_DebugNotifications constant as one text line showing its constant name from name(),
 * so renaming a constant changes the text on screen.
 */
package com.syvatro.mypermissions.ui.v0;

import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.recycler.GenericRecylerAdapter;

public class RendererV0_Notification extends GenericRecylerAdapter.ItemRenderer<V4_DebugNotifications> {

    private TextView value;

    protected RendererV0_Notification() {
        super(R.layout.v0_node__one_liner);
    }

    @Override protected void extractViews(View root) {
        value = (TextView) root.findViewById(R.id.Value);
    }

    @Override protected void render(V4_DebugNotifications notification) {
        value.setText(notification.name());
    }
}
