/*
 * Subscription offer screen built as an MPBaseFragment rather than a dialog renderer. newInstance
 * puts the price and a screen name into the fragment arguments. onViewCreated formats the price
 * (falling back to "$10") but keeps it invisible. Both Cancel and OK pop the last fragment through
 * the activity's fragment controller and log a view, and OK then runs the buy handler if one was
 * set.
 */
package com.syvatro.mypermissions.v4.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.core.MPBaseFragment;

public class DialogRendererV4_Subscribe extends MPBaseFragment implements IntentKeys {

    /**
     * Held only in this field, not in the arguments, so it must be set on the instance that is
     * shown; if it is null, OK only closes and logs.
     */
    private Runnable buyNowHandler;

    public DialogRendererV4_Subscribe() {
        super(R.layout.v4_dialog__subscribe, AppTheme.Permissions, MenuType.None, R.string.V4_ScreenTitle__AppDetails, "/v4/PM/PurchaseSubscription/Annual");
    }

    public static DialogRendererV4_Subscribe newInstance(String price, String screenView) {
        Bundle args = new Bundle();
        args.putString("Key_Price", price);
        args.putString("Key_Screen", screenView);

        DialogRendererV4_Subscribe fragment = new DialogRendererV4_Subscribe();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnBuyNowHandler(Runnable handler) {
        buyNowHandler = handler;
    }

    @Override
    protected void onViewCreated(View root) {
        super.onViewCreated(root);

        // setOnClickListener marks the view clickable even when given null, so the root takes taps
        // instead of letting them fall through to views beneath it.
        root.setOnClickListener(null);

        TextView tvPrice = (TextView) root.findViewById(R.id.price);
        String annualPrice = getArguments().getString("Key_Price");
        // TextUtils.isEmpty is true for both null and "", so either one falls back to the default.
        if (TextUtils.isEmpty(annualPrice))
            annualPrice = "$10";
        tvPrice.setText("(" + annualPrice + ")");
        // the price label is kept hidden
        tvPrice.setVisibility(View.INVISIBLE);

        root.findViewById(R.id.ButtonDialog_Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivityFragmentController().removeLastFragment();
                sendView("/v4/PM/PurchaseSubscription/Annual/Cancelled");
            }
        });
        root.findViewById(R.id.ButtonDialog_OK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivityFragmentController().removeLastFragment();
                // Unlike the Cancel path, this view is logged with two extra arguments,
                // "Subscription" and "Buy".
                sendView("/v4/PM/PurchaseSubscription/Annual/PurchaseClicked", "Subscription", "Buy");
                if (buyNowHandler != null) {
                    buyNowHandler.run();
                }
            }
        });
    }

    /**
     * The empty override keeps the base fragment from drawing a toolbar for this screen.
     */
    @Override
    public void renderToolbar() {
        // no toolbar
    }
}
