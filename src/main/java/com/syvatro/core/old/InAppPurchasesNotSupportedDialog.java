/*
 * Shows a title and body from string resource ids and one button that runs an optional retry
 * action and then dismisses the dialog. The ids survive recreation through this class's own
 * saved-state keys, but the Runnable is not saved. After the system recreates the dialog,
 * retryAction is null and the button only dismisses.
 */
package com.syvatro.core.old;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvatro.core.R;

public class InAppPurchasesNotSupportedDialog extends OldDialogFragment {

    private Runnable retryAction;
    private int titleId;
    private int bodyId;

    public InAppPurchasesNotSupportedDialog() {
        // Zero ids leave the base class's own title and body unset; this class uses its own fields
        // and layout instead.
        super(0, 0);
    }

    public InAppPurchasesNotSupportedDialog(final int titleId, final int bodyId, final Runnable retryAction) {
        super(0, 0);
        this.retryAction = retryAction;
        this.titleId = titleId;
        this.bodyId = bodyId;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys differ from the base class's "titleId" and "bodyId", so both sets of fields are
        // saved side by side without clashing.
        if (savedInstanceState != null) {
            this.titleId = savedInstanceState.getInt("retryTitleId");
            this.bodyId = savedInstanceState.getInt("retryBodyId");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("retryTitleId", this.titleId);
        outState.putInt("retryBodyId", this.bodyId);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.in_app_purchases_not_supported_dialog, container);
        final TextView title = (TextView) v.findViewById(R.id.Title);
        final TextView body = (TextView) v.findViewById(R.id.Body);

        final Button button = (Button) v.findViewById(R.id.RetryActionButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // retryAction is null after recreation or when the no-arg constructor was used, so
                // the check keeps the button working as a plain dismiss.
                if (InAppPurchasesNotSupportedDialog.this.retryAction != null) {
                    InAppPurchasesNotSupportedDialog.this.retryAction.run();
                }
                // Dismissal runs after the retry action, so the action runs while the dialog is
                // still showing.
                getDialog().dismiss();

            }
        });

        title.setText(this.titleId);
        body.setText(this.bodyId);

        return v;
    }
}
