/*
 * Shows the last tour screen after the user has authenticated. When the view is created it builds
 * a bare GCM_Message and hands it to the GCM notification processor for disposal, then wires the
 * back-to-app button so that a tap finishes the whole hosting activity rather than just this
 * fragment.
 */
package com.syvatro.mypermissions.ui.fragments.tour;

import android.os.Bundle;
import android.view.View;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.gcm.GCM_Message;
import com.syvatro.mypermissions.managers.notifications.GCM_MessagesNotification;
import com.syvatro.mypermissions.managers.notifications.MyNotificationManager;

public final class TourThanksForAuthenticating extends MyPermissionsFragment {

    private View backToAppButton;

    public TourThanksForAuthenticating() {
        super(R.layout.fragment_tour__thanks_for_authenticating_layout);
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);

        // Dismiss the pending tour notification (message content type 1)
        GCM_MessagesNotification notificationProcessor = application.getManager(MyNotificationManager.class).getNotificationProcessor(GCM_MessagesNotification.class);
        // The message is built locally for disposal only; its content type is the one field set,
        // and nothing else is filled in.
        GCM_Message message = new GCM_Message();
        GCM_Message.GCM_Content content = new GCM_Message.GCM_Content();
        content.setType(1);
        message.setContent(content);
        notificationProcessor.disposeNotification(message);

        backToAppButton = view.findViewById(R.id.BackToApp);
        // The listener closes the activity through finishActivity, so tapping it leaves the tour
        // completely.
        backToAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }
}
