/*
 * Holds a fixed set of REST services keyed by name. Lookups and the logged-in check read a
 * concurrent copy taken at construction.
 */
package com.elvivik.socsav.manager;

import com.elvivik.socsav.manager.IServiceRegistryManager.IServiceRegistry;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.model.RestService.ServiceName;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry implements IServiceRegistry {


    private final Map<ServiceName, RestService> services;

    public ServiceRegistry(Map<ServiceName, RestService> services) {


        // ConcurrentHashMap rejects null keys and values. A null map, or a source map that holds
        // either, makes the constructor throw NullPointerException.
        Map<ServiceName, RestService> finalServices = new ConcurrentHashMap<ServiceName, RestService>();
        // The entries are copied, so later changes to the caller's map do not show here.
        finalServices.putAll(services);
        this.services = finalServices;
    }

    @Override
    public RestService getService(ServiceName serviceName) {
        RestService ret = services.get(serviceName);
        return ret;
    }

    @Override
    public Map<ServiceName, RestService> getServices() {
        // Returns the internal map itself, so a caller that changes it changes this registry.
        return services == null ? Collections.<ServiceName, RestService> emptyMap() : services;
    }

    /**
     * The client counts as logged in when the service map contains the myProfile service.
     */
    @Override
    public boolean isLoggedIn() {
        boolean ret = false;

        if (services != null) {
            RestService loggedInService = services.get(ServiceName.myProfile);
            ret = loggedInService != null;
        }

        return ret;
    }

}
