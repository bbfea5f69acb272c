/*
 * Fills one recycler row from a DB_Account. extractViews caches the label and the two image views
 * of the row layout. render then writes the account's display name, loads its icon through
 * PicassoManager and sets a service icon chosen by the account's service key, so extractViews has
 * to run before render on each row.
 */
package com.syvatro.mypermissions.v4.ui._accountList;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.managers.PicassoManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;

public class AccountRenderer extends GenericRecylerAdapter.ItemRenderer<DB_Account> {
    private AccountRenderer() {
        super(R.layout.v4__node__account);
    }


    //Views
    public TextView accountName;
    public ImageView accountIcon;
    public ImageView serviceIcon;


    @Override
    protected void extractViews(View root) {
        accountName = (TextView) root.findViewById(R.id.AccountLabel);
        accountIcon = (ImageView) root.findViewById(R.id.AccountIcon);
        serviceIcon = (ImageView) root.findViewById(R.id.Icon_Service);
    }

    @Override
    protected void render(DB_Account uiAccount) {
        accountName.setText(uiAccount.getNiceName());


        // Accounts without an icon skip loading and clear the image a recycled row may still show.
        if(uiAccount.getIcon() != null){
            getManager(PicassoManager.class).loadImage(uiAccount.getIcon(),accountIcon);
        } else {
            accountIcon.setImageDrawable(null);
        }


        ServiceType serviceType = ServiceType.getServiceTypeByKey(uiAccount.getServiceKey());

        // The service icon is set on every render, so a recycled row always replaces the previous
        // account's service image.
        serviceIcon.setImageResource(serviceType.getServiceIcon());

    }
}
