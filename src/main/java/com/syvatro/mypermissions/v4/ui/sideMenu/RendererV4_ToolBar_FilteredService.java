/*
 * Replaces the toolbar's filter menu item with a custom view that shows the active service
 * filter's icon plus a notification dot. Tapping the view opens the service filter screen in the
 * overlay container, unless the base class's enable flag has been cleared. updateMenuItem does its
 * work on the fragment's UI handler. It asks the storage manager for the services in use and shows
 * the item only when there is more than one, then shows the current filter service's icon with a
 * lazily loaded fade-in.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.servicesFilter.FragmentV4_ServiceFilter;

/**
 * Handles the filtered service rendering if needed
 */

public final class RendererV4_ToolBar_FilteredService extends RendererV4_ToolBar_MenuItem
{
    //=================================================================================================
    // Data Members
    private Animation animation;
    /**
     * Dot that is visible only while a filter service is set.
     */
    private final ImageView notificationIcon;
    /**
     * Shows the icon of the current filter service, or nothing when no filter is set.
     */
    private final ImageView serviceFilter;

    //=================================================================================================
    // Constructor

    public RendererV4_ToolBar_FilteredService(final BaseFragment fragment, Menu menu)
    {
        super(fragment, menu, R.id.MenuItem_Filter);

        final View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.v4_renderer__toolbar_filtered_service, null);

        serviceFilter = (ImageView) view.findViewById(R.id.serviceIcon);
        notificationIcon = (ImageView) view.findViewById(R.id.notification);

        // The inflated view becomes the menu item's action view, so its click listener handles
        // taps instead of the normal menu selection.
        item.setActionView(view);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Taps are ignored after enable(false).
                if (!enable) return;
                showFilterServiceScreen(fragment);
            }
        });

        // updateMenuItem only posts work, so the setVisible(false) below runs first and the item
        // stays hidden until the used-services result arrives.
        updateMenuItem();
        this.item.setVisible(false);
    }

    private void showFilterServiceScreen(BaseFragment fragment)
    {
        fragment.getActivityFragmentController().replaceFragment(new FragmentV4_ServiceFilter(), R.id.overlay_container, true, null);
    }

    @Override
    public void updateMenuItem()
    {
        // The base class gets item from Menu.findItem, which returns null when the menu has no
        // filter item.
        if (item == null) return;
        if (fragment == null) return;

        fragment.getUI_Handler().post(new Runnable() {
            @Override
            public void run() {
                // The result is posted back to the UI handler before the menu item is touched.
                fragment.getManager(V4_StorageManager.class).getUsedServices(new Processor<ServiceType[]>() {
                    @Override
                    public void process(final ServiceType[] listener) {
                        fragment.getUI_Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // With one used service the item is hidden; with two or more it is
                                // shown.
                                item.setVisible(listener.length > 1);
                            }
                        });

                    }
                });

                ServiceType service = fragment.getManager(V4_RuntimeManager.class).getFilterService();

                // INVISIBLE rather than GONE keeps the dot's space in the layout.
                if (service == null) {
                    serviceFilter.setImageDrawable(null);
                    notificationIcon.setVisibility(View.INVISIBLE);
                }
                else
                {
                    serviceFilter.setImageResource(service.getServiceIcon());

                    // If the animation could not be loaded, the icon is shown without a fade.
                    loadAnimationIfNeeded();
                    if (animation != null)
                        serviceFilter.startAnimation(animation);
                    notificationIcon.setVisibility(View.VISIBLE);
                    serviceFilter.invalidate();
                }
            }
        });
    }

    private void loadAnimationIfNeeded()
    {
        // The animation is loaded once and reused on later updates.
        if (animation != null) return;

        // With no attached activity there is no context to load the animation from, so animation
        // stays null.
        if (fragment.getActivity() == null) return;

        animation = AnimationUtils.loadAnimation(fragment.getActivity(),
                R.anim.v4_fade_in);

        // Overrides whatever duration the animation resource declares with 200 ms.
        animation.setDuration(200);

        animation.setAnimationListener(new AnimationListenerImpl()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // The icon is kept hidden at the start of the animation and made visible only once
                // it ends.
                serviceFilter.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                serviceFilter.setVisibility(View.VISIBLE);
            }
        });
    }
}
