package com.syvatro.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.syvatro.core.consts.LifeCycleState;
import com.syvatro.core.interfaces.BL_ManagerDelegator;
import com.syvatro.core.interfaces.FragmentLifecycleListener;
import com.syvatro.core.interfaces.OnKeyboardVisibilityListener;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.OnLocalChangedListener;
import com.syvatro.core.utils.DynamicStringResolver;
import com.syvatro.core.utils.Log;
import com.syvatro.core.utils.Tools;

import java.util.ArrayList;

/**
 * The base class for all the app's UI fragments. <p>
 * Use this in order to:<ul>
 * <li>Get references to important objects like {@link #getManager(Class) managers},
 * {@link #getMiniCy() MiniCy} and the {@link #getChildFragmentController() child FragmentController}.
 * <li> Easily get resources (like {@link #getString(int)},
 * {@link #getDrawable(int) driwables} and {@link #getColor(int) colors})
 * </ul> */
public abstract class BaseFragment extends Fragment implements BL_ManagerDelegator, OnLocalChangedListener
{
    /** The activity that created this fragment. */
    protected BaseActivity baseActivity;
    /** The fragment uses this to manage its inner fragments. */
    protected FragmentController fragmentController;
    /** The fragment's root view. Whatever the "onCreateView" method created, this stores the reference in this variable. */
    protected View rootView;
    /** The tag that can be used for {@link android.util.Log logging}. It contains the fragment's name. */
    protected final String TAG = getClass().getSimpleName();
    /** Contains all the lifecycle listeners that are currently wired to this fragment. */
    protected FragmentLifecycleListener[] lifecycleListeners = new FragmentLifecycleListener[0];
    /** Can be set to "true" in order to physically print the fragment's state. Sending "false" will turn off printing. */
    protected boolean printState = true;

    private boolean firstTime;
    private final int layoutId;
    private String screenName;
    private int containerId;
    private BusyState busy = new BusyState();
    
    /**
     * Debounce window for taps and repeated actions: while less than busyInterval ms have passed
     * since the last setBusy, the fragment counts as busy.
     */
    private class BusyState {
        long timestamp;
        int busyInterval = 300;

        boolean isBusy() {
            return System.currentTimeMillis() - timestamp < busyInterval;
        }

        /**
         * A blocking call sets the interval to Integer.MAX_VALUE, so the fragment stays busy until
         * unblockBusy() resets it to 300 ms.
         */
        public void setBusy(boolean blocking) {
            busyInterval = blocking ? Integer.MAX_VALUE : 300;
            timestamp = System.currentTimeMillis();
        }
    }

    private LifeCycleState state;

    public boolean isBusy() {
        return isBusy(false);
    }

    /**
     * Check-and-set in one call: if not busy, it returns false and starts a new busy window at
     * once, so a second call within 300 ms returns true. A blocking window only ends through
     * unblockBusy().
     */
    public boolean isBusy(boolean blocking) {
        boolean ans = this.busy.isBusy();
        if(!ans) {
            busy.setBusy(blocking);
        }

        return ans;
    }

    public void unblockBusy() {
        busy.setBusy(false);
    }

    public void setScreenName(String screenName){
    	this.screenName = screenName;
    }

    protected void onViewCreated(View view) {
    }

    protected void onViewCreatedFirstTime(View view) {
    }

    /** and irregular constructor that creates a fragment with an empty layout. For "real" fragments, always use the other constructor. */
    public BaseFragment() {
        this(0, null);
    }

    /** Creates a fragment with a view and a name.
     * @param layoutId is the layout, and so, the root view, for this fragment.
     * @param screenName the name of the screen. It is sent as a screen view when the fragment's view is created. */
    public BaseFragment(int layoutId, String screenName) {
        this.layoutId = layoutId;
        this.screenName = screenName;
    }

    /** Creates a fragment with a view.
     * @param layoutId is the layout, and so, the root view, for this fragment. */
    public BaseFragment(int layoutId) {
        this(layoutId, null);
    }

    /**
     * Duplicates are ignored, so a listener gets each lifecycle event once. The array is replaced
     * rather than changed in place.
     */
    public final void addListener(FragmentLifecycleListener listener){
        if(Tools.contains(lifecycleListeners, listener))return;

        lifecycleListeners = Tools.append(lifecycleListeners, listener);
    }

    /**This method removes a fragment lifecycle listener (which listens to this fragment's lifecycle event).*/
    public final void removeListener(FragmentLifecycleListener listener) {
        lifecycleListeners = Tools.removeElement(lifecycleListeners, listener);
    }

