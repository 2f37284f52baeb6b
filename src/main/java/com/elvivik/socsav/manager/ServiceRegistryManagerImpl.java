/*
 * Keeps the app's current service registry and its load state, fed by data-service broadcasts.
 * onCreate must run before refreshServices or initCallback, because it obtains the
 * DataServiceHelper and registers a receiver for the root-services complete and failed actions. On
 * completion the receiver reads services from the shared Model and merges them over the current
 * registry. On failure it records the error. Each outcome sets the state and notifies every
 * callback, and a callback is told the current state as soon as it is added.
 */
package com.elvivik.socsav.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.model.RestService.ServiceName;
import com.elvivik.socsav.model.Services;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.uberutils.UberLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ServiceRegistryManagerImpl implements IServiceRegistryManager {

    private static final String LOG_TAG = LogTagUtil.getLogTag(ServiceRegistryManagerImpl.class);

    public final Context context;

    private BroadcastReceiver accomplishmentsReceiver;

    private IServiceRegistry serviceRegistry;
    /**
     * Set semantics drop a second add of an equal callback. Iteration walks a snapshot, so a
     * callback may deregister while being notified.
     */
    private final Set<IServiceRegistryUpdatedCallback> callbacks = new CopyOnWriteArraySet<IServiceRegistryUpdatedCallback>();
    /**
     * Cause of the latest failure, replayed to callbacks that join in the Error state and cleared
     * by a successful update.
     */
    private Throwable lastError;

    private State currentState = State.Empty;

    private boolean receiverRegistered = false;

    private DataServiceReceiver dataServiceReceiver;

    private DataServiceHelper helper;

    protected ServiceRegistryManagerImpl(Context ctx, IServiceRegistry serviceRegistry) {
        this.context = ctx;
        this.serviceRegistry = serviceRegistry;
    }

    public synchronized void onCreate() {
        helper = DataServiceHelper.getInstance(context);
        // Stops a repeated onCreate from registering a second receiver, though the helper is
        // fetched again on each call.
        if (!receiverRegistered) {
            dataServiceReceiver = new DataServiceReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_FAILED);
            context.registerReceiver(dataServiceReceiver, filter);
            receiverRegistered = true;
        }

    }


    public synchronized void onDestroy() {
        if (receiverRegistered && dataServiceReceiver != null) {
            context.unregisterReceiver(dataServiceReceiver);
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(accomplishmentsReceiver);
    }


    @Override
    public synchronized State getCurrentState() {
        return this.currentState;
    }

    @Override
    public synchronized void reset() {
        // Dropping the registry makes the next update start from an empty map instead of merging
        // over old services. Empty makes the next initCallback start a load.
        this.serviceRegistry = null;
        this.currentState = State.Empty;
    }

    @Override
    public synchronized void refreshServices() {
        // The helper is set only in onCreate, so calling this before onCreate throws
        // NullPointerException.
        helper.getRootServices();
    }



    @Override
    public synchronized IServiceRegistry getServiceRegistry() {
        return serviceRegistry;
    }

    @Override
    public synchronized void initCallback(IServiceRegistryUpdatedCallback cb) {
        callbacks.add(cb);
        switch (this.currentState) {
            case Loaded:
                cb.onServiceRegistryUpdated(serviceRegistry);
                break;
            case Error:
                cb.onServiceRegistryError(lastError);
                // After the stored error is replayed, the fetch is retried.
                helper.getRootServices();
                break;
            case Loading:
                cb.onServiceRegistryUpdating();

                break;
            case Empty:
                // Nothing is reported yet; the callback hears the result later through
                // notifyUpdated or notifyError.
                helper.getRootServices();
                break;
        }
    }

    @Override
    public synchronized void registerCallback(IServiceRegistryUpdatedCallback cb) {
        callbacks.add(cb);

        // Unlike initCallback, this never starts a fetch, and in the Empty state it reports
        // nothing.
        switch (this.currentState) {
            case Loaded:
                cb.onServiceRegistryUpdated(serviceRegistry);
                break;
            case Error:
                cb.onServiceRegistryError(lastError);
                break;
            case Loading:
                cb.onServiceRegistryUpdating();
                break;
        }
    }

    @Override
    public synchronized void deregisterCallback(IServiceRegistryUpdatedCallback cb) {
        callbacks.remove(cb);
    }

    /**
     * Keeps existing entries and lets the update override them. For example, {A→a1, B→b1} with
     * update {B→b2, C→c1} gives {A→a1, B→b2, C→c1}. A null update changes nothing and notifies no
     * one.
     */
    private void notifyUpdated(Services update) {
        if (update != null) {
            this.lastError = null;

            Map<ServiceName, RestService> services = new HashMap<ServiceName, RestService>();
            if (this.serviceRegistry != null) {
                services.putAll(this.serviceRegistry.getServices());
            }

            services.putAll(update.services);
            // A new registry object replaces the old one, so a registry already given to callbacks
            // keeps its earlier content.
            this.serviceRegistry = new ServiceRegistry(services);

            UberLog.v(LOG_TAG, "Swapped new service registry");

            this.currentState = State.Loaded;
            for (IServiceRegistryUpdatedCallback cb : this.callbacks) {
                cb.onServiceRegistryUpdated(this.serviceRegistry);
            }
        }
    }

    /**
     * Leaves the current registry in place; only the error and the state change.
     */
    private void notifyError(Throwable e) {
        this.lastError = e;
        this.currentState = State.Error;
        for (IServiceRegistryUpdatedCallback cb : this.callbacks) {
            cb.onServiceRegistryError(e);
        }
    }

    /**
     * Each call builds a new manager with no registry. The caller keeps it and calls onCreate.
     */
    public static ServiceRegistryManagerImpl getInstance(Context ctx) {
        return new ServiceRegistryManagerImpl(ctx, null);
    }



    public class DataServiceReceiver extends DataServiceBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(GET_ROOT_SERVICES_COMPLETE)) {
                final Model model = Model.getInstance();
                // If the Model has no services yet, the broadcast is ignored and the state stays
                // as it was.
                if (model.getServices() != null) {
                    Services results = model.getServices();
                    notifyUpdated(results);
                }
            }
            else if (action.equals(GET_ROOT_SERVICES_FAILED)) {
                // The failure comes from the EXTRA_FAILURE extra. If that extra is absent, null is
                // stored and passed to callbacks.
                Throwable e = (Throwable) intent.getSerializableExtra("EXTRA_FAILURE");
                notifyError(e);

            }
        }

    }

}
