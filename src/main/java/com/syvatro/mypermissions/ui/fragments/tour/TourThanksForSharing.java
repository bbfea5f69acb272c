/*
 * Shown after a service was shared: it marks the service Shared locally and reports it to
 * UserManager, then offers two actions. Managing the service starts a scan and sets
 * disposeOnReturn, so onResume closes the screen when the user comes back and the monetization
 * link stops acting. Anonymous users are also sent on to account selection once the screen is
 * ready.
 */
package com.syvatro.mypermissions.ui.fragments.tour;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.ServiceBasedFragment;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.ServiceState;

public final class TourThanksForSharing extends ServiceBasedFragment {
    private TextView manageMyServiceLabel;
    private View manageMyServiceButton;
    private View monetizationLink;

    public TourThanksForSharing() {
        super(R.layout.fragment_tour__thanks_for_sharing_layout);
    }

    protected void onFragmentReady(View view) {
        servicesManager.setServiceState(service, ServiceState.Shared);
        application.getManager(UserManager.class).serviceShared(service);

        manageMyServiceLabel = (TextView) view.findViewById(R.id.ManageMyServiceLabel);
        // The upper-cased display name fills the string's format argument, and Html.fromHtml
        // renders any markup the string holds.
        String text = getString(R.string.Share__ManagerMyService, service.getDisplayName().toUpperCase());
        manageMyServiceLabel.setText(Html.fromHtml(text));

        manageMyServiceButton = view.findViewById(R.id.ManageMyServiceButton);
        manageMyServiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts managing the service and marks the screen for closing; the actual finish
                // happens in onResume when the user returns.
                disposeOnReturn = true;
                startScan(service);
            }
        });

        monetizationLink = view.findViewById(R.id.SeeOurIntroductoryButton);
        monetizationLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignored after a scan has started, because the screen is already set to close on
                // return.
                if (!disposeOnReturn) {
                    MyPermissionsApplication.openMonetizationActivity(service);
                    finishActivity();
                }
            }
        });

        // Runs after the buttons are wired, so the screen stays set up beneath the
        // account-selection screen.
        if (preferencesManager.isAnonymouseSignIn()) {
            MyPermissionsApplication.openAccountSelectionForSignActivity();
        }
    }

    public void onResume() {
        super.onResume();
        if (disposeOnReturn) {
            finishActivity();
        }
    }

    /**
     * Starts false; set only by the manage button and read in onResume and by the monetization
     * link.
     */
    protected boolean disposeOnReturn;
}
