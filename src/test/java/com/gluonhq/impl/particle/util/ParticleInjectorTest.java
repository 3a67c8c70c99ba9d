/*
 * Tests ParticleInjector.inject on plain objects. Fields are filled through the class hierarchy
 * before the single @PostConstruct method runs, and a class with two such methods is refused.
 */
package com.gluonhq.impl.particle.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gluonhq.particle.FxSupport;
import com.gluonhq.particle.application.Particle;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.junit.jupiter.api.Test;

class ParticleInjectorTest {

    static class Base {
        @Inject Particle particle;
    }

    static class Child extends Base {
        /**
         * Of these two String fields, the test expects only particleName to be filled, with the
         * Particle's name.
         */
        @Inject String particleName;
        @Inject String otherName;
        int postConstructCalls;
        Particle particleAtPostConstruct;

        @PostConstruct
        void done() {
            postConstructCalls++;
            // Capturing the inherited field here shows whether superclass injection had already
            // happened when the callback ran.
            particleAtPostConstruct = particle;
        }
    }

    static class TwoPostConstructs {
        @PostConstruct void first() { }
        @PostConstruct void second() { }
    }

    @Test
    void injectsSuperclassFieldsProvidersAndCallsPostConstruct() throws Exception {
        // The Particle is created on the JavaFX thread, and the test then expects inject to hand
        // out this same instance.
        Particle particle = FxSupport.call(() -> new Particle("injector"));
        Child child = new Child();

        ParticleInjector.inject(child);

        assertSame(particle, child.particle);
        assertEquals("injector", child.particleName);
        assertNull(child.otherName);
        assertEquals(1, child.postConstructCalls);
        assertSame(particle, child.particleAtPostConstruct, "superclass fields are injected before @PostConstruct");
    }

    @Test
    void refusesTwoPostConstructMethods() {
        assertThrows(IllegalStateException.class, () -> ParticleInjector.inject(new TwoPostConstructs()));
    }
}
