/*
 * Tests StateManager as a Particle sets it up. The default store is a properties file: in the
 * working directory for the name "particle", and under the user's home in user mode. A StateIO
 * class named in configuration replaces it. Values are written out by dispose and read back typed
 * or as strings, and MapStateIO also serves other tests as an in-memory store.
 */
package com.gluonhq.particle.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.particle.FxSupport;
import com.gluonhq.particle.application.Particle;
import com.gluonhq.particle.state.impl.PropertiesFileStateIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Scene;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StateManagerTest {

    /** A StateIO kept in memory, named by particle.stateManager.stateIO.impl in /config/customio.properties. */
    public static class MapStateIO implements StateIO {
        /**
         * Values are kept exactly as given, so a test can see the very object StateManager passed
         * on.
         */
        public final Map<Object, Object> values = new HashMap<>();

        @Override public void setProperty(Object key, Object value) { values.put(key, value); }
        @Override public Optional<Object> getProperty(Object key) { return Optional.ofNullable(values.get(key)); }
    }

    /** The StateManager of a Particle that is the root of a scene, as Particle initialises it. */
    private static StateManager stateManager(String particleName) throws Exception {
        return FxSupport.call(() -> {
            Particle particle = new Particle(particleName);
            new Scene(particle);
            return particle.getStateManager();
        });
    }

    private static Properties load(File file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void globalModeStoresInWorkingDirectoryAndReadsTyped() throws Exception {
        StateManager state = stateManager("particle");
        assertInstanceOf(PropertiesFileStateIO.class, state.getStateIO());
        state.setProperty("test.ratio", 1.5);
        state.setProperty("test.count", 7);
        state.setProperty("test.flag", true);
        // dispose writes the values out, so the file is read only after it.
        state.dispose();

        Properties stored = load(new File("config/application.properties"));
        // Values reach the file as text, so 1.5 becomes "1.5", while the typed getters return 1.5,
        // 7 and true.
        assertEquals("1.5", stored.getProperty("test.ratio"));
        assertEquals(1.5, state.getPropertyAsDouble("test.ratio").get());
        assertEquals(7, state.getPropertyAsInteger("test.count").get());
        assertTrue(state.getPropertyAsBoolean("test.flag").get());
        assertEquals("7", state.getPropertyAsString("test.count").get());
        // A key that was never set gives an empty Optional, not null.
        assertTrue(state.getProperty("test.missing").isEmpty());
    }

    @Test
    void userModeStoresInPerUserFile(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        // Pointing user.home at a temporary directory keeps the per-user file out of the real
        // home; the finally block restores it even when a check fails.
        System.setProperty("user.home", home.toString());
        try {
            StateManager state = stateManager("usermode");
            assertEquals(StateManager.PersistenceMode.USER, state.getPersistenceMode());
            state.setProperty("test.user", "yes");
            state.dispose();
        } finally {
            System.setProperty("user.home", userHome);
        }
        List<Path> files;
        // Files.walk holds directories open until its stream is closed, hence the
        // try-with-resources. Exactly one .properties file must appear anywhere under the
        // temporary home.
        try (Stream<Path> walk = Files.walk(home)) {
            files = walk.filter(p -> p.toString().endsWith(".properties")).collect(Collectors.toList());
        }
        assertEquals(1, files.size());
        assertEquals("yes", load(files.get(0).toFile()).getProperty("test.user"));
    }

    @Test
    void stateIOClassFromPropertiesReplacesDefault() throws Exception {
        StateManager state = stateManager("customio");
        MapStateIO io = assertInstanceOf(MapStateIO.class, state.getStateIO());
        state.setProperty("test.custom", 3);
        // The Integer 3 arrives in the map unchanged, so StateManager hands values to a custom
        // StateIO without turning them into text.
        assertEquals(3, io.values.get("test.custom"));
    }
}
