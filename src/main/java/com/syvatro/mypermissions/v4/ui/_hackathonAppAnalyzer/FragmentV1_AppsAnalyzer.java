/*
 * Shows a vertical list of analyzed apps. onViewCreated first attaches the adapter to an empty
 * model, then runs AppsAnalyzer.analyze(), and renderApps replaces the model with the analyzer's
 * sorted apps. If analysis throws, the stack trace is printed and rendering still goes ahead with
 * whatever getSortedApps returns.
 */
package com.syvatro.mypermissions.v4.ui._hackathonAppAnalyzer;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.recycler.ArrayDataModel;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.BaseFragment;

import java.util.ArrayList;

public class FragmentV1_AppsAnalyzer extends BaseFragment
{
    private GenericRecylerAdapter<AppsAnalyzer.AnalyzedApp> adapter;

    private ArrayDataModel<AppsAnalyzer.AnalyzedApp> appsModel;

    public FragmentV1_AppsAnalyzer()
    {
        super(R.layout.v4_1_fragment__apps_analyzer, null);
    }

    @Override
    public void onViewCreated(View content)
    {
        // Starts with an empty array so the adapter has a model before analysis has produced any
        // apps.
        appsModel = new ArrayDataModel<>(AppsAnalyzer.AnalyzedApp.class, new AppsAnalyzer.AnalyzedApp[0]);

        RecyclerView appsRecycler = (RecyclerView) content.findViewById(R.id.AccountsList);
        adapter = new GenericRecylerAdapter(this, AnanlyzedAppRenderer.class);
        adapter.setDataModel(appsModel);

        appsRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        appsRecycler.setItemAnimator(new DefaultItemAnimator());
        appsRecycler.setAdapter(adapter);
        appsRecycler.setHasFixedSize(true);

        // Any exception from the analyzer is printed and swallowed, so the list is still rendered
        // below.
        try
        {
            AppsAnalyzer analyzer = getManager(AppsAnalyzer.class);

            analyzer.analyze();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        renderApps();


    }


    public void renderApps()
    {
        AppsAnalyzer analyzer = getManager(AppsAnalyzer.class);


        ArrayList<AppsAnalyzer.AnalyzedApp> sortedApps = analyzer.getSortedApps();

        // Builds a fresh model from a correctly sized array copy of the sorted list instead of
        // changing the existing one.
        appsModel = new ArrayDataModel<>(AppsAnalyzer.AnalyzedApp.class, sortedApps.toArray(new AppsAnalyzer.AnalyzedApp[sortedApps.size()]));

        // Swapping the model on the adapter is what makes the list show the analyzed apps.
        adapter.setDataModel(appsModel);

    }



}
