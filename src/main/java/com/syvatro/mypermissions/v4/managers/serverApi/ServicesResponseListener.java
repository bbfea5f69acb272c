/*
 * Declares a listener for the services payload and the bean tree it parses into. Deserializer
 * builds ServerServicesDataBean by hand. It pulls the services, languages, bridge and featureFlags
 * objects from the root and lets Gson's context map each one to its nested type, then reads the
 * version string. The nested classes are plain Gson targets whose getters expose the parsed
 * values.
 */
package com.syvatro.mypermissions.v4.managers.serverApi;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.syvatro.mypermissions.managers.httpManager.HttpResponseListener;

import java.lang.reflect.Type;
import java.util.HashMap;

public abstract class ServicesResponseListener extends HttpResponseListener<ServicesResponseListener.ServerServicesDataBean> {
    public ServicesResponseListener() {
        super(ServicesResponseListener.ServerServicesDataBean.class);
    }

    public static class ServerServicesDataBean {
        String version = "";
        HashMap<String, ServiceUpdateData> services;
        HashMap<String, UrlToCache> languages;
        UrlToCache bridge;
        FeatureFlags featureFlags;
        boolean userTrackerEnabled;

        /**
         * TypeTokens capture generic types such as HashMap<String, ServiceUpdateData> that a Class
         * literal cannot express. They are built once and shared by every parse.
         */
        private static final Type bridgeType = new TypeToken<UrlToCache>() {
        }.getType();
        private static final Type servicesType = new TypeToken<HashMap<String, ServiceUpdateData>>() {
        }.getType();
        private static final Type languagesType = new TypeToken<HashMap<String, UrlToCache>>() {
        }.getType();
        private static final Type featureFlagsType = new TypeToken<FeatureFlags>() {
        }.getType();

        /**
         * The root must be a JSON object; any other element fails the cast with
         * ClassCastException. A missing "version" member makes getAsJsonPrimitive return null, so
         * getAsString then throws.
         */
        ServerServicesDataBean(JsonElement serverDataRootObject, JsonDeserializationContext deserializationContext) {
            JsonObject root = (JsonObject) serverDataRootObject;
            services = deserializationContext.deserialize(root.getAsJsonObject("services"), servicesType);
            languages = deserializationContext.deserialize(root.getAsJsonObject("languages"), languagesType);
            bridge = deserializationContext.deserialize(root.getAsJsonObject("bridge"), bridgeType);
            featureFlags = deserializationContext.deserialize(root.getAsJsonObject("featureFlags"), featureFlagsType);
            version = root.getAsJsonPrimitive("version").getAsString();
            // This flag is true whatever the payload says. The server's userTracker setting is
            // only available through getFeatureFlags().getUserTracker().
            userTrackerEnabled = true;
        }

        /**
         * Expects the payload to have contained a "bridge" object; when bridge is null this call
         * throws.
         */
        public String getBridgeUrl() {
            return bridge.getUrl();
        }

        public String getVersion() {
            return version;
        }

        public boolean isUserTrackerEnabled() {
            return userTrackerEnabled;
        }

        public HashMap<String, ServiceUpdateData> getServices() {
            return services;
        }

        public HashMap<String, UrlToCache> getLanguages() {
            return languages;
        }

        public FeatureFlags getFeatureFlags() {
            return featureFlags;
        }
    }

    public static class FeatureFlags {
        Platform pfr;
        Platform evpn;
        Platform userTracker;

        public Platform getPFR() {
            return pfr;
        }

        public Platform getEVPN() {
            return evpn;
        }

        public Platform getUserTracker() {
            return userTracker;
        }
    }

    public static class Platform {
        /**
         * Only the android flag is read; if the key is absent, Gson leaves it false, so the
         * feature counts as disabled.
         */
        boolean android;

        public boolean isEnabled() {
            return android;
        }
    }


    public static class UrlToCache {
        String url;

        public String getUrl() {
            return url;
        }
    }

    public static class ServiceUpdateData {
        /**
         * ServiceUpdateData has an implicit no-arg constructor, so Gson runs this initializer. A
         * service entry without an "active" key therefore reads as active.
         */
        boolean active = true;

        public boolean isActive() {
            return active;
        }

    }

    /**
     * Turns any services JSON into a bean by delegating to the bean's package-private constructor,
     * which holds all the parsing rules.
     */
    public static class Deserializer implements JsonDeserializer<ServerServicesDataBean> {
        @Override
        public ServerServicesDataBean deserialize(JsonElement serverDataRootObject, Type type, JsonDeserializationContext deserializationContext) throws JsonParseException {
            return new ServerServicesDataBean(serverDataRootObject, deserializationContext);
        }
    }
}
