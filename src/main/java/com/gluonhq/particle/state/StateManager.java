package com.gluonhq.particle.state;

import com.gluonhq.impl.particle.util.ApplicationProperties;
import com.gluonhq.impl.particle.util.ParticleInjector;
import com.gluonhq.impl.particle.util.ParticleProperties;
import com.gluonhq.impl.particle.util.Utils;
import com.gluonhq.particle.state.impl.PropertiesFileStateIO;

import java.lang.ref.WeakReference;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * This class provides access to the {@link StateIO} instance that concrete 
 * implementations should implement, and then {@link #setStateIO sets them} as 
 * the instance used by this manager.
 */
public class StateManager {
    
    private static final Logger LOGGER = Logger.getLogger(StateManager.class.getName());
    
    public StateManager() {
        ParticleInjector.bind(this);
    }
    
    /**
     * Defines the state persistence mode to use, which in most cases is not overridden 
     * from the default value. The persistence mode dictates whether the persistence 
     * backend should store state globally for all users of the application, or whether 
     * particular users should have their own state, separate from other users.
     */
    public enum PersistenceMode {
        GLOBAL, USER;
    }

    /**
     * Allows developers to inject their own StateIO implementation to use as the
     * state persistence backend. If this is left as-is, a default StateIO implementation
     * will be used (which relies upon properties files).
     */
    private final ObjectProperty<StateIO> stateIOProperty = new SimpleObjectProperty<StateIO>(this, "stateIO") {
        
        // The previous StateIO is held weakly. If it was already collected when a new one is set,
        // its dispose is not called.
        private WeakReference<StateIO> stateIORef;
        
        // Runs only when the value changes to a different instance. The old StateIO is disposed
        // before the new one is injected and initialised. Setting null leaves no backend, so
        // writes are dropped and reads are empty.
        @Override protected void invalidated() {
            StateIO stateIO = (stateIORef == null) ? null : stateIORef.get();
            if (stateIO != null) {
                stateIO.dispose();
            }
            
            stateIO = get();
            stateIORef = new WeakReference<>(stateIO);
            if (stateIO != null) {
                ParticleInjector.inject(stateIO);
                stateIO.init();
            }
        }
    };
    public final StateIO getStateIO() { return stateIOProperty.get(); }
    public final void setStateIO(StateIO value) { stateIOProperty.set(value); }
    public final ObjectProperty<StateIO> stateIOProperty() { return stateIOProperty; }

    /**
     * The persistence mode (whether the application stores state once for all users, or whether it will store it for each user).
     * Modes can either be GLOBAL (where the state storage is the same for all users), or USER (where the state
     * storage is customised for each user). By default it will be set to GLOBAL.
     */
    private final ObjectProperty<PersistenceMode> persistenceModeProperty = new SimpleObjectProperty<>(this, "persistenceMode", PersistenceMode.GLOBAL);
    public final PersistenceMode getPersistenceMode() { return persistenceModeProperty.get(); }
    public final void setPersistenceMode(PersistenceMode value) { persistenceModeProperty.set(value); }
    public final ObjectProperty<PersistenceMode> persistenceModeProperty() { return persistenceModeProperty; }

    public void init() {
        LOGGER.info("init StateManager");
        
        // Must match a constant name exactly, such as "USER". Any other non-empty value makes
        // valueOf throw out of init. The mode is read before the StateIO is set, so the StateIO's
        // init already sees it.
        String persistenceMode = ApplicationProperties.getApplicationProperty(ParticleProperties.STATE_MANAGER_PERSISTENCE_MODE);
        if (!(persistenceMode == null || persistenceMode.isEmpty())) {
            setPersistenceMode(PersistenceMode.valueOf(persistenceMode));
        }
        
        String stateManagerImpl = ApplicationProperties.getApplicationProperty(ParticleProperties.STATE_MANAGER_IMPL_KEY);
        if (!(stateManagerImpl == null || stateManagerImpl.isEmpty())) {
            StateIO stateIO = Utils.instantiateClass(StateIO.class, stateManagerImpl);
            setStateIO(stateIO);
        }
        
        // Fallback when no implementation is configured or instantiateClass returned null.
        if (getStateIO() == null) {
            setStateIO(new PropertiesFileStateIO());
        }
    }

    /**
     * Disposes the current StateIO but leaves it set.
     */
    public void dispose() {
        getStateIOOption().ifPresent(StateIO::dispose);
        LOGGER.info("dispose StateManager");
    }
    
    /**
     * Saves the given property to the persistent storage. The key should normally
     * be an instance of {@link String}, but this is not a requirement if the destination
     * persistence supports non-String values (e.g. it is binary).
     */
    public void setProperty(Object key, Object value) {
        // Without a StateIO, the value is silently dropped.
        getStateIOOption().ifPresent(io -> io.setProperty(key, value));
    }
    
    /**
     * Returns the property as previously saved from {@link #setProperty }.
     */
    public Optional<Object> getProperty(Object key) {
        return getStateIOOption().flatMap(io -> io.getProperty(key));
    }
    
    /**
     * Returns the {@link #getProperty property at key} converted to a String, if
     * the property exists.
     */
    public Optional<String> getPropertyAsString(Object key) {
        return getProperty(key).map(value -> convert(value, String.class, Object::toString));
    }
    
    /**
     * Returns the {@link #getPropertyAsString property at key} converted to a Double, if
     * the property exists.
     */
    public Optional<Double> getPropertyAsDouble(Object key) {
        // Values go through their string form. A stored 1.5 reads back as 1.5, but "abc" throws
        // NumberFormatException out of this call.
        return getPropertyAsString(key).map(value -> convert(value, Double.class, Double::parseDouble));
    }
    
    /**
     * Returns the {@link #getPropertyAsString property at key} converted to a Integer, if
     * the property exists.
     */
    public Optional<Integer> getPropertyAsInteger(Object key) {
        // "1.0" throws NumberFormatException. The string must be plain digits with an optional
        // sign.
        return getPropertyAsString(key).map(value -> convert(value, Integer.class, Integer::parseInt));
    }
    
    /**
     * Returns the {@link #getPropertyAsString property at key} converted to a Boolean, if
     * the property exists.
     */
    public Optional<Boolean> getPropertyAsBoolean(Object key) {
        // Never throws. Only "true", in any letter case, gives true; anything else gives false.
        return getPropertyAsString(key).map(value -> convert(value, Boolean.class, Boolean::parseBoolean));
    }
    
    
    // ********* PRIVATE *********
    
    private final Optional<StateIO> getStateIOOption() {
        return Optional.ofNullable(getStateIO());
    }
    
    /**
     * Returns the value unchanged if it already has the expected type; otherwise its toString is
     * converted. The value must not be null.
     */
    private <S,T> T convert(S value, Class<T> expected, Function<String,T> converter) {
        if (expected.isInstance(value)) {
            return (T) value;
        }
        return converter.apply(value.toString());
    }

}
