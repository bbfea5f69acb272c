/*
 * Turns a service lifecycle event into a call on a ServiceLifecycleListener: each constant
 * overrides process to invoke its one matching callback, so an event can be held as a value and
 * replayed on any listener without a switch.
 */
package com.syvatro.core.consts;

import com.syvatro.core.interfaces.ServiceLifecycleListener;

public enum ServiceLifecycleState {
    ServiceCreated {
        @Override
        public void process(ServiceLifecycleListener serviceLifecycleListener) {
            serviceLifecycleListener.onServiceCreated();
        }
    },
    ServiceStarted {
        @Override
        public void process(ServiceLifecycleListener serviceLifecycleListener) {
            serviceLifecycleListener.onServiceStarted();
        }
    },
    ServiceDestroyed {
        @Override
        public void process(ServiceLifecycleListener serviceLifecycleListener) {
            serviceLifecycleListener.onServiceDestroyed();
        }
    },
    ServiceConnected {
        @Override
        public void process(ServiceLifecycleListener serviceLifecycleListener) {
            serviceLifecycleListener.onServiceConnected();

        }
    },
    ServiceDisconnected {
        @Override
        public void process(ServiceLifecycleListener serviceLifecycleListener) {
            serviceLifecycleListener.onServiceDisconnected();
        }
    };

    /**
     * Abstract, so any new constant must supply its own dispatch; a null listener makes every
     * constant throw NullPointerException.
     */
    public abstract void process(ServiceLifecycleListener serviceLifecycleListener);
}