    /** Registers this fragment with the activity it was attached to. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not extend BaseActivity.
        baseActivity = (BaseActivity) activity;
        baseActivity.addFragment(this);
    }

    /** Unregisters this fragment from its activity. */
    @Override
    public void onDetach() {
        super.onDetach();
        baseActivity.removeFragment(this);
    }

    /** Returns this fragment's root view. */
    public final View getRootView() {
        return rootView;
    }

    /**
     * Asks every visible child BaseFragment, not just the first. The result is true if any of them
     * handled the press. The list is copied first so children that change the controller during
     * the loop don't break the iteration.
     */
    protected boolean onBackPressed(){
        // Before onCreate the controller is still null, so nothing is handled.
        if(getChildFragmentController() == null)return false;
        boolean flag = false;
        for (Fragment fragment : new ArrayList<Fragment>(getChildFragmentController().getListOfVisibleFragments())) {
            if (fragment != null && fragment instanceof BaseFragment) {
                if(fragment.isVisible()) {
                    flag |= ((BaseFragment) fragment).onBackPressed();
                }
            }
        }

        return flag;
    }

    /**Returns a shotcut to the global miniCy Handler, that way, everything can be done on the UI thread */
    public final Handler getUI_Handler(){
        return getMiniCy().getUI_Handler();
    }

    protected final void toast(int type, int stringId, Object ... params){
        baseActivity.toast(type, stringId, params);
    }

    protected final void toast(int time, DynamicStringResolver string){
    	baseActivity.toast(time, string);
    }

    protected final void toastDebug(String str) {
        baseActivity.getBL_Manager().toastDebug(str);
    }
    
    protected final Context getApplicationContext(){
    	return baseActivity.getApplicationContext();
    }

    /** The activity will let this listener know when soft keyboard shows up. */
    public final void addKeyboardListener(OnKeyboardVisibilityListener listener){
        baseActivity.addKeyboardListener(listener);
    }

    /** This listener will no longer be notified when soft keyboard shows up. */
    public final void removeKeyboardListener(OnKeyboardVisibilityListener listener){
        baseActivity.removeKeyboardListener(listener);
    }

    @Override
    public Gson getGson() {
        return getMiniCy().getGson();
    }
    
    protected int getContainerId(){
    	return containerId;
    }

    protected final boolean isDebug() {
        return getMiniCy().isDebug();
    }

    protected MiniCy getMiniCy() {
        return baseActivity.getBL_Manager();
    }
    
    @Override
    public final <Type extends BaseManager> Type getManager(Class<Type> managerClass) {
        return getMiniCy().getManager(managerClass);
    }

    @Override
	public final void sendEvent(String category, String action, String label, long value) {
    	getMiniCy().sendEvent(category, action, label, value);
	}

    @Override
    public final void sendException(String description, Throwable t, boolean fatal) {
        getMiniCy().sendException(description, t, fatal);
    }

    @Override
	public final void sendView(String name) {
    	getMiniCy().sendView(name);
	}
    
    @Override
    public void sendView(String screenNameFormat, Object ... args) {
        getMiniCy().sendView(screenNameFormat, args);
    }

    /**This method adds an action which will be executed against the top {@link com.syvatro.core.ui.BaseActivity Activity} in the {@link com.syvatro.core.ui.ActivityStack stack}*/
    protected final void postActivityAction(ActivityStackAction stackAction){
        getMiniCy().postActivityAction(stackAction);
    }

    protected final void postOnUI(Runnable runnable){
        baseActivity.getUiHandler().post(runnable);
    }

    protected final void removeFromUI(Runnable runnable){
        baseActivity.getUiHandler().removeCallbacks(runnable);
    }

    protected final void postOnUI(Runnable runnable, long delay){
        baseActivity.getUiHandler().postDelayed(runnable, delay);
    }

	//region Logging
    public final void logVerbose(String logString){
        Log.v(TAG, logString);
    }

    public final void logDebug(String logString){
        Log.d(TAG, logString);
    }

    public final void logInfo(String logString){
        Log.i(TAG, logString);
    }

    public final void logWarning(String logString){
        Log.w(TAG, logString);
    }

    public final void logWarning(String logString, Throwable t){
        Log.w(TAG, logString, t);
    }

    public final void logError(String logString){
        Log.e(TAG, logString);
    }

    public final void logError(Throwable t){
        Log.e(TAG, t);
    }

    public final void logError(String logString, Throwable t){
        Log.e(TAG, logString, t);
    }
	//endregion

    /** Open a fragment with the activity that created this fragment. */
    public final FragmentController getActivityFragmentController(){
        return baseActivity.getFragmentController();
    }

