/*
 * Sends screen views, events and exceptions to Google Analytics through one Tracker, which init
 * creates from the application's GoogleAnalytics instance. Every send method reads that tracker,
 * so init must have run before any of them. The convenience overloads all narrow down to
 * sendView(String), sendEvent(EventBuilder) or a direct tracker.send. PropertyMap collects
 * key/value pairs that become an event's label as a JSON string. flush pushes out any hits still
 * held locally.
 */
package com.syvatro.mypermissions.managers;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syvatro.core.interfaces.IAnalyticsModule;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.Tools;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The analytics module of the application: sends views, events and exceptions to Google
 * Analytics. MiniCy hands every view, event and exception to it, so it sends them itself rather
 * than back through MiniCy.
 */
public class AnalyticsManager extends BaseManager implements IAnalyticsModule {

    /**
     * A placeholder: the app's sources hold no tracking id.
     */
    private static final String TrackingId = "YOUR_GA_TRACKING_ID";

    private Tracker tracker;

    @Override
    protected void init() {
        tracker = GoogleAnalytics.getInstance(getApplication()).newTracker(TrackingId);
    }

    @Override
    public void sendView(String viewTitle) {
        // The screen name stays set on the tracker, so the screen view built on the next line
        // carries it, and so do later hits until another view replaces it.
        tracker.setScreenName(viewTitle);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void sendView(String screenNameFormat, Object... args) {
        // Formatted with String.format's default locale; e.g. ("App/%s", "Chat") becomes the view
        // "App/Chat".
        sendView(String.format(screenNameFormat, args));
    }

    @Override
    public void sendEvent(String category, String action, String label, long value) {
        sendEvent(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value));
    }

    public void sendEvent(HitBuilders.EventBuilder eventBuilder) {
        tracker.send(eventBuilder.build());
    }

    /**
     * An event by name; its properties go as the label, in JSON.
     */
    public void sendEvent(String eventName, PropertyMap properties) {
        // Category and action are both the event name, and no value is set; e.g. "Scan" with
        // put("apps", "12") sends the label {"apps":"12"}.
        sendEvent(new HitBuilders.EventBuilder()
                .setCategory(eventName)
                .setAction(eventName)
                .setLabel(properties.toString()));
    }

    @Override
    public void sendException(String description, Throwable e, boolean fatal) {
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(Tools.exceptionToString(description, e))
                .setFatal(fatal)
                .build());
    }

    @Override
    public void flush() {
        GoogleAnalytics.getInstance(getApplication()).dispatchLocalHits();
    }

    /**
     * No tweak is set remotely, so callers use their defaults.
     */
    @Override
    public Object getTweakValue(String tweakValueName) {
        return null;
    }

    /**
     * The properties of an event, in the order they were put.
     */
    public static class PropertyMap {
        private final LinkedHashMap<String, String> properties = new LinkedHashMap<>();

        public PropertyMap put(String key, String value) {
            // Returning this lets calls chain; putting an existing key replaces its value but
            // keeps the key's first position.
            properties.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            return new JSONObject(properties).toString();
        }
    }
}
