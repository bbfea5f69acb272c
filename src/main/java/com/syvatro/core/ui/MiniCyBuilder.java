/*
 * Builds the process-wide MiniCy once from a Config and hands it out statically. buildMiniCy must
 * run on the main thread, and only one build succeeds. It constructs MiniCyImpl and runs init
 * before publishing the instance, so getInstance returns null before a build or when init throws.
 * Both static methods synchronize on the class.
 */
package com.syvatro.core.ui;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.syvatro.core.exceptions.BadImplementationException;

public class MiniCyBuilder {
    /**
     * Carries the application, default certificate, certificate class, Gson instance and manager
     * classes into MiniCyImpl.
     */
    public static class Config{
        Application application;
        public Class<? extends BaseManager>[] managerTypes;
        MiniCyImpl.Certificate defaultCertificate;
        final Gson gson;
        Class<? extends MiniCyImpl.Certificate> certificateType;
        @SafeVarargs
        public Config(Application application,
                      MiniCyImpl.Certificate defaultCertificate,
                      Class<? extends MiniCyImpl.Certificate> certificateType,
                      Class<? extends BaseManager>... managerTypes
        ) {
            // Supplies a new default-configured Gson when the caller gives none.
            this(application,defaultCertificate,certificateType,new Gson(),managerTypes);
        }
        @SafeVarargs
        public Config(Application application,
                      MiniCyImpl.Certificate defaultCertificate,
                      Class<? extends MiniCyImpl.Certificate> certificateType,
                      Gson gson,
                      Class<? extends BaseManager>... managerTypes
        ) {
            this.application = application;
            this.defaultCertificate = defaultCertificate;
            this.certificateType = certificateType;
            this.managerTypes = managerTypes;
            this.gson = gson;
        }

    }
    private MiniCyBuilder() {
        // Throws whenever it runs, so no instance can be made, even through reflection.
        throw new BadImplementationException("Stateless static");
    }

    private static MiniCy instance;

    public static synchronized void buildMiniCy(Config config) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new BadImplementationException("Must be called from UI thread!");
        }
        if (instance != null) {
            throw new BadImplementationException("Seriously?? You've already created MiniCy!");
        }
        MiniCyImpl miniCy = new MiniCyImpl(config);
        // The instance is assigned only after init returns, so a failed init leaves the builder
        // empty and a later call may retry.
        miniCy.init();
        instance = miniCy;
    }

    public static synchronized MiniCy getInstance() {
        return instance;
    }
}
