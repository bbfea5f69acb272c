/*
 * Plain OK-only dialog that can be cancelled, shown full screen over a 70% black dimmed
 * background.
 */
package com.syvatro.mypermissions.v4.dialog;

import android.os.Bundle;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.ui.BaseDialogRenderer;

public class DialogRendererV4_RiskFactorConceptExplained extends BaseDialogRenderer {

    protected DialogRendererV4_RiskFactorConceptExplained() {
        super(R.layout.v4_dialog__app_list_explained, V4_DialogsIds.RiskFactorConceptExplained.ordinal(), "/v4/PM/RiskScoreConceptExplained");
    }

    @Override
    protected void renderImpl(Bundle extra) {
        // Background and full-screen mode are applied on each render rather than once in
        // extractViews.
        dialogFragment.setBackgroundColor(getColor(R.color.bg_dim_black_70));
        dialogFragment.fullScreen();
    }

    @Override
    protected void extractViews(View root) {
        setCancellable(true);
        root.findViewById(R.id.ButtonDialog_OK).setOnClickListener(this);
    }
}
