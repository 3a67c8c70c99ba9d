package com.gluonhq.particle.state;

import java.util.Optional;

/**
 * The interface that is to be implemented by all state storage facilities. Every
 * platform will need to implement this interface in order to maintain application
 * state storage on that platform.
 * 
 * <p>This interface is used to load and store data in the current persistence
 * location on the JVM. It is also possible to utilize an instance of this to
 * transfer the state of the application from/to some other location (e.g. to a
 * {@link java.util.prefs.Preferences} instance</p>
 */
public interface StateIO {
    
    /**
     * Saves the given property to the persistent storage.
     */
    public void setProperty(Object key, Object value);
    
    /**
     * Checks for whether there is a value already set on key, and if there is, 
     * it returns that value in an {@link Optional}. If it doesn't exist, an 
     * empty {@link Optional} is returned.
     */
    public Optional<Object> getProperty(Object key);
    
    /**
     * Called after injection, when properties may be set.
     */
    public default void init() { }

    /**
     * Called when the StateIO is no longer needed by the StateManager.
     */
    public default void dispose() { }
}
