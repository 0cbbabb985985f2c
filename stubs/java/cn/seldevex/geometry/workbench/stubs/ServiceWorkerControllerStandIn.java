/*
 * Stand-in for the WebView's service-worker controller, which Robolectric's WebView lacks: a
 * shadow whose getInstance hands Capacitor a controller that keeps the client it is given.
 */
package cn.seldevex.geometry.workbench.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerStandIn {
    private static ServiceWorkerController instance;

    @Implementation
    protected static synchronized ServiceWorkerController getInstance() {
        if (instance == null) {
            instance = new ServiceWorkerController() {
                ServiceWorkerClient client;
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
            };
        }
        return instance;
    }
}
