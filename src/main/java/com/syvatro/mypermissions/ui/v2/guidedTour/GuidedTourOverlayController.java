/*
 * Base for one-shot guided-tour overlays. The constructor inflates the layout a subclass chooses,
 * makes it swallow touches, fetches the preferences manager and hands the inflated tree to
 * extractData. showOverlay puts it on top of the activity's content frame, and hideOverlay removes
 * it and calls flagAsShown so the subclass can record the step. showOverlay does not consult
 * needToShowOverlay itself.
 */
package com.syvatro.mypermissions.ui.v2.guidedTour;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.MyPreferencesManager;

public abstract class GuidedTourOverlayController implements View.OnClickListener {

    protected final BaseActivity activity;
    protected View toMove;
    protected RelativeLayout overlay;
    protected View spacerView;
    protected MyPreferencesManager preferences;

    protected FrameLayout rootFrameView;


    public GuidedTourOverlayController(BaseActivity activity, int layoutResId) {
        this.activity = activity;
        rootFrameView = (FrameLayout) activity.findViewById(android.R.id.content);
        overlay = (RelativeLayout) activity.getLayoutInflater().inflate(layoutResId, null);
        // Returning true consumes every touch on the overlay, so the screen underneath does not
        // react while it is shown.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        preferences = ((MyPermissionsApplication) activity.getApplication()).getManager(MyPreferencesManager.class);
        // This runs before the subclass constructor body and before subclass field initializers,
        // so any field that extractData sets must have no initializer or it is reset afterwards.
        extractData(overlay);
    }

    public void showOverlay() {
        //attach the overlay to the content view if not attached yet
        if (overlay.getParent() == null) {
            rootFrameView.addView(overlay);
        }
    }

    public boolean isVisible() {
        return overlay.getParent() != null;
    }

    protected abstract void extractData(View view);

    protected int getRelativeLeft(View myView) {
        if (myView == rootFrameView) {
            return 0;
        } else {
            // The parent cast requires the view to sit inside the content frame. Each level adds
            // its own offset, e.g. a button at 16 inside a row at 84 gives 100.
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
        }
    }

    protected int getRelativeTop(View myView) {
        if (myView == rootFrameView) {
            return 0;
        } else {
            return myView.getTop() + getRelativeTop((View) myView.getParent());
        }
    }

    public void hideOverlay() {
        // Removal and flagging happen on every call, even when the overlay was not attached.
        rootFrameView.removeView(overlay);
        flagAsShown();
    }

    protected abstract void flagAsShown();

    protected abstract boolean needToShowOverlay();

}
