/*
 * Horizontal-layout renderer that declares its own copies of the base class's view fields and
 * overrides every base method without calling super. Its own extractViews and render therefore
 * fill and use these fields, not the base ones. It binds the same way as the base class, except
 * that render writes no debug log and only ever sets the Play Store button to VISIBLE, in debug
 * builds. Outside debug, the button keeps the visibility given in its layout. Click handling is
 * the same: the app is opened only when isDebug() is true.
 */
package com.syvatro.mypermissions.v4.ui.alternativeApps;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.mypermissions.managers.PicassoManager;
import com.syvatro.mypermissions.v4.customViews.RiskLevelView;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

public class RendererV4_AlternativeAppHorizontal extends RendererV4_AlternativeAppBase implements View.OnClickListener
{
    /**
     * These fields hide the base class fields with the same names; all methods here use these
     * copies.
     */
    private View          openInGooglePlay;
    private RiskLevelView riskLevelView;
    public  TextView      appName;
    public  ImageView     icon;

    private RendererV4_AlternativeAppHorizontal()
    {
        super(R.layout.v4_renderer__alternative_app_horizontal);
    }


    @Override
    protected void applyAnimation(View view)
    {
        Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.v4_fade_in);
        animation.setDuration(400);
        // Same stagger as the base class: position 2 begins after 200 ms.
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
        openInGooglePlay.setOnClickListener(this);

    }

    @Override
    protected void render(DB_App.AlternativeApp alternativeApp)
    {
        PicassoManager picasso = getManager(PicassoManager.class);
        picasso.loadImage(alternativeApp.getIconUrl(), icon);

        appName.setText(alternativeApp.getName());

        riskLevelView.setRiskLevel(alternativeApp.getRiskLevel());

        openInGooglePlay.setTag(alternativeApp);
        // The button is never hidden here, so in release builds its visibility comes from the
        // layout file alone.
        if(isDebug())
        {
            openInGooglePlay.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.Icon_OpenInAppStore && isDebug())
        {
            final DB_App.AlternativeApp alternativeApp = (DB_App.AlternativeApp) v.getTag();
            getManager(UtilsManager.class).openApplicationInPlayStore(null, alternativeApp.getAppId());

        }
    }
}
