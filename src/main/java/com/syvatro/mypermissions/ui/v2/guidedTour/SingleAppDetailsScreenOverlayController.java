/*
 * Guided-tour overlay for the single-app details screen. The overlay's guide copy of the action
 * buttons, with its untrust button hidden, is stretched to the width of the real button node once
 * that node is laid out. Closing it hides the overlay and records the single-app step, which also
 * keeps the multi-app step from showing.
 */
package com.syvatro.mypermissions.ui.v2.guidedTour;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.R;

public class SingleAppDetailsScreenOverlayController extends GuidedTourOverlayController {


    private View overlayViewToMatch;
    private View viewToMatch;
    private int[] viewLocation = new int[2];
    private View gotitButton;

    public SingleAppDetailsScreenOverlayController(BaseActivity activity) {
        super(activity, R.layout.guided_tour__app_details_page);
        this.viewToMatch = activity.findViewById(R.id.SingleAppActionButtonsNode);

    }

    @Override
    protected void extractData(View view) {
        this.overlayViewToMatch = view.findViewById(R.id.SingleAppActionButtonsGuide);
        this.overlayViewToMatch.findViewById(R.id.UntrustAppButton).setVisibility(View.GONE);
        this.toMove = view.findViewById(R.id.ToMove);
        this.spacerView = view.findViewById(R.id.spacer);
        this.gotitButton = view.findViewById(R.id.CloseOverlayButton);
        this.gotitButton.setOnClickListener(this);
    }

    @Override
    public boolean needToShowOverlay() {
        // This depends only on its own flag, unlike the multi-app controller, which checks both.
        return !preferences.hasShownSingleAppOverlay();
    }

    @Override
    public void onClick(View v) {
        hideOverlay();
    }

    @Override
    protected void flagAsShown() {
        preferences.setShownSingleAppOverlay();
    }

    public void matchComponents() {
        viewLocation[0] = getRelativeLeft(viewToMatch);
        viewLocation[1] = getRelativeTop(viewToMatch);
        RelativeLayout.LayoutParams singleAppActionButtonsGuideParams = (RelativeLayout.LayoutParams) overlayViewToMatch.getLayoutParams();
        // Only the width is copied, e.g. a 720 px node makes the guide 720 px wide; the guide's
        // position comes from the overlay layout.
        singleAppActionButtonsGuideParams.width = viewToMatch.getWidth();
        ((ViewGroup) overlayViewToMatch.getParent()).updateViewLayout(overlayViewToMatch, singleAppActionButtonsGuideParams);
    }

    public boolean isReady() {
        // The width is 0 until the node has been laid out.
        return viewToMatch.getWidth() > 0;
    }
}
