/*
 * Contract for loading the registry of REST services, tracking its load State and reporting
 * progress to callbacks. IServiceRegistry looks up loaded services by name and reports whether the
 * client is logged in. Callbacks hear about updating, a new registry, or an error.
 * SimpleServiceRegistryUpdatedCallback implements all three callbacks as no-ops, so a subclass
 * overrides only the events it needs.
 */
package com.elvivik.socsav.manager;

import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.model.RestService.ServiceName;

import java.util.Map;

public interface IServiceRegistryManager {

    public enum State {
        Empty,
        Loading,
        Error,
        Loaded
    }

    public interface IServiceRegistry {
        Map<ServiceName, RestService> getServices();

        RestService getService(ServiceName serviceName);

        boolean isLoggedIn();
    }

    public interface IServiceRegistryUpdatedCallback {
        void onServiceRegistryUpdating();

        void onServiceRegistryUpdated(IServiceRegistry serviceRegistry);

        void onServiceRegistryError(Throwable e);
    }

    public static class SimpleServiceRegistryUpdatedCallback implements IServiceRegistryUpdatedCallback {

        @Override
        public void onServiceRegistryUpdating() {
        }


        @Override
        public void onServiceRegistryUpdated(IServiceRegistry serviceRegistry) {
        }


        @Override
        public void onServiceRegistryError(Throwable e) {
        }
    }

    public State getCurrentState();

    public void reset();

    public void refreshServices();

    public IServiceRegistry getServiceRegistry();

    public void initCallback(IServiceRegistryUpdatedCallback cb);

    public void registerCallback(IServiceRegistryUpdatedCallback cb);

    public void deregisterCallback(IServiceRegistryUpdatedCallback cb);
}
