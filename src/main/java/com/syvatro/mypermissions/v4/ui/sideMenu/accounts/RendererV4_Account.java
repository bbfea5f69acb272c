/*
 * Draws a DB_Account tile: the account picture, a service badge and a rounded selection frame. A
 * tile is active when no filter service is set or when the filter matches the account's service,
 * and that state picks the frame and badge colours. Android accounts hide the account picture and
 * show the service icon in its place.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu.accounts;

import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.widget.ImageView;

import com.syvatro.core.R;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.utils.Tools;
import com.syvatro.core.utils.ViewTools;
import com.syvatro.mypermissions.managers.PicassoManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.customViews.CroppedImage;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;

public class RendererV4_Account extends GenericRecylerAdapter.ItemRenderer<DB_Account>
{
    //=================================================================================================
    // Data Members
    private CroppedImage accountIcon;
    private ImageView serviceIcon;
    private ImageView serviceAsAccountIcon;
    private ImageView selectionStateFrame;

    //=================================================================================================
    // Constructor
    protected RendererV4_Account() {
        super(R.layout.v4_renderer__account_to_service);
    }


    @Override
    protected void extractViews(View rootView) {
        accountIcon = (CroppedImage) rootView.findViewById(R.id.Icon_Account);
        serviceIcon = (ImageView) rootView.findViewById(R.id.Icon_Service);
        serviceAsAccountIcon = (ImageView) rootView.findViewById(R.id.Icon_ServiceAsAccount);
        selectionStateFrame = (ImageView) rootView.findViewById(R.id.Icon_SelectionState);
    }

    @Override
    protected void render(DB_Account account)
    {
        // Picasso loads the image only when the icon exists and is valid; otherwise the
        // placeholder is shown directly.
        if (account.getIcon() != null && account.getIcon().isValid())
        {
            getManager(PicassoManager.class).loadImage(account.getIcon(), accountIcon, R.drawable.v4_ic_account_placeholder);

        }
        else accountIcon.setImageResource(R.drawable.v4_ic_account_placeholder);

        // INVISIBLE keeps the picture's space, so the frame and the icons stay aligned for Android
        // accounts.
        accountIcon.setVisibility(account.getService()== ServiceType.Android?View.INVISIBLE:View.VISIBLE);

        ServiceType serviceFilter = getManager(V4_RuntimeManager.class).getFilterService();
		// For example, with no filter every tile is active, and with a filter for a different
		// service this tile is inactive.
		boolean isActiveState = serviceFilter == account.getService() || serviceFilter == null;

        // Active tiles get a white frame and a green-tinted badge; inactive tiles get a gray frame
        // and a white badge.
        int stateFrameColor = getColor(isActiveState?R.color.V4_White:R.color.V4_Gray);
        int serviceTintColor = getColor(isActiveState?R.color.V4_Green:R.color.V4_White);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        int radius = accountIcon.getRadius();
        // All four corners, each given as an x and y radius, take the CroppedImage's radius so the
        // frame follows the picture's rounded outline.
        drawable.setCornerRadii(new float[]{radius,radius,radius,radius,radius,radius,radius,radius});
        // A 1 dp stroke is converted to pixels for the current screen density.
        drawable.setStroke(Tools.dpToPx(getResources(),1),stateFrameColor);
        selectionStateFrame.setImageDrawable(drawable);

        // For Android accounts the service icon stands in for the account picture and the small
        // badge is hidden; other accounts are the reverse.
        serviceAsAccountIcon.setVisibility(account.getService()== ServiceType.Android?View.VISIBLE:View.GONE);
        serviceAsAccountIcon.setColorFilter(stateFrameColor);
        serviceIcon.setVisibility(account.getService()== ServiceType.Android?View.GONE:View.VISIBLE);
        serviceAsAccountIcon.setImageResource(account.getService().getServiceIcon());
        serviceIcon.setImageResource(account.getService().getServiceIcon());
        serviceIcon.setColorFilter(serviceTintColor);

        // A filled, anti-aliased circle in the frame colour becomes the badge's background, so the
        // tinted service icon sits on a coloured disc.
        ShapeDrawable shapedrawable = new ShapeDrawable(new OvalShape());
        shapedrawable.getPaint().setColor(stateFrameColor);
        shapedrawable.getPaint().setStyle(Paint.Style.FILL);
        shapedrawable.getPaint().setAntiAlias(true);

        drawable.setStroke(Tools.dpToPx(getResources(),1),stateFrameColor);

        ViewTools.setBackgroundDrawable(serviceIcon,shapedrawable);
    }
}
