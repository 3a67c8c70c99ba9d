/*
 * Keeps application state as string key/value pairs in java.util.prefs Preferences, using a
 * file-based preferences factory. init must run before setProperty or getProperty: it names that
 * factory in a system property before any Preferences root is requested, then picks the root node,
 * which stays null until then. A listener on the state manager's persistence mode re-picks the
 * root whenever the mode changes. dispose detaches that listener and flushes pending writes.
 */
package com.gluonhq.particle.state.impl;

import com.gluonhq.impl.particle.preferences.FilePreferencesFactory;
import com.gluonhq.particle.state.StateIO;
import com.gluonhq.particle.state.StateManager;

import java.util.Optional;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.beans.InvalidationListener;

import javax.inject.Inject;

public class PropertiesFileStateIO implements StateIO {

    private static final Logger LOGGER = Logger.getLogger(PropertiesFileStateIO.class.getName());

    @Inject
    private StateManager stateManager;

    private Preferences prefs;

    private final InvalidationListener persistenceModeListener = o -> loadPreferences();

    @Override
    public void setProperty(final Object key, final Object value) {
        LOGGER.info("key = " + key + ", value = " + value);
        // Both key and value are stored through toString, so a null key or value throws
        // NullPointerException.
        prefs.put(key.toString(), value.toString());
    }

    @Override
    public Optional<Object> getProperty(Object key) {
        // The null default makes a missing key come back as an empty Optional.
        Object value = prefs.get(key.toString(), null);
        LOGGER.info("getProperty key = " + key + ", value ='" + value + "'");
        return Optional.ofNullable(value);
    }

    @Override
    public void init() {
        LOGGER.info("init PropertiesFileStateIO");
        // This must precede loadPreferences, because Preferences reads this property when it is
        // first used.
        System.setProperty("java.util.prefs.PreferencesFactory", FilePreferencesFactory.class.getName());
        stateManager.persistenceModeProperty().addListener(persistenceModeListener);
        // The listener fires only on later mode changes, so the initial root is picked here.
        loadPreferences();
    }

    @Override
    public void dispose() {
        LOGGER.info("dispose PropertiesFileStateIO");
        stateManager.persistenceModeProperty().removeListener(persistenceModeListener);
        try {
            // A failed flush is only logged, so dispose still finishes.
            prefs.flush();
        } catch (Exception e) {
            LOGGER.warning("Could not flush the properties file");
        }
    }

    private void loadPreferences() {
        LOGGER.info("Loading preferences using persistence mode: " + stateManager.getPersistenceMode());
        switch (stateManager.getPersistenceMode()) {
            case GLOBAL:
                prefs = Preferences.systemRoot();
                break;
            // Every mode other than GLOBAL uses the per-user root.
            default:
                prefs = Preferences.userRoot();
                break;
        }
    }

}
