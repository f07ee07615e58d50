/*
 * Stand-in for the device WebView provider's service-worker controller, which Robolectric lacks
 * (ServiceWorkerController.getInstance() throws there). One controller keeps the client it is
 * given, so a run can hand worker requests to it as the WebView would.
 */
package com.calnefen.yunying.shell.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    /** The client the app installed last, or null. */
    public static ServiceWorkerClient client() {
        return CONTROLLER.client;
    }

    private static final class Controller extends ServiceWorkerController {
        private volatile ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
