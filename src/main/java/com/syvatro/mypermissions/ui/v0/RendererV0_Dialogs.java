/*
 * Renders one V4_Dialogs item as a single line, showing its labelId in the one-liner layout's
 * Value text view.
 */
package com.syvatro.mypermissions.ui.v0;

import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.v4.dialog.V4_Dialogs;

public class RendererV0_Dialogs extends GenericRecylerAdapter.ItemRenderer<V4_Dialogs> {

    private TextView value;

    protected RendererV0_Dialogs() {
        super(R.layout.v0_node__one_liner);
    }

    @Override protected void extractViews(View root) {
        value = (TextView) root.findViewById(R.id.Value);
    }

    @Override protected void render(V4_Dialogs dialogs) {
        value.setText(dialogs.labelId);
    }
}
