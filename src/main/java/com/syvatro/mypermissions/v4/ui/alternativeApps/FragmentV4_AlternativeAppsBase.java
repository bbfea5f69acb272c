/*
 * Abstract base that lists an app's alternative apps in a horizontally scrolling list, drawn with
 * the renderer class a subclass supplies. The app's database id and an analytics origin travel in
 * the arguments Bundle; onViewCreated reads them, loads the DB_App and binds its alternatives. A
 * click opens the alternative in the Play Store with campaign data, records the trigger in
 * storage, sends two analytics views and dispatches the item to OnAlternativeAppClickedListener. A
 * scroll listener sends one analytics view after a large enough horizontal scroll step.
 */
package com.syvatro.mypermissions.v4.ui.alternativeApps;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.core.recycler.ArrayDataModel;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

public abstract class FragmentV4_AlternativeAppsBase extends BaseFragment implements GenericRecylerAdapter.OnRecyclerItemClickListener, IntentKeys
{
    /**
     * Supplied by the subclass and used to create one renderer per list item.
     */
    private final Class<? extends RendererV4_AlternativeAppBase> rendererClass;
    private ArrayDataModel<DB_App.AlternativeApp> alternativeAppsModel;
    private RecyclerView                   recyclerView;
    private String                         analyticsOrigin;

    /**
     * Set only by renderApp; onItemClicked uses it to record which app the chosen alternative
     * replaces.
     */
    protected DB_App app;


    /**
     * Sets no arguments; onViewCreated reads the id and origin from getArguments(), so the caller
     * must supply a Bundle with both keys.
     */
    public FragmentV4_AlternativeAppsBase(int layoutId, Class<? extends RendererV4_AlternativeAppBase> rendererClass)
    {
        super(layoutId, null);
        this.rendererClass = rendererClass;

    }

    public FragmentV4_AlternativeAppsBase(int layoutId, Class<? extends RendererV4_AlternativeAppBase> rendererClass, String analyticsOrigin, long appDBId)
    {
        this(layoutId, rendererClass);

        Bundle args = new Bundle();
        // These keys must match the ones read back in onViewCreated.
        args.putLong("Key_AppDBId", appDBId);
        args.putString("Key_AnalyticsOrigin", analyticsOrigin);

        setArguments(args);
    }


    @Override
    protected void onViewCreated(View content)
    {
        super.onViewCreated(content);

        recyclerView = (RecyclerView) content.findViewById(R.id.Recycler_AlternativeApps);

        this.analyticsOrigin = getArguments().getString("Key_AnalyticsOrigin");

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            // Belongs to this listener, so the scroll event is sent at most once each time the
            // view is created.
            boolean sentEvent = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                if(sentEvent)
                {
                    return;
                }

                // Each onScrolled call is checked on its own, not added up: a step of dx 30 is
                // ignored and the flag stays unset, while a step of dx 60 sends the event.
                // Leftward steps have negative dx and are always ignored.
                if(dx < 50)
                {
                    return;
                }

                sentEvent = true;

                // Reports how many alternatives were on show, for example
                // ".../AlternativeApps/Scrolled/5".
                sendView(String.format("/v4/PM/%s/AlternativeApps/Scrolled/%s", analyticsOrigin, "" + alternativeAppsModel.getCount()));
            }


            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        long appDBI = getArguments().getLong("Key_AppDBId");

        V4_StorageManager storage = getManager(V4_StorageManager.class);
        // This local shadows the field; the field is set only when renderApp accepts a non-null
        // app.
        DB_App app = storage.getAppBy(appDBI);

        if(app != null)
        {
            renderApp(app);
        }

    }


    private void renderApp(DB_App app)
    {
        if(app == null)
        {
            return;
        }

        this.app = app;

        GenericRecylerAdapter adapter = new GenericRecylerAdapter(this, rendererClass);

        // The model wraps the app's alternatives array; the adapter's positions index straight
        // into it.
        alternativeAppsModel = new ArrayDataModel<>(DB_App.AlternativeApp.class, app.getAlternativeApps());
        adapter.setDataModel(alternativeAppsModel);

        adapter.setItemClickedListener(this);

        // Every subclass gets a horizontal list; only the renderer layout changes.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onItemClicked(RecyclerView.Adapter<?> adapter, View view, int position)
    {
        // The adapter position is used directly as the model index.
        final DB_App.AlternativeApp alternativeApp = alternativeAppsModel.getItemByIndex(position);

        // Show app in play store
        getManager(UtilsManager.class).openApplicationInPlayStore(null, alternativeApp.getAppId(), new UtilsManager.CampaignData("MyPermissionsSafeAppRecommendation", "MyPermissions", "MyPermissions", "RecommendedApp"));

        V4_StorageManager storage = getManager(V4_StorageManager.class);
        // Stores that this alternative was picked for the current app.
        storage.addAlternativeTrigger(app, alternativeApp.getAppId());

        // Two views are sent: one with the list size and one with the chosen app id.
        sendView("/v4/PM/%s/AlternativeApps/Clicked/Count/%s", analyticsOrigin, "" + alternativeAppsModel.getCount());
        sendView("/v4/PM/%s/AlternativeApps/Clicked/AppId/%s", analyticsOrigin, alternativeApp.getAppId());

        // Runs after the Play Store launch and storage write, handing the chosen alternative to
        // each registered listener.
        dispatchEvent(OnAlternativeAppClickedListener.class, new Processor<OnAlternativeAppClickedListener>()
        {
            @Override
            public void process(OnAlternativeAppClickedListener listener)
            {
                listener.onAlternativeAppClicked(alternativeApp);
            }
        });
    }

    public void onItemStateChanged(int state)
    {

    }

    /**
     * Implemented by components that want to know which alternative app the user tapped.
     */
    public static interface OnAlternativeAppClickedListener
    {
        public void onAlternativeAppClicked(DB_App.AlternativeApp app);
    }


}
