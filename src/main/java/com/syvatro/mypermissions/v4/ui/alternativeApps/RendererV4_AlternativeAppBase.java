/*
 * Binds one alternative app to a list row. extractViews looks up the name, icon, risk view and
 * Play Store button and registers itself as the button's click handler. render loads the icon
 * through PicassoManager, sets the name and risk level, and tags the button with the item; the
 * button is shown only in debug builds. onClick opens the tagged app in the Play Store, again only
 * when isDebug() is true. applyAnimation fades rows in, each one starting later according to its
 * position.
 */
package com.syvatro.mypermissions.v4.ui.alternativeApps;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.managers.PicassoManager;
import com.syvatro.mypermissions.v4.customViews.RiskLevelView;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

public abstract class RendererV4_AlternativeAppBase extends GenericRecylerAdapter.ItemRenderer<DB_App.AlternativeApp> implements View.OnClickListener
{
    private View          openInGooglePlay;
    private RiskLevelView riskLevelView;
    public  TextView      appName;
    public  ImageView     icon;

    protected RendererV4_AlternativeAppBase(int layoutId)
    {
        super(layoutId);
    }


    @Override
    protected void applyAnimation(View view)
    {
        Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.v4_fade_in);
        animation.setDuration(400);
        // Staggers the fade-in by 100 ms per position; for example, position 3 starts after 300 ms
        // and then runs for 400 ms.
        animation.setStartOffset(myPosition * 100);
        view.startAnimation(animation);

    }

    @Override
    protected void extractViews(View view)
    {
        appName = (TextView) view.findViewById(R.id.Label_AlternativeAppName);
        icon = (ImageView) view.findViewById(R.id.Icon_AlternativeApp);
        riskLevelView = (RiskLevelView) view.findViewById(R.id.RiskLevelView);


        openInGooglePlay = view.findViewById(R.id.Icon_OpenInAppStore);
        // One handler for the button; the item it acts on comes from the tag set in render.
        openInGooglePlay.setOnClickListener(this);

    }

    @Override
    protected void render(DB_App.AlternativeApp alternativeApp)
    {
        logDebug("Loading Alternative app icon: " + alternativeApp);
        PicassoManager picasso = getManager(PicassoManager.class);
        picasso.loadImage(alternativeApp.getIconUrl(), icon);

        appName.setText(alternativeApp.getName());

        riskLevelView.setRiskLevel(alternativeApp.getRiskLevel());

        // Row views are reused for other items, so the tag is reset on every bind to keep onClick
        // in step with the current item.
        openInGooglePlay.setTag(alternativeApp);

        // INVISIBLE still keeps the button's space in the layout, so rows line up the same in
        // debug and release builds.
        openInGooglePlay.setVisibility(isDebug() ? View.VISIBLE : View.INVISIBLE);

    }


    @Override
    public void onClick(View v)
    {
        // Checking isDebug() here as well means a click does nothing outside debug builds.
        if(v.getId() == R.id.Icon_OpenInAppStore && isDebug())
        {
            final DB_App.AlternativeApp alternativeApp = (DB_App.AlternativeApp) v.getTag();
            getManager(UtilsManager.class).openApplicationInPlayStore(null, alternativeApp.getAppId());
        }
    }
}
