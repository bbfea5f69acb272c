/*
 * Dialog that explains the user's actions. renderImpl sets the uninstall button's text from the
 * bundle and uses a trusted flag to show either the trust or the distrust title and body pair.
 */
package com.syvatro.mypermissions.v4.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.ui.BaseDialogRenderer;

public class DialogRendererV4_UserActionsExplained extends BaseDialogRenderer {

    private TextView buttonUninstall;

    public DialogRendererV4_UserActionsExplained() {
        super(R.layout.v4_dialog__user_actions_explained, V4_DialogsIds.UserActionsExplained.ordinal(), "/v4/PM/UserActionsExplained");
    }

    @Override
    protected void extractViews(View root) {
        setCancellable(true);
        root.findViewById(R.id.ButtonDialog_OK).setOnClickListener(this);
        buttonUninstall = (TextView) root.findViewById(R.id.Button_Uninstall);
    }

    @Override
    protected void renderImpl(Bundle extra) {
        buttonUninstall.setText(extra.getString("Key_UserActionsExplained_Uninstall"));
        // A missing flag reads as false, which shows the Trust pair and hides the Distrust pair;
        // true does the reverse.
        boolean isTrusted = extra.getBoolean("Key_UserActionsExplained_Trusted");
        getRootView().findViewById(R.id.Trust_Title).setVisibility(isTrusted ? View.GONE : View.VISIBLE);
        getRootView().findViewById(R.id.Trust_Body).setVisibility(isTrusted ? View.GONE : View.VISIBLE);

        getRootView().findViewById(R.id.Distrust_Title).setVisibility(isTrusted ? View.VISIBLE : View.GONE);
        getRootView().findViewById(R.id.Distrust_Body).setVisibility(isTrusted ? View.VISIBLE : View.GONE);
    }
}
