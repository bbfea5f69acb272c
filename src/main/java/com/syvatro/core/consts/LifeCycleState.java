package com.syvatro.core.consts;

import com.syvatro.core.interfaces.ActivityLifecycleListener;
import com.syvatro.core.interfaces.FragmentLifecycleListener;

/**
 * {@link ActivityLifecycleListener} event definitions
 */
public enum LifeCycleState {

    /** {@link Activity.onCreate()} or {@link Fragment.onCreate()}*/
    OnCreate
            {

                // Each constant forwards to the listener method of the same lifecycle step.
                @Override
                public void process(ActivityLifecycleListener activityLifecycleListener) {
                    activityLifecycleListener.onCreate();
                }
            },
    /** {@link Fragment.onViewCreated()}*/
    OnViewCreated
            {
                // Casts to FragmentLifecycleListener, so passing a plain activity listener throws
                // ClassCastException.
                @Override
                public void process(ActivityLifecycleListener fragmentLifecycleListener) {
                    ((FragmentLifecycleListener) fragmentLifecycleListener).onViewCreated();
                }
            },
    /** {@link Activity.onStart()} or {@link Fragment.onStart()}*/
    OnStart
            {
                @Override
                public void process(ActivityLifecycleListener activityLifecycleListener) {
                    activityLifecycleListener.onStart();
                }
            },
    /** {@link Activity.onResume()} or {@link Fragment.onResume()}*/
    OnResume
            {
                @Override
                public void process(ActivityLifecycleListener activityLifecycleListener) {
                    activityLifecycleListener.onResume();
                }
            },
    /** {@link Activity.onPause()} or {@link Fragment.onPause()}*/
    OnPause
            {
                @Override
                public void process(ActivityLifecycleListener activityLifecycleListener) {
                    activityLifecycleListener.onPause();
                }
            },
    /** {@link Activity.onStop()} or {@link Fragment.onStop()}*/
    OnStop
            {
                @Override
                public void process(ActivityLifecycleListener activityLifecycleListener) {
                    activityLifecycleListener.onStop();
                }
            },
    /** {@link Fragment.onDestroyView()} - is called before {@link Fragment.onDestroy()}*/
    OnViewDestroyed
            {
                // Same cast as OnViewCreated; use only with fragment listeners.
                @Override
                public void process(ActivityLifecycleListener fragmentLifecycleListener) {
                    ((FragmentLifecycleListener) fragmentLifecycleListener).onViewDestroyed();
                }
            },
    /** {@link Activity.onDestroy()} or {@link Fragment.onDestroy()}*/
    OnDestroyed
            {
                @Override
                public void process(ActivityLifecycleListener activityLifecycleListener) {
                    activityLifecycleListener.onDestroy();
                }
            },;

    /***
     * Uses the @link ActivityLifecycleListener's interface to acts a map to an appropriate process method
     *
     * @param activityLifecycleListener
     */
    public abstract void process(ActivityLifecycleListener activityLifecycleListener);
}
