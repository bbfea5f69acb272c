/*
 * Shows a payment warning screen whose subtitle states how many whole hours remain until an
 * expiration time. The caller sets that time with setExpirationTime before the fragment's activity
 * is created. onViewCreated stores the two text views, which onActivityCreated then relies on to
 * fill in the title and subtitle.
 */
package com.syvatro.mypermissions.v4.ui.paymentWarning;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.core.MPBaseFragment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FragmentV4_PaymentWarning extends MPBaseFragment {

    private TextView title;
    private TextView subtitle1;
    private Date expirationTime;

    public FragmentV4_PaymentWarning() {
        super(R.layout.v4_fragment_paymentmethod, AppTheme.Permissions, MenuType.Hamburger, R.string.V4_Text__AppName_Real,"/v4/PM/AppsList");
    }

    @Override
    protected void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        title = (TextView) rootView.findViewById(R.id.title);
        subtitle1 = (TextView) rootView.findViewById(R.id.subtitle1);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        title.setText(R.string.V4_PaymentWarning_Title);
        // With no time set, the current time is used, so the difference is about zero and the
        // subtitle shows 0 hours.
        if(expirationTime==null){
            expirationTime = new Date();
        }
        long diff = expirationTime.getTime() - System.currentTimeMillis();

        // The conversion truncates toward zero. For example, 90 minutes ahead (5,400,000 ms) shows
        // 1, and 90 minutes past shows -1.
        long diffInHours = TimeUnit.MILLISECONDS.toHours(diff);
        subtitle1.setText(getString(R.string.V4_PaymentWarning_Subtitle1,diffInHours));

    }

    /**
     * This only takes effect if called before onActivityCreated, because the subtitle is computed
     * once there.
     */
    public void setExpirationTime(Date expirationTime){
        this.expirationTime = expirationTime;
    }
}
