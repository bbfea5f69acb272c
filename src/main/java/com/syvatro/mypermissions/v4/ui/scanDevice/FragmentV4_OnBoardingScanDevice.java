/*
 * Shows the onboarding screen that invites the user to scan the device. It hides the activity's
 * toolbar, sizes the shield image from the screen height once layout has run, and embeds a terms
 * and privacy child fragment in its own container. Tapping scan now replaces the root frame with
 * the scan animation screen using a fade. The navigation drawer is locked once the activity is
 * created.
 */
package com.syvatro.mypermissions.v4.ui.scanDevice;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.syvatro.core.R;
import com.syvatro.core.consts.AnimationType;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.v4.ui.drawerRoot.DrawerAPI;

public class FragmentV4_OnBoardingScanDevice extends BaseFragment {

    public static FragmentV4_OnBoardingScanDevice newInstance() {

        FragmentV4_OnBoardingScanDevice frag = new FragmentV4_OnBoardingScanDevice();

        Bundle args = new Bundle();

        frag.setArguments(args);

        return frag;
    }

    public FragmentV4_OnBoardingScanDevice() {
        super(R.layout.v4_fragment__onboarding_scan_device, "/v4/PM/ScanNow");
    }

    @Override
    protected void onViewCreated(View rootView) {
        super.onViewCreated(rootView);

        // The toolbar belongs to the host activity, so hiding it affects the whole window and not
        // only this fragment's views.
        getActivity().findViewById(R.id.app_toolbar).setVisibility(View.GONE);

        rootView.findViewById(R.id.scan_now)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Swaps out the activity's whole root frame rather than this fragment's
                        // child container, using a fade animation.
                        getActivityFragmentController().replaceFragment(FragmentV4_ScanDeviceAnim.newInstance(), R.id.RootFrame, false, AnimationType.FADE);
                    }
                });

        final View shield = rootView.findViewById(R.id.shield);
        shield.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the layout pass triggered by
                // setLayoutParams below does not run this sizing again.
                shield.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Size the shield relative to the screen height, keeping its aspect ratio
                LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) shield.getLayoutParams();
                Point screenPoint = Tools.getScreenSize(getApplicationContext());
                // For example, a 1920-pixel-tall screen gives a height of 595 (595.2 truncated)
                // and a width of 584 (595 × 0.983 = 584.885 truncated).
                rl.height = (int) (screenPoint.y * 0.31);
                rl.width=(int) (rl.height*0.983);
                shield.setLayoutParams(rl);
            }

        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The terms fragment receives the scan now string, true and the root frame id. The child
        // controller then places it in this fragment's own Fragment_TermsAndPrivacy container.
        FragmentV4_TermsAndPrivacy privacy = FragmentV4_TermsAndPrivacy.newInstance(R.string.V4_ScanYourDevice_SCAN_NOW,true,R.id.RootFrame);
        getChildFragmentController().replaceFragment(privacy, R.id.Fragment_TermsAndPrivacy, false, null);
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI drawerAPI) {
                drawerAPI.lockDrawer();
            }
        });
    }
}
