/*
 * Dialog holding a rating bar. When the user picks a rating it records a view and an event and
 * routes the user by score: ratings up to 3 open the feedback mail through FeedbackManager, and
 * higher ratings open the store listing. The dialog then closes.
 */
package com.syvatro.mypermissions.managers.feedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.syvatro.core.old.OldDialogFragment;
import com.syvatro.mypermissions.R;

public class RateMyAppDialog extends OldDialogFragment {

    public static final String USER_HAS_RATED_OUR_APP = "USER_HAS_RATED_OUR_APP";

    public RateMyAppDialog() {
        super(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rate_our_app_dialog, container);

        RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.RatingBar);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only changes made by the user count; rating changes made from code are ignored.
                if (fromUser) {
                    // The view path rounds while the event value truncates, so a 3.5 rating sends
                    // "/Rate/4" but a POSITIVE event with value 3.
                    sendView("/Rate/" + Math.round(rating));

                    // 3.0 or below counts as negative and 3.5 or above as positive.
                    if (rating <= 3) {
                        sendEvent("RATE", "NEGETIVE", "", (long) rating);
                        openFeedBackActivity();
                    } else {
                        sendEvent("RATE", "POSITIVE", "", (long) rating);
                        openGooglePlayStore();
                    }
                    // Dismissed after either branch, so one choice ends the dialog.
                    dismiss();
                }
            }
        });

        return rootView;
    }

    private void openGooglePlayStore() {
        getManager(FeedbackManager.class).openApplicationInPlayStore(getActivity());
    }

    private void openFeedBackActivity() {
        getManager(FeedbackManager.class).sendFeedback(getActivity());
    }
}
