package com.elvivik.socsav.manager;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.manager.IServiceRegistryManager.IServiceRegistry;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.model.RestService.ServiceName;
import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.uberutils.UberLog;

/**
 * Lookup helpers. The required variants log an error and show a toast on failure. The optional
 * variants only log a warning.
 */
public final class ServiceRegistryUtils {

    private static final String LOG_TAG = LogTagUtil.getLogTag(ServiceRegistryUtils.class);

    private ServiceRegistryUtils() {
    }


    /**
     * Gets the required service from the specified service registry. If the specified service registry is null or does
     * not contain the required service, this method will log the error and display an error toast to the user.
     * 
     * @param serviceRegistry The service registry to retrieve the service from
     * @param serviceName The name of the service to retrieve
     * @return The service, or null if unable to be retrieved
     */
    public static RestService getRequiredService(IServiceRegistry serviceRegistry, ServiceName serviceName) {

        RestService ret = null;

        if (serviceRegistry == null) {
            // A null service name is logged as "null" instead of throwing.
            UberLog.e(LOG_TAG, String.format(
                    "No service registry available. Unable to locate required service configuration for %s",
                    serviceName != null ? serviceName.toString() : null));
            // Separate messages distinguish a missing registry from a missing service. Every
            // failing call shows its own toast, so repeated lookups repeat it.
            ToastUtils.showErrorToast(R.string.service_load_error);
        }
        else {
            ret = serviceRegistry.getService(serviceName);
            if (ret == null) {
                UberLog.e(LOG_TAG, String.format("Unable to locate required service configuration for %s",
                        serviceName != null ? serviceName.toString() : null));
                ToastUtils.showErrorToast(R.string.service_missing_error);
            }
        }

        return ret;
    }

    /**
     * Gets the required service from the service registry assigned to this application instance. If the service
     * registry is null or does not contain the required service, this method will log the error and display an error
     * toast to the user.
     * 
     * @param serviceName The name of the service to retrieve
     * @return The service, or null if unable to be retrieved
     */
    public static RestService getRequiredService(ServiceName serviceName) {
        // The registry is read from the application manager at call time. It is null before the
        // first load completes or after reset.
        IServiceRegistry serviceRegistry = SocialSavingsApplication.getServiceRegistryManager().getServiceRegistry();
        return getRequiredService(serviceRegistry, serviceName);
    }

    /**
     * Gets the required HTTP request data from the specified service registry. If the specified service registry is null
     * or does not contain the required service, this method will log the error and display an error toast to the user.
     * 
     * @param serviceRegistry The service registry to retrieve the HTTP request data from
     * @param serviceName The name of the service to retrieve HTTP request data for
     * @return The HTTP request data, or null if unable to be retrieved
     */
    public static HttpRequest getRequiredHttpRequest(IServiceRegistry serviceRegistry, ServiceName serviceName) {

        RestService service = getRequiredService(serviceRegistry, serviceName);
        // A service found with a null serviceRequest also yields null, with no log or toast.
        return service != null ? service.serviceRequest : null;
    }

    /**
     * Gets the required HTTP request data from the service registry assigned to this application instance. If the
     * service registry is null or does not contain the required service, this method will log the error and display an
     * error toast to the user.
     * 
     * @param serviceName The name of the service to retrieve HTTP request data for
     * @return The HTTP request data, or null if unable to be retrieved
     */
    public static HttpRequest getRequiredHttpRequest(ServiceName serviceName) {
        RestService service = getRequiredService(serviceName);
        return service != null ? service.serviceRequest : null;
    }

    /**
     * Gets a service from the specified service registry. If the specified service registry is null or does not contain
     * the service, this method will log the error.
     * 
     * @param serviceRegistry The service registry to retrieve the service from
     * @param serviceName The name of the service to retrieve
     * @return The service, or null if unable to be retrieved
     */
    public static RestService getOptionalService(IServiceRegistry serviceRegistry, ServiceName serviceName) {

        RestService ret = null;

        if (serviceRegistry == null) {
            UberLog.w(LOG_TAG, "No service registry available. Unable to locate service configuration for %s",
                    serviceName != null ? serviceName.toString() : null);
        }
        else {
            ret = serviceRegistry.getService(serviceName);
            if (ret == null) {
                UberLog.w(LOG_TAG, "Unable to locate service configuration for %s",
                        serviceName != null ? serviceName.toString() : null);
            }
        }

        return ret;
    }

    /**
     * Gets optional HTTP request data from the specified service registry. If the specified service registry is null or
     * does not contain the service, this method will log the error.
     * 
     * @param serviceRegistry The service registry to retrieve the HTTP request data from
     * @param serviceName The name of the service to retrieve HTTP request data for
     * @return The HTTP request data, or null if unable to be retrieved
     */
    public static HttpRequest getOptionalHttpRequest(IServiceRegistry serviceRegistry, ServiceName serviceName) {
        RestService service = getOptionalService(serviceRegistry, serviceName);
        // A service found with a null serviceRequest also yields null, with no warning.
        return service != null ? service.serviceRequest : null;
    }

    /**
     * Gets optional HTTP request data from the service registry assigned to this application instance. If the service
     * registry is null or does not contain the service, this method will log the error.
     * 
     * @param serviceName The name of the service to retrieve HTTP request data for
     * @return The HTTP request data, or null if unable to be retrieved
     */
    public static HttpRequest getOptionalHttpRequest(ServiceName serviceName) {
        // Reads the registry from the application manager at call time, and may get null.
        IServiceRegistry serviceRegistry = SocialSavingsApplication.getServiceRegistryManager().getServiceRegistry();
        return getOptionalHttpRequest(serviceRegistry, serviceName);
    }
}
