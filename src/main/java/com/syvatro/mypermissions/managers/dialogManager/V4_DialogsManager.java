/*
 * Opens dialogs from manager code by posting actions that run against an activity. One action
 * builds the debug environment dialog. The other shows a retryable network error dialog and passes
 * the user's button click back to the caller once.
 */
package com.syvatro.mypermissions.managers.dialogManager;

import com.syvatro.core.R;
import com.syvatro.core.ui.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.consts.NetworkError;
import com.syvatro.mypermissions.ui.v0.DebugUtils;
import com.syvatro.mypermissions.v4.dialog.DialogBuilder;
import com.syvatro.mypermissions.v4.dialog.V4_DialogsIds;

public class V4_DialogsManager extends BaseManager {

    @Override
    protected void init() {

    }

    /**
     * The dialog is built through the miniCy action queue rather than this manager's own
     * postActivityAction.
     */
    public final void openEnvironmentsDialog() {
        miniCy.postActivityAction(new ActivityStackAction() {
            @Override
            public void execute(BaseActivity activity) {
                DebugUtils.buildEnvironmentDialog(activity);
            }
        });
    }

    public void showNetworkErrorDialog(final NetworkError networkError, final BaseDialogFragment.OnDialogButtonClickListener listener) {
        postActivityAction(new ActivityStackAction() {
            @Override
            public void execute(final BaseActivity activity) {
                // The wrapper removes itself before forwarding, so later dialog clicks in the same
                // activity do not reach the caller again.
                activity.addListener(new BaseDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void onDialogButtonClicked(int buttonId, int dialogType) {
                        activity.removeListener(this);
                        listener.onDialogButtonClicked(buttonId, dialogType);
                    }
                });

                // Any NetworkError other than Unknown gets the server-unreachable texts and dialog
                // type. Unknown gets the server-error texts.
                DialogBuilder builder = new DialogBuilder(null);

                if (networkError != NetworkError.Unknown) {
                    builder.setTitleId(R.string.V4_ErrorHandling__ServerUnreachableTitle);
                    builder.setBodyId(R.string.V4_ErrorHandling__ServerUnreachableSubTitle);
                    builder.setDialogType(V4_DialogsIds.ServerUnreachable);
                } else {
                    builder.setTitleId(R.string.V4_ErrorHandling__ServerErrorTitle);
                    builder.setBodyId(R.string.V4_ErrorHandling__ServerErrorSubTitle);
                    builder.setDialogType(V4_DialogsIds.ServerError);
                }

                // Every variant offers a dev button labelled with the environment text, a retry
                // button, and can be cancelled.
                builder.setButtonDevId(R.string.V4_Debug_Text__Environment);
                builder.setButtonOkId(R.string.V4_Text__Retry);
                builder.setCancellable(true);
                // The dialog is shown in the activity's R.id.DialogFrame container through its
                // fragment controller.
                builder.show(activity.getFragmentController(), R.id.DialogFrame);
            }
        });
    }
}
