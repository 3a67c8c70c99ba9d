package com.gluonhq.particle.view;

import javafx.scene.Node;

/**
 * Base view.
 * 
 * @see com.gluonhq.particle.annotation.ParticleView
 */
public interface View {

    /**
     * The JavaFX node for this view that is shown on the screen.
     *
     * @return the {@link Node} to be shown on the screen
     */
    public Node getContent();

    /**
     * Will be invoked during startup.
     * All beans are injected at this moment. 
     */
    public default void init() {
    }

    /**
     * Will be invoked after init, when the {@link com.gluonhq.particle.view.ViewManager} uses the 
     * view via {@link com.gluonhq.particle.view.ViewManager#currentViewProperty()}.
     * All beans are injected at this moment after view and view manager initialization.
     */
    public default void start() {
    }

    /**
     * Will be invoked when the view is switched or the application shuts down.
     */
    public default void stop() {
    }

    /**
     * Will be invoked during shutdown.
     */
    public default void dispose() {
    }
}
