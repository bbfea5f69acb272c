/*
 * Renders an Environments item as its pretty name and base URL. Both texts are bold when the item
 * is the environment currently stored in V4_PreferencesManager, and normal otherwise.
 */
package com.syvatro.mypermissions.ui.v0;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.consts.Environments;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;

public class RendererV0_Environment extends GenericRecylerAdapter.ItemRenderer<Environments> {

    private TextView ip;
    private TextView name;

    protected RendererV0_Environment() {
        super(R.layout.v0_node__environment);
    }

    @Override protected void extractViews(View root) {
        name = (TextView) root.findViewById(R.id.EnvironmentName);
        ip = (TextView) root.findViewById(R.id.EnvironmentIp);
    }

    @Override protected void render(Environments item) {
        // The stored environment is read on every bind, so rows already on screen only change
        // weight when they are rendered again.
        V4_PreferencesManager _preferencesManager = getManager(V4_PreferencesManager.class);
        Environments currentEnvironment = _preferencesManager.currentEnvironment.get();

        name.setText(item.getPrettyName());
        ip.setText(item.getBaseUrl());
        // Compared by reference. A null family with a style makes Android use the default typeface
        // in that style.
        name.setTypeface(null, currentEnvironment == item ? Typeface.BOLD : Typeface.NORMAL);
        ip.setTypeface(null, currentEnvironment == item ? Typeface.BOLD : Typeface.NORMAL);
    }
}
