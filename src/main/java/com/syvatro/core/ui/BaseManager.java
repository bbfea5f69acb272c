/*
 * Base class for app managers; almost every method forwards to the MiniCy handed in through
 * setManager, so that call must come before any other call or most methods fail on a null miniCy.
 * Besides forwarding, it converts wall-clock time to an elapsed-realtime estimate, sends events to
 * the top activity and to matching modules, queues work on the ThreadsManager handler named
 * "Background", and checks battery level and service PendingIntents. Subclasses supply init and
 * may override postInit and onApplicationCrashed.
 */
package com.syvatro.core.ui;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvatro.core.interfaces.BL_ManagerDelegator;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.ThreadsManager;
import com.syvatro.core.utils.AndroidLogger;

import java.util.Random;

/**
 * The base class for managers in this app.*/
@SuppressWarnings("UnusedDeclaration")
public abstract class BaseManager extends AndroidLogger implements BL_ManagerDelegator {
    /**
     * Computed once at class load as elapsedRealtime minus currentTimeMillis, so it is usually a
     * large negative number (for example 5,000 minus 1,700,000,000,000).
     */
    public static final long CurrentElapsedDelta = SystemClock.elapsedRealtime() - System.currentTimeMillis();
    public static final Random RandomUtils = new Random();
    protected MiniCy miniCy;
    private ActivityStack activityStackHandler;

    /**
     * Adds the stored delta to the current wall clock to estimate elapsedRealtime: with the delta
     * above and a wall clock 2,000 ms later, the result is 7,000. If the wall clock is changed
     * after class load, the result shifts by the same amount.
     */
    public static long elapsedTimeMillis(){
        return System.currentTimeMillis() + CurrentElapsedDelta;
    }

    /**
     * Must run before init or any delegating method, because miniCy is null until it is set.
     */
    public final void setManager(MiniCy miniCy) {
        this.miniCy = miniCy;
    }

    protected abstract void init();
    /**
     * Empty by default; subclasses override it to add steps after init.
     */
    protected void postInit(){

    }

    public MiniCy getMiniCy() {
        return miniCy;
    }
    
    @Override
    public final <Type extends BaseManager> Type getManager(Class<Type> managerClass) {
        return miniCy.getManager(managerClass);
    }

    /**
     * Asks the PackageManager about this app's own package name and treats only PERMISSION_GRANTED
     * as true.
     */
    protected final boolean checkUsesPermission(String permission) {
        int res = getApplication().getPackageManager().checkPermission(permission, getApplication().getPackageName());
        return res == PackageManager.PERMISSION_GRANTED;
    }

    protected final boolean isMainThread() {
        return miniCy.isMainThread();
    }

    protected final void toastDebug(String s) {
        miniCy.toastDebug(s);
    }

    public final void toastShort(int stringId, Object ... params) {
        miniCy.toast(Toast.LENGTH_SHORT, stringId, params);
    }

    public final void toastLong(int stringId, Object ... params) {
        miniCy.toast(Toast.LENGTH_LONG, stringId, params);
    }

    public final void toastLong(String message) {
        miniCy.toast(message, Toast.LENGTH_LONG);
    }

    public final String getString(int stringId){
        return miniCy.getString(stringId);
    }

    public final String getString(int stringId, Object ... params){
        return miniCy.getString(stringId, params);
    }

    @Override
    public void sendEvent(String category, String action, String label, long value) {
        miniCy.sendEvent(category, action, label, value);
    }

    @Override
    public void sendException(String description, Throwable t, boolean fatal) {
        miniCy.sendException(description, t, fatal);
    }

    @Override
    public void sendView(String screenNameFormat){
        miniCy.sendView(screenNameFormat);
    }

    @Override
    public void sendView(String screenNameFormat, Object ... args){
        miniCy.sendView(screenNameFormat, args);
    }

    public final boolean isDebug(){
        return miniCy.isDebug();
    }

    public Application getApplication() {
        return miniCy.getApplication();
    }

    protected final ContentResolver getContentResolver(){
        return miniCy.getContentResolver();
    }

    public final PackageManager getPackageManager() {
        return miniCy.getPackageManager();
    }

    protected final Configuration getConfiguration() {
        return miniCy.getConfiguration();
    }

    protected final int getVersionCode(){
        return miniCy.getVersionCode();
    }

    protected final SharedPreferences getSharedPreferences(String name, int operatingMode) {
        return miniCy.getSharedPreferences(name, operatingMode);
    }

    protected final Resources getResources(){
        return miniCy.getResources();
    }

    protected final String getPackageName() {
        return miniCy.getPackageName();
    }

