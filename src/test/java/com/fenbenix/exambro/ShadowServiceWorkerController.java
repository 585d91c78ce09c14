/*
 * Replaces ServiceWorkerController's static getInstance with a lazily built controller held in a
 * static field, so each call returns the same object and the same settings. The settings are plain
 * fields read back by their getters, and a service worker client handed in is dropped.
 */
package com.fenbenix.exambro;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part, a plain stand-in for the device's WebView provider, which Robolectric lacks: there
 * ServiceWorkerController.getInstance() throws. Named in robolectric.properties, this shadow hands
 * out one controller whose service worker settings keep what they are given.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Null until the first getInstance call, then shared by every later caller.
     */
    private static ServiceWorkerController instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) {
            instance = new ServiceWorkerController() {
                private final ServiceWorkerWebSettings settings = new ServiceWorkerWebSettings() {
                    // Java defaults apply until a value is set: cache mode 0 and every flag false.
                    private int cacheMode;
                    private boolean contentAccess, fileAccess, blockNetworkLoads;

                    @Override public void setCacheMode(int mode) { cacheMode = mode; }
                    @Override public int getCacheMode() { return cacheMode; }
                    @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
                    @Override public boolean getAllowContentAccess() { return contentAccess; }
                    @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
                    @Override public boolean getAllowFileAccess() { return fileAccess; }
                    @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
                    @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
                };

                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
                // The client is not kept, so this controller never calls back into it.
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
        return instance;
    }
}
