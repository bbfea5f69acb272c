/*
 * Subscription screen whose button reports a purchase click and starts the annual purchase through
 * the base class; after a successful purchase it leaves the screen as if back were pressed.
 */
package com.syvatro.mypermissions.v4.ui.upgrade;

import android.view.View;

import com.syvatro.core.R;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.v4.base.FragmentV4_SubscribeRequestBase;

public class FragmentV4_Upgrade extends FragmentV4_SubscribeRequestBase {

    /**
     * Factory that returns a new instance with the default settings.
     */
    public static FragmentV4_Upgrade newInstance() {
        return new FragmentV4_Upgrade();
    }

    public FragmentV4_Upgrade() {
        //noinspection unchecked
        super(R.layout.v4_fragment__upgrade, AppTheme.Permissions, MenuType.Back, R.string.V4_MenuItem_Upgrade, "/V4/Upgrade");
    }

    @Override
    protected void onViewCreated(View parent) {
        super.onViewCreated(parent);
        parent.findViewById(R.id.subscribe_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendView("/v4/PM/PurchaseSubscription/Annual/PurchaseClicked");
                // Runs once the subscription succeeds; the activity check guards against the
                // fragment having been detached by then.
                Runnable onSubscribed = new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                };
                purchaseSubscription(onSubscribed);
            }
        });
    }
}