    protected final Handler getUI_Handler(){
        return miniCy.getUI_Handler();
    }

    protected final void startActivity(Intent intent) {
        miniCy.startActivity(intent);
    }

    protected final Object getSystemService(String name) {
        return miniCy.getSystemService(name);
    }

    /**This method adds an action which will be executed against the top {@link com.syvatro.core.ui.BaseActivity Activity} in the {@link com.syvatro.core.ui.ActivityStack stack}*/
    public void postActivityAction(ActivityStackAction stackAction){
        miniCy.postActivityAction(stackAction);
    }

    public final void waitForDebugger() {
        miniCy.waitForDebugger();
    }

    /**
     * Public shortcut that passes includeBackground as false, so nothing is sent while no activity
     * is active.
     */
    public final <T> void dispatchEvent(final Class<T> clazz, final Processor<T> processor) {
        dispatchEvent(clazz, false, processor);
    }

    protected final <T> void dispatchEvent(final Class<T> clazz, boolean includeBackground, final Processor<T> processor) {
        // When background delivery is not requested and MiniCy reports no active activity, it
        // returns early and neither activities nor modules see the event.
        if(!includeBackground && !miniCy.hasActiveActivity())return;
        // The activity part is queued as a stack action and runs later against the top activity.
        // The module part below runs directly in this call.
        miniCy.postActivityAction(new ActivityStackAction() {
            @Override
            public void execute(BaseActivity activity) {
                activity.dispatchEvent(clazz, processor);
            }
        });

        miniCy.processModulesOfType(clazz, processor);
    }

    /**
     * Each call looks up the ThreadsManager again and fetches its handler named "Background".
     */
    public final void postOnBackground(Runnable r) {
        getManager(ThreadsManager.class).getDefaultHandler("Background").post(r);
    }

    public final void postOnBackground(Runnable r, int delay) {
        getManager(ThreadsManager.class).getDefaultHandler("Background").postDelayed(r, delay);
    }

    /**Remove a command from running on the background thread.*/
    public final void clearBackgroundTask(Runnable r) {
        // Does the same as removeFromOnBackground: both remove pending posts of r from the
        // "Background" handler.
        getManager(ThreadsManager.class).getDefaultHandler("Background").removeCallbacks(r);
    }

    /**Remove a command from running on the background thread.*/
    public final void removeFromOnBackground(Runnable r) {
        getManager(ThreadsManager.class).getDefaultHandler("Background").removeCallbacks(r);
    }

    @Override
    public Gson getGson() {
        return miniCy.getGson();
    }

    @Override
    public void sendCrashlyticsLog(String message) {
        miniCy.sendCrashlyticsLog(message);
    }

    @Override
    public void sendCrashlyticsLog(String message, Object... args) {
        miniCy.sendCrashlyticsLog(message, args);
    }

    public static short getNextRandomPositiveShort() {
        // nextInt with bound Short.MAX_VALUE yields 0 to 32766, which always fits in a short, so
        // the cast never turns the value negative. Zero is a possible result.
        return (short) RandomUtils.nextInt(Short.MAX_VALUE);
    }

    public boolean isRunning(Class<? extends Service> clazz) {
        Intent intent = new Intent(
                MiniCyBuilder.getInstance().getApplication().getApplicationContext(),
                clazz);
        // With FLAG_NO_CREATE, getService returns null instead of creating one, so the result
        // tells whether a service PendingIntent with request code 1 and a matching intent already
        // exists.
        PendingIntent pendingIntent = PendingIntent.getService(
                MiniCyBuilder.getInstance().getApplication().getApplicationContext(), 1,
                intent,
                PendingIntent.FLAG_NO_CREATE);

        return pendingIntent != null;
    }

    protected boolean isBatteryAboveLevel(int level){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and only returns the last sticky battery
        // broadcast.
        Intent batteryStatus = getApplication().registerReceiver(null, ifilter);
        if (batteryStatus != null) {
            int rawBatteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int maxBatteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Turns the raw level into a percentage and requires it to be strictly above level:
            // raw 120 with scale 200 gives 60, so level 50 returns true and level 60 returns
            // false. A missing level extra counts as 0.
            return level < (100.0f * rawBatteryLevel / maxBatteryLevel);
        }

        // With no sticky battery broadcast, the battery is treated as not above the level.
        return false;
    }

    protected boolean isEmulator(){
        return MiniCyBuilder.getInstance().isEmulator();
    }

    /**
     * Empty hook; subclasses override it to react to an app crash.
     */
    protected void onApplicationCrashed(Throwable exc){

    }
}
