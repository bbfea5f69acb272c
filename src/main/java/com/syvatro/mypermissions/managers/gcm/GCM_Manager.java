/*
 * Keeps this app registered for Google Cloud Messaging and turns incoming push extras into
 * on-screen feedback. init checks a declared permission, then hands off from the UI handler to a
 * background handler thread. There a registration runnable loads or requests the registration id,
 * stores it through V4_PreferencesManager and hands it to ServerAPIManager. The receiver later
 * calls processGCMDebug and processContent with the message extras. Typed payload handlers live in
 * one map that answers lookups both by payload class and by handler class.
 */
package com.syvatro.mypermissions.managers.gcm;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.syvatro.core.interfaces.BL_ManagerDelegator;
import com.syvatro.core.managers.ThreadsManager;
import com.syvatro.core.ui.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.v4.managers.serverApi.ServerAPIManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GCM_Manager extends BaseManager {

    /**
     * Message-type codes compared by exact equality against the receiver's messageType extra in
     * processContent; any other value is ignored there.
     */
    public static final String TYPE_WAKE_CHILDREN           = "FH_WC";
    public static final String TYPE_SYNC_PARENTS            = "FH_MW";
    public static final String TYPE_CHILD_CONNECT_TO_PARENT = "FH_CC";

    private static final String GCM_Permission = "com.syvatro.mypermissions.permission.C2D_MESSAGE";
    private static final String SenderId = "YOUR_GCM_SENDER_ID";

    public static interface ContentTypeResolver{
        String getContent(JSONObject json) throws JSONException;
        Class<?> getContentType(JSONObject json) throws JSONException;
    }
    private ContentTypeResolver contentTypeResolver;
    public void setContentResolver(ContentTypeResolver contentTypeResolver){
        this.contentTypeResolver = contentTypeResolver;
    }

    /**
     * Base for typed payload handlers: every delegator call is forwarded to module, so module must
     * be set, as addContentHandler does, before any of these methods run.
     */
    public static abstract class GCM_MessageHandler<DataType> implements BL_ManagerDelegator {

        public GCM_Manager module;

        @Override
        public final<Type extends BaseManager> Type getManager(Class<Type> manager) {
            // Unchecked cast; the class the caller asks for decides the returned type.
            return (Type)module.getManager(manager);
        }

        @Override
        public Gson getGson() {
            return module.getGson();
        }

        @Override
        public void sendEvent(String category, String action, String label, long value) {
            module.sendEvent(category, action, label, value);
        }

        @Override
        public void sendException(String description, Throwable throwable, boolean fatal) {
            module.sendException(description, throwable, fatal);
        }

        @Override
        public void sendView(String name) {
            module.sendView(name);
        }

        @Override
        public void sendView(String format, Object... args) {
            module.sendView(format, args);
        }

        @Override
        public void sendCrashlyticsLog(String msg) {
            module.sendCrashlyticsLog(msg);
        }

        @Override
        public void sendCrashlyticsLog(String format, Object... args) {
            module.sendCrashlyticsLog(format, args);
        }

        protected abstract void process(DataType data);

    }

    /**
     * Starts true, but init overwrites it with the permission check; while it is false, init
     * leaves handler and preferencesManager unset and sendRegIdToServer returns early.
     */
    private boolean enabled = true;
    private HandlerThread handlerThread;
    private Handler handler;
    private V4_PreferencesManager preferencesManager;
    /**
     * Holds each handler twice, keyed by its payload class and by its own handler class.
     */
    private HashMap<Class<?>, GCM_MessageHandler<?>> contentHandlers = new HashMap<Class<?>, GCM_MessageHandler<?>>();

//region Handler Types

    public <Type> void addContentHandler(Class<Type> contentType, Class<? extends GCM_MessageHandler<Type>> handler){

        // The handler is instantiated here from its class rather than taken from the caller.
        GCM_MessageHandler<Type> messageHandler = Tools.createNewInstance(handler);

        // Sets the back-reference that every forwarding method in GCM_MessageHandler depends on.
        messageHandler.module = this;

        contentHandlers.put(contentType, messageHandler);
        // This second key lets getContentHandler find the same instance by handler class; a later
        // registration for the same payload class replaces the earlier entry under that key.
        contentHandlers.put(handler, messageHandler);
    }

    /**
     * Returns null when no handler was registered for the payload class.
     */
    private <Type> GCM_MessageHandler<Type> getContentTypeHandler(Class<Type> contentType){
        return (GCM_MessageHandler<Type>)contentHandlers.get(contentType);
    }

    public final<Type extends GCM_MessageHandler<?>> Type getContentHandler(Class<Type> handler){
        return (Type)contentHandlers.get(handler);
    }

//endregion

    @Override
    protected void init() {
        // The manager is enabled only if checkUsesPermission accepts GCM_Permission; otherwise no
        // thread, handler or registration is set up.
        enabled = checkUsesPermission(GCM_Permission);

        // If the manager is not enabled, don't actually start anything...
        if (!enabled)
            return;

        // Registration and its retries run on this named thread, so the blocking register call
        // stays off the UI thread.
        handlerThread = getManager(ThreadsManager.class).getHandlerThread("GCM_RegistrationThread");
        preferencesManager = getManager(V4_PreferencesManager.class);

        // Create a handler on the registration thread's looper...
        handler = new Handler(handlerThread.getLooper());

        // After initialization, send Registration to server...
        getUI_Handler().post(new Runnable() {
            @Override
            public void run() {
                // The action is queued from the UI handler's thread but runs on the registration
                // thread's looper.
                handler.post(new GCM_ServiceRegistrationAction());
            }
        });
    }

    // Registers with GCM, retrying with doubling delay on I/O failure, then reports the id to the server
    private final class GCM_ServiceRegistrationAction implements Runnable {

        /**
         * Attempt count and next wait. The delay doubles before each retry, so the first retry
         * waits 1000 ms and the eleventh waits 1024000 ms; the twelfth failure gives up.
         */
        int retry = 0;
        int delay = 500;

        @Override
        public void run() {
            // Without a GCM instance there is nothing to register with, so the action ends without
            // retrying.
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplication());
            if (gcm == null)
                return;

            // Writes the outer registrationId field, which _sendRegIdToServer reads.
            registrationId = preferencesManager.gcmRegistrationId.get();
            // A stored id is reused. If the server flag is already set, nothing more happens;
            // otherwise only the server report is repeated and no new id is requested.
            if (registrationId != null){
                if (preferencesManager.isGcmRegisteredToServer.get()){
                    logInfo("Already registered to GCM, terminating thread!");
                    return;
                }

                _sendRegIdToServer();
                return;
            }

            // Cleared before a new id is requested, so a stale true flag cannot skip reporting the
            // new id on a later run.
            preferencesManager.isGcmRegisteredToServer.set(false);
            try {
                registrationId = gcm.register(SenderId);
                logInfo("GCM ID: " + registrationId);
                preferencesManager.gcmRegistrationId.set(registrationId);
            } catch (IOException e) {

                // Retrying stops once retry exceeds 10; quitting the looper ends the registration
                // thread, so later posts to handler are not run.
                if (retry > 10){
                    logError("Registering to gcm service failed... perhaps next time... :)", e);
                    handlerThread.getLooper().quit();
                    return;
                }

                delay *= 2;
                logError("Registering to gcm service failed, retry in: " + delay + "ms", e);
                retry++;
                // Reposts this same instance, so retry and delay carry over to the next attempt.
                handler.postDelayed(this, delay);
                return;
            }
            catch (Exception e){
                // Failures other than I/O are reported as non-fatal and are not retried.
                sendException("exception in gcm registration: ", e, false);
                return;
            }

            // Reached only after a fresh id was obtained and stored.
            _sendRegIdToServer();
        }

        protected void _sendRegIdToServer() {
            // Hands the current id to ServerAPIManager; this class never sets the
            // isGcmRegisteredToServer flag itself.
            getManager(ServerAPIManager.class).updateGCM_RegistrationId(registrationId);
        }
    }

    private String registrationId;
    public final void sendRegIdToServer(){
        // This guard is needed because handler is created only when init found the manager
        // enabled.
        if (!enabled)
            return;

        // A fresh action starts with retry 0 and delay 500; when an id is stored and the server
        // flag is set, it does nothing.
        GCM_ServiceRegistrationAction action = new GCM_ServiceRegistrationAction();
        handler.post(action);
    }

    public void processGCMDebug(Intent intent) {
        // Builds one "key: value" line per extra, for example extras GCM and data become "GCM:
        // x\ndata: y\n".
        Set<String> keys = intent.getExtras().keySet();
        String showResult = "";
        for(String key : keys) {
            showResult += key + ": " + intent.getStringExtra(key) + "\n";
        }
        final String message = showResult;
        // The dialog needs an activity, so it is posted as an activity action rather than built
        // here.
        miniCy.postActivityAction(new ActivityStackAction() {
            @Override
            public void execute(BaseActivity activity) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                builder.setTitle("GCM Debug...");
                builder.show();
            }
        });
    }

    public void processContent(final String type, String extra) {

        // A missing messageType extra means no feedback is shown.
        if (type == null)
            return;

        // The three checks are separate ifs, but the codes differ, so at most one toast is posted
        // per call.
        if (type.equals(TYPE_CHILD_CONNECT_TO_PARENT)){
            // Each toast is posted to the UI handler, so it is shown on the UI thread whatever
            // thread calls processContent.
            getUI_Handler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplication(), "TYPE_CHILD_CONNECT_TO_PARENT", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (type.equals(TYPE_WAKE_CHILDREN)){
            getUI_Handler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplication(), "TYPE_WAKE_CHILDREN", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (type.equals(TYPE_SYNC_PARENTS)){
            getUI_Handler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplication(), "TYPE_SYNC_PARENTS", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private <Type> void processContent(Class<Type> contentType, String extra){
        Type data = getGson().fromJson(extra, contentType);
        GCM_MessageHandler<Type> messageHandler = getContentTypeHandler(contentType);
        messageHandler.process(data);
    }

    public void onNotificationClicked(int messageType) {
        // The message type is appended to the tracked view path, for example 3 gives
        // "/GCM/Notification/Clicked/3".
        sendView("/GCM/Notification/Clicked/" + messageType);
    }
}
