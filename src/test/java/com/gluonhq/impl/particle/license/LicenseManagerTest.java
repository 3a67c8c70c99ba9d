/*
 * Checks license validation when its HTTP request is routed to a local stub server: the refusal
 * callback must run and no license hash may be stored in state.
 */
package com.gluonhq.impl.particle.license;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.impl.particle.util.ParticleProperties;
import com.gluonhq.particle.FxSupport;
import com.gluonhq.particle.annotation.License;
import com.gluonhq.particle.state.StateManager;
import com.gluonhq.particle.state.StateManagerTest.MapStateIO;
import com.sun.net.httpserver.HttpServer;

import java.lang.annotation.Annotation;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.LicenseServer;

class LicenseManagerTest {

    @Test
    void refusedKeyRunsCallbackAndStoresNoHash() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        HttpServer server = LicenseServer.start(0);
        // These standard networking properties send plain HTTP connections through the stub, so
        // validation reaches it instead of an outside host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            StateManager state = FxSupport.call(() -> {
                StateManager manager = new StateManager();
                manager.setStateIO(new MapStateIO());
                return manager;
            });
            License license = new License() {
                @Override public String key() { return "some-key"; }
                @Override public Class<? extends Annotation> annotationType() { return License.class; }
            };
            CountDownLatch refused = new CountDownLatch(1);

            // The callback may come from another thread after this call returns, so the latch
            // waits up to 20 seconds for it.
            LicenseManager.validateLicense(ParticleProperties.PARTICLE_VERSION, license, state, refused::countDown);

            assertTrue(refused.await(20, TimeUnit.SECONDS), "the refusal callback runs");
            assertTrue(state.getProperty(ParticleProperties.STATE_LICENSE_HASH).isEmpty());
        } finally {
            // Clearing the proxy keeps later tests in the same JVM from routing through the
            // stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