    /** Open a fragment inside this fragment. */
    public final FragmentController getChildFragmentController(){
        return fragmentController;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child controller is created here, so getChildFragmentController() returns null
        // before onCreate.
        fragmentController = new FragmentController(getChildFragmentManager());
        dispatchLifecycleEvent(LifeCycleState.OnCreate);
    }

    @Override
    @Nullable
    public final View
    onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // -1 marks a fragment inflated without a parent container.
        containerId = container!=null? container.getId() : -1;
        // The screen view is sent every time the view is created, including when it is recreated
        // after a detach/attach.
        if(this.screenName != null) {
        	sendView(this.screenName);
        }
        
        if (layoutId != 0) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(layoutId, container, false);
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The per-creation hook runs before the first-time hook, and both run before listeners
        // hear OnViewCreated.
        onViewCreated(view);
        // The firstTime flag is true once the first view has been created. The flag lives on the
        // instance, so a view recreated from the back stack skips onViewCreatedFirstTime.
        if(!firstTime){
            onViewCreatedFirstTime(view);
            firstTime = true;
        }
        dispatchLifecycleEvent(LifeCycleState.OnViewCreated);
    }

    protected void onNewIntent(Intent intent){
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        return false;
    }

    protected boolean onKeyUp(int keyCode, KeyEvent event){
        return false;
    }

    public boolean onMenuOpened(int featureId, Menu menu){
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        dispatchLifecycleEvent(LifeCycleState.OnStart);
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchLifecycleEvent(LifeCycleState.OnResume);
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchLifecycleEvent(LifeCycleState.OnPause);
    }

    @Override
    public void onStop() {
        // On the way down, listeners are told before super runs, so they still see the fragment in
        // its earlier state. On the way up, super runs first.
        dispatchLifecycleEvent(LifeCycleState.OnStop);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        dispatchLifecycleEvent(LifeCycleState.OnViewDestroyed);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        dispatchLifecycleEvent(LifeCycleState.OnDestroyed);
        super.onDestroy();
    }

    //region OnLocalChangedListener
    @Override
    public void onLocalChanged() {
        // Detaching and then attaching in one transaction destroys and recreates the view, so
        // resources are reloaded for the new locale. The guard keeps this off fragments that are
        // not added, are hidden, or have no view.
        if (isAdded() && isVisible() && (getRootView() != null)) { // The instance is certainly part of the visible hierarchy
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.detach(this);
            transaction.attach(this);
            transaction.commit();
        }
    }
	//endregion

    /**Returns a string from the values folder, while condensing any html tag in it*/
	protected final Spanned getStringAsHtml(int stringId, Object ... params){
        return Html.fromHtml(getString(stringId, params));
	}

    /**
     * Synchronized, so the recorded state and the order in which listeners are notified stay
     * consistent if events arrive from more than one thread. The previous state is logged before
     * it is overwritten.
     */
    private synchronized void dispatchLifecycleEvent(LifeCycleState state){
        if(this.printState)
            logDebug(this.state + " >> " + state);
        this.state = state;
        sendCrashlyticsLog("%s went to state %s", getClass().getSimpleName(), state);
        for (FragmentLifecycleListener lifecycleListener : lifecycleListeners) {
            state.process(lifecycleListener);
        }
    }

    /**
     * Merges into the existing arguments instead of replacing them, so keys set earlier survive
     * unless the new bundle uses the same key.
     */
    protected void addArguments(Bundle bundle) {
        if(getArguments() == null) {
            setArguments(bundle);
        } else {
            getArguments().putAll(bundle);
        }
    }

    protected final void setAnimationToView(View view, int animationResId, int duration, Animation.AnimationListener listener){
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), animationResId);
        anim.setDuration(duration);
        anim.setAnimationListener(listener);
        view.startAnimation(anim);
    }

    @Override
    public void sendCrashlyticsLog(String message) {
        getMiniCy().sendCrashlyticsLog(message);
    }

    @Override
    public void sendCrashlyticsLog(String message, Object... args) {
        getMiniCy().sendCrashlyticsLog(message, args);
    }

    protected final int getColor(int id) {
        return getApplicationContext().getResources().getColor(id);
    }

    protected final Drawable getDrawable(int id) {
        return getApplicationContext().getResources().getDrawable(id);
    }

    public final void hideKeyboard() {
        // Uses rootView, so this throws NullPointerException for a fragment created with layoutId
        // 0 or after the view is gone.
        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public final void showKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard when show is true, otherwise hides it from the root view's window.
        // The root view holds no text focus, so the keyboard is shown by toggling it.
        if (show) {
            imm.toggleSoftInput(0, 0);
        } else {
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    protected final <T> void dispatchEvent(final Class<T> clazz, final Processor<T> processor) {
        baseActivity.dispatchEvent(clazz, processor);
    }
}
