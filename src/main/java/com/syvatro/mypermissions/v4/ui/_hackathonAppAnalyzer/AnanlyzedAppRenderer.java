/*
 * Renders one AnalyzedApp row. extractViews caches the icon and the three text views of the row
 * layout. render then fetches the app icon from V4_AndroidAppsManager by package name and fills
 * the name, package name and details from the app and its analysis results.
 */
package com.syvatro.mypermissions.v4.ui._hackathonAppAnalyzer;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.v4.managers.V4_AndroidAppsManager;

public class AnanlyzedAppRenderer extends GenericRecylerAdapter.ItemRenderer<AppsAnalyzer.AnalyzedApp>{

    protected AnanlyzedAppRenderer() {
        super(R.layout.v0_node__analyzed_app);
    }

    //Views
    ImageView appIcon;
    TextView appName;
    TextView appPackageName;
    TextView details;


    @Override
    protected void extractViews(View root) {
        appIcon = (ImageView) root.findViewById(R.id.AppIcon);
        appName = (TextView) root.findViewById(R.id.AppName);
        appPackageName = (TextView) root.findViewById(R.id.AppPackageName);
        details = (TextView) root.findViewById(R.id.Details);
    }

    @Override
    protected void render(AppsAnalyzer.AnalyzedApp item) {
        Drawable aIcon = getManager(V4_AndroidAppsManager.class).getIcon(item.getAppId());
        appIcon.setImageDrawable(aIcon);
        appPackageName.setText(item.getAppPackageName());
        AppsAnalyzer.AnalyzeResults results = item.getResults();
        // The score is recomputed by getScore on each render and appended in parentheses, so an
        // app named Maps scoring 18 shows "Maps(18)".
        appName.setText(item.getAppName() + "(" + results.getScore() +")");
        details.setText(results.asString());
    }
}
