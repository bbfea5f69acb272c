/*
 * Rating dialog that sends the user one of two ways. renderImpl resets the bar to zero of five
 * stars. On OK, a rating at or below the threshold asks V4_RuntimeManager to send feedback, and a
 * higher rating opens the app's own package in the Play Store. Either way the rating is then
 * logged as a view path, and Cancel just dismisses.
 */
package com.syvatro.mypermissions.v4.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import com.syvatro.core.R;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.core.ui.BaseDialogRenderer;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;

public class DialogRendererV4_Rate extends BaseDialogRenderer {

    /**
     * The threshold is inclusive: 3.5 stars goes to feedback, 4.0 goes to the store.
     */
    static private float maxRatingFeedback = 3.5f;
    private RatingBar ratingBar;

    protected DialogRendererV4_Rate() {
        super(R.layout.v4_dialog__rate, V4_DialogsIds.Rate.ordinal(), "/v4/PM/Rate");
    }


    @Override
    protected void renderImpl(Bundle extra) {
        ratingBar.setRating(0);
        ratingBar.setNumStars(5);
    }

    @Override
    protected void extractViews(View root) {
        ratingBar = (RatingBar) root.findViewById(R.id.RatingBar_Rate);
        root.findViewById(R.id.ButtonDialog_OK).setOnClickListener(this);
        root.findViewById(R.id.ButtonDialog_Cancel).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.ButtonDialog_OK) {
            Activity activity = dialogFragment.getActivity();
            float rating = ratingBar.getRating();

            if (rating <= maxRatingFeedback) {
                V4_RuntimeManager manager = getManager(V4_RuntimeManager.class);
                manager.sendFeedback();
            } else {
                UtilsManager utilsManager = getManager(UtilsManager.class);
                utilsManager.openApplicationInPlayStore(activity, activity.getPackageName());
            }

            // Truncates to one decimal, not rounds: 4.56 becomes 45.6, then 45, then 4.5, logged
            // as "/v4/Menu/Rate/4.5"; a whole rating such as 3 logs as "3.0".
            sendView(String.format("/v4/Menu/Rate/%s",  (int)(rating * 10.0f) / 10.0f + ""));
        } else if (v.getId() == R.id.ButtonDialog_Cancel) {
            dismissDialog(R.id.ButtonDialog_Cancel);
        }
    }
}
