/*
 * Routes events, lifecycle changes, key presses and results to registered listeners, visible
 * fragments and business-logic modules, and forwards analytics, logging, toasts and manager
 * lookups to the shared MiniCy instance reached through BaseApplicationHelper. Each lifecycle
 * callback calls super, mostly inside a catch that only logs, then notifies per-instance listeners
 * and the static listeners registered for the exact runtime class. dispatchEvent hops onto the UI
 * handler when needed, then offers the event to the activity itself, to each object added with
 * addListener, and to matching modules. The FragmentController is enabled from resume or restore
 * until pause or state save, and the foreground activity is set on resume and cleared on pause.
 */
package com.syvatro.core.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.gson.Gson;
import com.syvatro.core.R;
import com.syvatro.core.consts.AnimationType;
import com.syvatro.core.consts.LifeCycleState;
import com.syvatro.core.interfaces.ActivityLifecycleListener;
import com.syvatro.core.interfaces.BL_ManagerDelegator;
import com.syvatro.core.interfaces.OnKeyboardVisibilityListener;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.utils.DynamicStringResolver;
import com.syvatro.core.utils.Log;
import com.syvatro.core.utils.Tools;
import com.syvatro.core.utils.ViewServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class BaseActivity extends AppCompatActivity implements BL_ManagerDelegator {
    /**
     * getClass runs on the concrete subclass, so log lines carry the subclass name, not
     * BaseActivity.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Result listeners stay registered until one of them returns true from onActivityResult; only
     * that one is then removed.
     */
    private Vector<PreferenceManager.OnActivityResultListener> activityResultListeners = new Vector<>();
    /**
     * Replaced with the array returned by Tools.append or Tools.removeElement rather than changed
     * in place, and walked in dispatchLifecycleEvent.
     */
    private ActivityLifecycleListener[] lifecycleListeners = new ActivityLifecycleListener[0];

    private Vector<OnPermissionRequestListener> permissionRequestListeners = new Vector<>();

    /**
     * Shared by all activities and keyed by the exact runtime class, so listeners added for a
     * superclass are not called for instances of its subclasses.
     */
    private static HashMap<Class<? extends BaseActivity>, ActivityLifecycleListener[]> staticLifeCycleListener = new HashMap<>();

    private OnKeyboardVisibilityListener[] keyboardListeners = new OnKeyboardVisibilityListener[0];
    private ViewTreeObserver.OnGlobalLayoutListener keyboardStateDelegator;
    /**
     * Built in the field initializer, before onCreate; it is enabled in onResume and
     * onRestoreInstanceState and disabled in onPause and onSaveInstanceState.
     */
    private FragmentController fragmentController = new FragmentController(getSupportFragmentManager());

    /**
     * Targets for dispatchEvent; being a set, adding the same object twice registers it once.
     */
    private Set<Object> listeners = new HashSet<>();

    private boolean requestingPermissions;
    /**
     * Fallback for isDestroyed on API levels below 17; set in onDestroy.
     */
    private boolean destroyed;

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    /**
     * Only registers the fragment as a dispatchEvent target; unlike the four-argument overload
     * below, it does not touch the fragment manager.
     */
    public void addFragment(BaseFragment fragmentController) {
        addListener(fragmentController);
    }

    public void removeFragment(BaseFragment fragmentController) {
        removeListener(fragmentController);
    }

    protected final void replaceFragment(BaseFragment fragment, int containerId, boolean addToBackStack, AnimationType animation) {
        fragmentController.replaceFragment(fragment, containerId, addToBackStack, animation);
    }

    protected final void replaceFragment(BaseFragment fragment, int containerId, String tag, boolean addToBackStack, AnimationType animation) {
        fragmentController.replaceFragment(fragment, containerId, tag, addToBackStack, animation);
    }

    protected final void addFragment(BaseFragment fragment, int containerId, boolean addToBackStack, AnimationType animation) {
        fragmentController.addFragment(fragment, containerId, addToBackStack, animation);
    }

    protected final void removeFragment(BaseFragment fragment, AnimationType animation) {
        fragmentController.removeFragment(fragment, animation);
    }

    /**
     * Off the main thread the whole call is reposted to the UI handler and this call returns at
     * once. On the main thread the event goes first to the activity itself if it is of the given
     * type, then to each matching object from addListener, then to the business-logic modules of
     * that type.
     */
    public final <T> void dispatchEvent(final Class<T> type, final Processor<T> processor) {
        if (!getBL_Manager().isMainThread()) {
            postOnUI(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(type, processor);
                }
            });
        } else {
            if (type.isAssignableFrom(getClass()))
                processor.process((T)this);

            // A snapshot is taken so a processor that adds or removes listeners does not disturb
            // this loop.
            Object[] listeners = this.listeners.toArray();
            for(Object listener : listeners) {
                if(type.isAssignableFrom(listener.getClass())) {
                    // A failing listener is ignored so the rest still receive the event;
                    // exceptions from the activity itself or from the modules are not caught here.
                    try {
                        processor.process((T) listener);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }

            getBL_Manager().processModulesOfType(type, processor);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stack_container layout is set for every subclass; createKeyboardDelegator later
        // reads the first child of the content view.
        setContentView(R.layout.stack_container);
        // Debug builds register the window with ViewServer; onResume marks it focused and
        // onDestroy removes it again.
        if(getBL_Manager().isDebug())
            ViewServer.get(this).addWindow(this);

        dispatchLifecycleEvent(LifeCycleState.OnCreate);
    }

    @Override
    protected void onStart() {
        // Exceptions from super are logged as warnings and the OnStart event is still dispatched;
        // onResume, onPostResume, onPause and onStop follow the same pattern.
        try {
            super.onStart();
        } catch (Exception e) {
            logWarning("STUPID ANDROID DEVELOPERS", e);
        }
        dispatchLifecycleEvent(LifeCycleState.OnStart);
    }

    @Override
    protected void onResume() {
        // Enabled before super.onResume, mirroring onPause, which disables it before
        // super.onPause.
        fragmentController.enable(true);
        try {
            super.onResume();
        } catch (Exception e) {
            logWarning("STUPID ANDROID DEVELOPERS", e);
        }
        // The manager tracks this as the foreground activity until onPause sets it back to null.
        getBL_Manager().setActivityInForeground(this);

        if(getBL_Manager().isDebug())
            ViewServer.get(this).setFocusedWindow(this);

        dispatchLifecycleEvent(LifeCycleState.OnResume);
    }

    @Override
    protected void onPostResume() {
        try {
            super.onPostResume();
        } catch (Exception e) {
            logWarning("STUPID ANDROID DEVELOPERS", e);
        }
        logCrashlyticsLifeCycleEvent("onPostResume");
    }

    @Override
    protected void onPause() {
        fragmentController.enable(false);
        try {
            super.onPause();
        } catch (Exception e) {
            logWarning("STUPID ANDROID DEVELOPERS", e);
        }
        getBL_Manager().setActivityInForeground(null);
        dispatchLifecycleEvent(LifeCycleState.OnPause);
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Exception e) {
            logWarning("STUPID ANDROID DEVELOPERS", e);
        }
        dispatchLifecycleEvent(LifeCycleState.OnStop);
    }

    @Override
    public boolean isDestroyed() {
        // Activity.isDestroyed exists from API 17; older versions use the flag set in onDestroy.
        if(Build.VERSION.SDK_INT >= 17)
            return super.isDestroyed();
        else
            return destroyed;
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(getBL_Manager().isDebug())
            ViewServer.get(this).removeWindow(this);

        // Set before the OnDestroyed dispatch, so listeners already see isDestroyed return true on
        // older API levels.
        destroyed = true;
        dispatchLifecycleEvent(LifeCycleState.OnDestroyed);
    }

    public final void dismissTopFragment() {
        // Calls the framework back handling directly, skipping the fragment loop in onBackPressed
        // below.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // Visible BaseFragments are asked in the controller's order and the first that returns
        // true stops the loop; if none does, the framework default runs and any exception it
        // throws is only printed.
        for(Fragment fragment : getFragmentController().getListOfVisibleFragments()) {
            if(fragment instanceof BaseFragment) {
                handled |= ((BaseFragment)fragment).onBackPressed();
                if(handled) {
                    sendCrashlyticsLog("Fragment %s handled backpress", fragment.getTag());
                    logInfo("Fragment " + fragment.getTag() + " handled backpress ");
                    break;
                }
            }
        }
        if(!handled) {
            try {
                super.onBackPressed();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Unlike back presses, every visible BaseFragment receives the key even after one has
        // handled it; the activity default runs only if none did.
        for(Fragment fragment : getFragmentController().getListOfVisibleFragments()) {
            if(fragment instanceof BaseFragment) {
                handled |= ((BaseFragment)fragment).onKeyUp(keyCode, event);
            }
        }
        if(handled)
            return true;
        else
            return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        for(Fragment fragment : getFragmentController().getListOfVisibleFragments()) {
            if(fragment instanceof BaseFragment) {
                handled |= ((BaseFragment)fragment).onKeyDown(keyCode, event);
            }
        }
        if(handled)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        boolean handled = false;
        for(Fragment fragment : getFragmentController().getListOfVisibleFragments()) {
            if(fragment instanceof BaseFragment) {
                handled |= ((BaseFragment)fragment).onMenuOpened(featureId, menu);
            }
        }
        // A true from any visible BaseFragment makes this return false, which tells the framework
        // not to show the menu.
        if(handled)
            return false;
        else
            return super.onMenuOpened(featureId, menu);
    }

    @Override
    public final <Type extends BaseManager> Type getManager(Class<Type> clazz) {
        // This and the delegator methods below all forward to the same MiniCy instance from
        // getBL_Manager.
        return getBL_Manager().getManager(clazz);
    }

    @Override
    public final void sendEvent(String category, String action, String value, long count) {
        getBL_Manager().sendEvent(category, action, value, count);
    }

    @Override
    public final void sendException(String message, Throwable e, boolean fatal) {
        getBL_Manager().sendException(message, e, fatal);
    }

    @Override
    public Gson getGson() {
        return getBL_Manager().getGson();
    }

    @Override
    public final void sendView(String name) {
        getBL_Manager().sendView(name);
    }

    @Override
    public final void sendView(String format, Object... params) {
        getBL_Manager().sendView(format, params);
    }

    /**
     * Posts a runnable to be executed on the UI thread
     */
    public final void postOnUI(Runnable runnable) {
        // Always queued on the handler from getUiHandler rather than run directly, even when the
        // caller is already on that handler's thread.
        getUiHandler().post(runnable);
    }

    /**
     * @param delay in milliseconds
     */
    public final void postOnUI(Runnable runnable, long delay) {
        getUiHandler().postDelayed(runnable, delay);
    }
    protected void handleIntent(Intent intent) {

        // Passes the intent to every BaseFragment in the manager; other fragment types are skipped.
        for (Fragment fragment : getFragmentController().getFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment)
                ((BaseFragment)fragment).onNewIntent(intent);
        }

    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Works on a copy of the list; listeners are asked in registration order, and the first
        // that returns true is removed and ends the loop, so later listeners never see that
        // result.
        for(PreferenceManager.OnActivityResultListener listener : activityResultListeners.toArray(new PreferenceManager.OnActivityResultListener[activityResultListeners.size()])) {
            if(listener.onActivityResult(requestCode, resultCode, data)) {
                activityResultListeners.remove(listener);
                break;
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Final so subclasses cannot intercept; every listener receives every result whatever the
        // request code, so filtering by code is left to each listener.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every listener hears each result and removes itself once its own request is answered.
        for (OnPermissionRequestListener listener : permissionRequestListeners.toArray(new OnPermissionRequestListener[permissionRequestListeners.size()])) {
            // Iterating a copy lets a listener remove itself from the Vector during its own
            // callback.
            listener.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    /**
     * Kept only for the debug log line in dispatchLifecycleEvent.
     */
    private LifeCycleState previousState;

    /**
     * Synchronized on the activity. Instance listeners are notified before the static listeners
     * registered for this exact class, and every event is also written to the crash log.
     */
    private synchronized void dispatchLifecycleEvent(LifeCycleState state) {

        logDebug(this.previousState + " >> " + state);
        previousState = state;

        logCrashlyticsLifeCycleEvent(state.name());

        for (ActivityLifecycleListener listener : lifecycleListeners)
            state.process(listener);

        ActivityLifecycleListener[] staticListeners = staticLifeCycleListener.get(getClass());
        if(staticListeners != null) {
            for (ActivityLifecycleListener listener : staticListeners)
                state.process(listener);
        }
    }

    private void logCrashlyticsLifeCycleEvent(String stateName) {
        sendCrashlyticsLog("%s passed state %s", getClass().getSimpleName(), stateName);
    }

    protected final void addKeyboardListener(OnKeyboardVisibilityListener listener) {
        // The layout watcher is created once, on the first listener; removing listeners never
        // detaches it.
        keyboardListeners = Tools.append(keyboardListeners, listener);
        if(keyboardStateDelegator == null)
            createKeyboardDelegator();
    }

    protected final void removeKeyboardListener(OnKeyboardVisibilityListener listener) {
        keyboardListeners = Tools.removeElement(keyboardListeners, listener);
    }

    private void createKeyboardDelegator() {
        // Needs the content view to have a child, so keyboard listeners must be added after
        // onCreate has set the content view; otherwise getChildAt returns null and the next line
        // throws.
        final View activityRootView = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                keyboardStateDelegator = new ViewTreeObserver.OnGlobalLayoutListener() {
                    private boolean wasOpened;

                    private final int DefaultKeyboardDP = 100;
                    // 100 dp, plus 48 dp from Lollipop on; the gap between root height and visible
                    // frame must reach this to count as an open keyboard.
                    private final int EstimatedKeyboardDP = DefaultKeyboardDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);

                    // Reused on every layout pass instead of allocating a new Rect.
                    private final Rect r = new Rect();

                    @Override
                    public void onGlobalLayout() {
                        // Convert the dp to pixels.
                        int estimatedKeyboardHeight = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                EstimatedKeyboardDP,
                                activityRootView.getResources().getDisplayMetrics());

                        // Conclude whether the keyboard is shown or not.
                        activityRootView.getWindowVisibleDisplayFrame(r);
                        // Example: density 2.0 on API 21 turns the 148 dp threshold into 296 px; a
                        // 1920 px root with a 1000 px visible frame gives a difference of 920, so
                        // the keyboard counts as shown.
                        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                        boolean isShown = heightDiff >= estimatedKeyboardHeight;

                        // Only changes are reported; since wasOpened starts false, a keyboard that
                        // is hidden at the first layout produces no event.
                        if (isShown == wasOpened) {
                            // Keyboard state has not changed, so ignore.
                            return;
                        }

                        wasOpened = isShown;

                        // Delegate event.
                        for (OnKeyboardVisibilityListener listener : keyboardListeners)
                            listener.onKeyboardVisibilityChanged(isShown);
                    }
                });
    }

    public final void removeResultListener(PreferenceManager.OnActivityResultListener onActivityResultListener) {
        activityResultListeners.remove(onActivityResultListener);
    }

    /**
     * The same listener can be added more than once, since a Vector allows duplicates;
     * removeResultListener takes out one occurrence.
     */
    public final void addResultListener(PreferenceManager.OnActivityResultListener onActivityResultListener) {
        activityResultListeners.add(onActivityResultListener);
    }

    protected final Application getBaseApplication() {
        return (Application) getApplicationContext();
    }

    /**
     * Every manager, analytics, crash log and UI handler call in this class goes through this
     * lookup on the BaseApplicationHelper singleton.
     */
    public final MiniCy getBL_Manager() {
        return BaseApplicationHelper.getInstance().getBL_Manager();
    }

    public final FragmentController getFragmentController() {
        return fragmentController;
    }

    @Override
    protected void onSaveInstanceState(Bundle saveState) {
        logInfo("onSaveInstanceState");
        // Disabled before super saves state, and enabled again only in onRestoreInstanceState or
        // onResume.
        fragmentController.enable(false);
        super.onSaveInstanceState(saveState);

        logCrashlyticsLifeCycleEvent("onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fragmentController.enable(true);
        logInfo("onRestoreInstanceState");

        logCrashlyticsLifeCycleEvent("onRestoreInstanceState");
    }

    public final Handler getUiHandler() {
        return getBL_Manager().getUI_Handler();
    }

    /**
     * Per-instance listeners; see addStaticLifeCycleListener for listeners that follow every
     * instance of a class.
     */
    public final void addLifeCycleListener(ActivityLifecycleListener listener) {
        lifecycleListeners = Tools.append(lifecycleListeners, listener);
    }

    public final void removeLifeCycleListener(ActivityLifecycleListener listener) {
        lifecycleListeners = Tools.removeElement(lifecycleListeners, listener);
    }

    public final void addPermissionRequestListener(OnPermissionRequestListener listener) {
        permissionRequestListeners.add(listener);
    }

    public final void removePermissionRequestListener(OnPermissionRequestListener listener) {
        permissionRequestListeners.remove(listener);
    }

    public Intent getLauncherIntent() {
        return BaseApplicationHelper.getInstance().getLauncherIntent();
    }

    public interface OnPermissionRequestListener {
        void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    public final void toast(int softFail, int error_loading_page, Object... args) {
        BaseApplicationHelper.getInstance().toast(softFail, error_loading_page, args);
    }

    public final void toast(int type, DynamicStringResolver resolver) {
        BaseApplicationHelper.getInstance().toast(type, resolver);
    }

    public final void toast(int type, String error) {
        BaseApplicationHelper.getInstance().toast(type, error);
    }

    public final void toastDebug(String text) {
        BaseApplicationHelper.getInstance().toastDebug(text);
    }

    public final void logVerbose(String msg) {
        Log.v(TAG, msg);
    }

    public final void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public final void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public final void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    public final void logWarning(String msg, Throwable error) {
        Log.w(TAG, msg, error);
    }

    public final void logError(String msg) {
        Log.e(TAG, msg);
    }

    public final void logError(Throwable msg) {
        Log.e(TAG, msg);
    }

    public final void logError(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    /**
     * Starts the launcher intent from the application context with NEW_TASK and CLEAR_TASK, so the
     * existing task is cleared and a new one begins, then finishes this activity; setFlags
     * replaces any flags the intent already carried.
     */
    public final void restart() {
        Intent mStartActivity = getLauncherIntent();
        Context appContext = getApplicationContext();
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(mStartActivity);

        finish();
    }

    public static void addStaticLifeCycleListener(Class<? extends BaseActivity> activityClass, ActivityLifecycleListener listener) {
        // A class with no entry starts from an empty array and the grown array is put back, so
        // lifecycle events of any instance of exactly that class, existing or later, reach the
        // listener.
        ActivityLifecycleListener[] listeners = staticLifeCycleListener.get(activityClass);
        if(listeners == null)
            listeners = new ActivityLifecycleListener[0];

        listeners = Tools.append(listeners, listener);
        staticLifeCycleListener.put(activityClass, listeners);
    }

    public static void removeStaticLifeCycleListener(Class<? extends BaseActivity> activityClass, ActivityLifecycleListener listener) {
        ActivityLifecycleListener[] listeners = staticLifeCycleListener.get(activityClass);
        listeners = Tools.removeElement(listeners, listener);
        staticLifeCycleListener.put(activityClass, listeners);
    }

    @Override
    public void sendCrashlyticsLog(String format) {
        getBL_Manager().sendCrashlyticsLog(format);
    }

    @Override
    public void sendCrashlyticsLog(String format, Object... args) {
        getBL_Manager().sendCrashlyticsLog(format, args);
    }

    /**
     * True only when the launch intent has data whose scheme is https and whose host equals the
     * appLinkHost meta-data value; an intent without data, or missing meta-data, ends as false.
     */
    public boolean wasStartedFromBranchLink() {
		Intent intent = getIntent();
		if (intent != null && intent.getData() != null) {
			Uri data = intent.getData();
			String host = null;

			ApplicationInfo ai = null;
			try {
				ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				// A manifest without meta-data leaves bundle null; the NullPointerException is
				// caught below and host stays null.
				host = bundle.getString("appLinkHost");
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Failed to load meta-data, NameNotFound: ", e.getMessage());
			} catch (NullPointerException e) {
				Log.e("Failed to load meta-data, NullPointer: ", e.getMessage());
			}

			// A data URI with scheme http, or with a host other than the meta-data value, fails
			// this check and the method returns false.
			if (host != null && "https".equals(data.getScheme()) && host.equals(data.getHost())) {
				return true;
			}
		}
		return false;
    }
}
