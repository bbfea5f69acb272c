/*
 * Guided-tour overlay for the multi-app screen. extractData pulls from the overlay a guide copy of
 * the action-button row (untrust button hidden), a movable body, a spacer and the close button,
 * while the constructor finds the real row on the activity. Once isReady reports that the real row
 * is laid out, matchComponents lines the overlay up with it. The close button hides the overlay
 * and records the multi-app step as shown.
 */
package com.syvatro.mypermissions.ui.v2.guidedTour;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.R;

public class MultiAppsManagementScreenOverlayController extends GuidedTourOverlayController {


    private View overlayViewToMatch;
    private View viewToMatch;
    private int[] viewLocation = new int[2];
    private View gotitButton;

    public MultiAppsManagementScreenOverlayController(BaseActivity activity) {
        super(activity, R.layout.guided_tour__apps_management_page);
        // This lookup is on the activity, not the overlay, and happens after super() has already
        // run extractData.
        this.viewToMatch = activity.findViewById(R.id.MultiAppsActionButtons);
    }

    @Override
    protected void extractData(View view) {
        this.overlayViewToMatch = view.findViewById(R.id.MultiAppsActionButtons);
        this.overlayViewToMatch.findViewById(R.id.MultiSelectUntrustAppButton).setVisibility(View.GONE);
        this.toMove = view.findViewById(R.id.ToMove);
        this.spacerView = view.findViewById(R.id.spacer);
        this.gotitButton = view.findViewById(R.id.CloseOverlayButton);
        this.gotitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        hideOverlay();
    }

    @Override
    public boolean needToShowOverlay() {
        // The overlay is shown only when neither the single-app step nor the multi-app step has
        // been recorded.
        return !preferences.hasShownSingleAppOverlay() && !preferences.hasShownMultiAppOverlay();
    }

    public boolean isReady() {
        // Both sizes stay 0 until the real row has been measured and laid out, so matchComponents
        // gives wrong positions before this returns true.
        return viewToMatch.getWidth() > 0 && viewToMatch.getHeight() > 0;
    }

    public void matchComponents() {
        //align the overlay buttons with the action bar
        int location[] = new int[2];
        viewToMatch.getLocationInWindow(location);
        // The position is measured relative to the content frame, which is the overlay's parent,
        // so the numbers can be used directly as overlay margins.
        viewLocation[0] = getRelativeLeft(viewToMatch);
        viewLocation[1] = getRelativeTop(viewToMatch);
        RelativeLayout.LayoutParams holderParams = (RelativeLayout.LayoutParams) this.toMove.getLayoutParams();
        RelativeLayout.LayoutParams singleAppActionButtonsGuideParams = (RelativeLayout.LayoutParams) overlayViewToMatch.getLayoutParams();
        // The left margin is shifted back by the body's left margin; e.g. a button row at 100
        // with a body margin of 20 gives 80.
        singleAppActionButtonsGuideParams.setMargins(viewLocation[0] - holderParams.leftMargin, 0, 0, 0);
        ((ViewGroup) overlayViewToMatch.getParent()).updateViewLayout(overlayViewToMatch, singleAppActionButtonsGuideParams);
        // The guide row shows through, so the real row's appearance is visible under it.
        overlayViewToMatch.setBackgroundColor(Color.TRANSPARENT);

        //size the spacer and move the body down
        RelativeLayout.LayoutParams spacerParams = (RelativeLayout.LayoutParams) spacerView.getLayoutParams();
        // The spacer takes the real row's height, e.g. 56 px.
        spacerParams.height = this.viewToMatch.getHeight();
        ((ViewGroup) spacerView.getParent()).updateViewLayout(spacerView, spacerParams);
        // The top margin becomes the real row's top, e.g. 400, so the body starts level with the
        // real row; left and right margins are kept.
        holderParams.setMargins(holderParams.leftMargin, viewLocation[1], holderParams.rightMargin, 0);
        ((ViewGroup) this.toMove.getParent()).updateViewLayout(this.toMove, holderParams);
    }

    @Override
    protected void flagAsShown() {
        preferences.setShownMultiAppOverlay();
    }
}
