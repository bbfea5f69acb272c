/*
 * Base for the app's broadcast receivers. It forwards manager lookup, Gson, analytics, crash logs
 * and toasts to the shared MiniCy held by the BaseApplicationHelper singleton, and writes logs
 * under the subclass's name. onReceive only stores the context, so subclasses that override it
 * must call super before anything reads that context.
 */
package com.syvatro.core.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvatro.core.interfaces.BL_ManagerDelegator;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.utils.Log;

public abstract class BaseReceiver extends BroadcastReceiver implements BL_ManagerDelegator {
    /**
     * Taken from the runtime class, so each subclass logs under its own simple name.
     */
    protected final String TAG = getClass().getSimpleName();
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Keeps the context until the next broadcast replaces it. Before the first onReceive it is
        // null and getMyApplication fails.
        this.context = context;
    }

    @Override
    public Gson getGson() {
        return BaseApplicationHelper.getInstance().getBL_Manager().getGson();    
    }
    
    @Override
    public final <Type extends BaseManager> Type getManager(Class<Type> managerClass) {
        return BaseApplicationHelper.getInstance().getManager(managerClass);
    }
    
    private Application getMyApplication(){
        // Casts the stored context's application context to Application.
        return (Application)context.getApplicationContext();
    }
    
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
    
    public final void logVerbose(String logFormat, Object... params) {
        // Builds the message with String.format before logging, so a format string that does not
        // match params throws instead of logging.
        Log.v(TAG, String.format(logFormat, params));
    }

    public final void logDebug(String logFormat, Object... params) {
        Log.d(TAG, String.format(logFormat, params));
    }

    public final void logInfo(String logFormat, Object... params) {
        Log.i(TAG, String.format(logFormat, params));
    }

    public final void logWarning(String logFormat, Object... params) {
        Log.w(TAG, String.format(logFormat, params));
    }

    public final void logError(String logFormat, Object... params) {
        Log.e(TAG, String.format(logFormat, params));
    }

    @Override
    public void sendCrashlyticsLog(String message) {
        BaseApplicationHelper.getInstance().getBL_Manager().sendCrashlyticsLog(message);
    }

    @Override
    public void sendCrashlyticsLog(String message, Object... args) {
        BaseApplicationHelper.getInstance().getBL_Manager().sendCrashlyticsLog(message, args);

    }

    @Override
    public void sendEvent(String category, String action, String label, long value) {
        BaseApplicationHelper.getInstance().getBL_Manager().sendEvent(category, action, label, value);
    }

    @Override
    public void sendException(String description, Throwable t, boolean fatal) {
        BaseApplicationHelper.getInstance().getBL_Manager().sendException(description, t, fatal);
    }

    @Override
    public void sendView(String screenNameFormat) {
        BaseApplicationHelper.getInstance().getBL_Manager().sendView(screenNameFormat);
    }
    
    @Override
    public void sendView(String screenNameFormat, Object ... args){
        BaseApplicationHelper.getInstance().getBL_Manager().sendView(screenNameFormat, args);
    }

    protected final void toastShort(int stringId, Object ... params) {
        BaseApplicationHelper.getInstance().getBL_Manager().toast(Toast.LENGTH_SHORT, stringId, params);
    }

    protected final void toastLong(int stringId, Object ... params) {
        BaseApplicationHelper.getInstance().getBL_Manager().toast(Toast.LENGTH_LONG, stringId, params);
    }

    /**Shows a debug toast.*/
    protected final void debug_toast(String text) {
        BaseApplicationHelper.getInstance().getBL_Manager().toastDebug(text);
    }

    /**
     * This is the only method here that checks whether the helper's MiniCy exists and asks the
     * helper to create it when it is null. The other methods call getBL_Manager directly.
     */
    protected final <T> void dispatchEvent(final Class<T> clazz, final Processor<T> processor) {
        MiniCy manager = BaseApplicationHelper.getInstance().miniCy;
        if(manager == null) {
            BaseApplicationHelper.getInstance().createMiniCy();
            manager = BaseApplicationHelper.getInstance().miniCy;
        }
        // Only modules of the given type get the event. No activity stack action is posted, unlike
        // the manager version.
        manager.processModulesOfType(clazz, processor);
    }

}
