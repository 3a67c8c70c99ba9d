package com.gluonhq.particle.application;

import com.gluonhq.impl.particle.util.ApplicationProperties;
import com.gluonhq.impl.particle.util.ParticleInjector;
import com.gluonhq.impl.particle.util.ParticleProperties;
import com.gluonhq.particle.state.StateManager;

import java.util.Optional;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * This class is the entry point of the Particle UI Framework.
 * It extends javafx.application.Application to add a Particle container,
 * various application-wide properties, and initialization routines. Most
 * applications will want to extend from this class rather than start from
 * scratch:
 * 
 * <pre><code>{@literal
 * public class MyParticleApplication extends ParticleApplication {
 *     public MyParticleApplication() {
 *         // the constructor passes in the name of the application
 *         super("directory");
 *     }
 *     
 *     // here you can configure and register views, via calls to getViewManager(), 
 *     // add actions in code, or use an overridden Particle to add menu items,
 *     // actions and toolbar items, change the content node, or initialize other
 *     // externals
 *     public void postInit(Scene scene) {
 *     }
 * }
 * }</code></pre>
 */
public abstract class ParticleApplication extends Application {

    private static final Logger LOGGER = Logger.getLogger(ParticleApplication.class.getName());
    
    private Stage primaryStage;
    private Particle particle;

    /**
     * Constructor, which gets called before Application.init. This will cause
     * the creation of {@link Particle} with no application name.
     */
    protected ParticleApplication() {
        this("");
    }

    /**
     * Constructor, which gets called before Application.init. This will cause
     * the creation of {@link Particle}.
     * 
     * You can pass in the name of your application so that Particle can load
     * the properties for your application.
     * 
     * @param appName the name of this application
     */
    protected ParticleApplication(String appName) {
        // The application is bound before Particle is constructed, so this binding is already in
        // place while Particle sets itself up.
        LOGGER.info("New ParticleApplication with name '" + appName + "'");
        
        // bind ParticleApplication so that it can be auto-injected
        ParticleInjector.bind(ParticleApplication.class, this);

        // create particle
        particle = new Particle(appName);
        
        // check for Particle Properties
        String value = ApplicationProperties.getApplicationProperty(ParticleProperties.PARTICLE_APPLICATION_SHOW_CLOSE_CONFIRMATION);
        // A missing or blank value keeps the default of true. Any text other than "true", ignoring
        // case, turns confirmation off.
        if (value != null && !value.isEmpty()) {
            // default is true, so only set if not blank
            setShowCloseConfirmation(Boolean.parseBoolean(value));
        }
    }

    /**
     * {@inheritDoc}
     * @param primaryStage primary stage
     * @throws Exception standard
     */
    @Override public final void start(Stage primaryStage) throws Exception {
        // Making particle the root of a scene sets Particle's scene, which runs its init. The
        // managers therefore exist by the time postInit is called. 800 by 600 is only the initial
        // size, and saved bounds from initStage override it.
        Scene scene = new Scene(particle, 800, 600);
        this.primaryStage = primaryStage;
        // The binding is bidirectional, so setting the title on the stage directly also updates
        // titleProperty.
        this.primaryStage.titleProperty().bindBidirectional(titleProperty);

        // call postInit, where further configuration can take place
        postInit(scene);
        
        // pick up persisted window configuration
        initStage();
        
        // Routes the window's close button through requestExit. A refused confirmation consumes
        // the event, so the window stays open.
        primaryStage.setOnCloseRequest(event -> requestExit(event));
        // Giving the stage this scene sets the scene's window, which starts Particle's license
        // check.
        primaryStage.setScene(scene);
        primaryStage.show();

        // if no icon is set for the primary stage in postInit, then set a default
        if (primaryStage.getIcons().isEmpty()) {
            primaryStage.getIcons().add(ParticleProperties.GLUON_LOGO);
        }
    }

    /**
     * Called after all the pieces of Particle have been set up, to allow for an
     * initialization step before Particle is ready for use. This is where
     * Views should be added to the ViewManager, changes to the menu and content 
     * can be made, etc.
     * <pre><code>getParticle().getViewManager().addView(
     *            "SecondView", SecondPresenter::new, true);</code></pre>
     *
     * @param scene the primary scene for this Application
     */
    public void postInit(Scene scene) { }

    /**
     * {@inheritDoc}
     * @throws Exception standard
     */
    @Override public void stop() throws Exception {
        // save state location for UI
        final StateManager sm = particle.getStateManager();
        // These keys must match the ones read in initStage.
        sm.setProperty(ParticleProperties.STATE_APPLICATION_X, primaryStage.getX());
        sm.setProperty(ParticleProperties.STATE_APPLICATION_Y, primaryStage.getY());
        sm.setProperty(ParticleProperties.STATE_APPLICATION_WIDTH, primaryStage.getWidth());
        sm.setProperty(ParticleProperties.STATE_APPLICATION_HEIGHT, primaryStage.getHeight());
        sm.setProperty(ParticleProperties.STATE_APPLICATION_MAXIMIZED, primaryStage.isMaximized());

        // shutdown Particle
        particle.dispose();

        // do standard shutdown routine
        super.stop();
    }

    private final StringProperty titleProperty = new SimpleStringProperty(this, "title");

    /**
     * A StringProperty for the title of the Application's Stage.
     * @return the string property corresponding to the title of the Application
     */
    public final StringProperty titleProperty() {
        return titleProperty;
    }
    
    /**
     * Set the title of this application on the primary stage. If 
     * {@link #titleProperty()} is unused, it can be used to change the title
     * of the Application. If another bean's property is used to reflect the
     * application title, it can be bind with:
     * <pre><code>titleProperty().bindBidirectional(otherProperty);</code></pre>
     * @param title the title of this application
     */
    public final void setTitle(String title) {
        titleProperty.set(title);
    }
    
    /**
     * Get the title of this application.
     * @return the title of this application
     */
    public final String getTitle() {
        return titleProperty.get();
    }

    /**
     * Whether to show a confirmation prompt on Application close request
     */
    private final BooleanProperty showCloseConfirmationProperty = 
            new SimpleBooleanProperty(this, "showCloseConfirmation", true);

    /**
     * A BooleanProperty for whether to show a confirmation prompt on 
     * Application close request.
     * @return the boolean property representing a close confirmation
     */
    public final BooleanProperty showCloseConfirmationProperty() {
        return showCloseConfirmationProperty;
    }
    
    /**
     * Set whether to show a confirmation prompt when close/exit is requested.
     * @param value true for showing a confirmation prompt
     */
    public final void setShowCloseConfirmation(boolean value) {
        showCloseConfirmationProperty.set(value);
    }
    
    /**
     * Get Whether to show a confirmation prompt when close/exit is requested.
     * @return whether to show a confirmation prompt
     */
    public final boolean isShowCloseConfirmation() {
        return showCloseConfirmationProperty.get();
    }
    
    /**
     * Retrieve the particle instance.
     * @return the particle instance
     */
    public final Particle getParticle() {
        return particle;
    }
    
    /**
     * Prompt for exit, and if confirmed then close the Application.
     */
    public final void exit() {
        // There is no window event here, so a refusal just returns false and the application keeps
        // running.
        if (requestExit(null)) {
            Platform.exit();
        }
    }
    
    /**
     * Get the primary Stage of the application, so that it
     * can be adjusted, if needed. 
     * @return the primary Stage of the application
     */
    public final Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Called after postInit and before the stage is shown, so saved bounds override any set in
     * postInit and the window opens in its saved place. A key missing from the state leaves that
     * stage value unchanged.
     */
    private void initStage() {
        // if the UI has been positioned previously, then 
        // reloaded the previous position and size
        final StateManager sm = particle.getStateManager();
        sm.getPropertyAsDouble(ParticleProperties.STATE_APPLICATION_X).ifPresent(primaryStage::setX);
        sm.getPropertyAsDouble(ParticleProperties.STATE_APPLICATION_Y).ifPresent(primaryStage::setY);
        sm.getPropertyAsDouble(ParticleProperties.STATE_APPLICATION_WIDTH).ifPresent(primaryStage::setWidth);
        sm.getPropertyAsDouble(ParticleProperties.STATE_APPLICATION_HEIGHT).ifPresent(primaryStage::setHeight);
        sm.getPropertyAsBoolean(ParticleProperties.STATE_APPLICATION_MAXIMIZED).ifPresent(primaryStage::setMaximized);
    }

    private boolean requestExit(WindowEvent windowEvent) {
        // if confirmation is disabled, then simply return true
        if (!isShowCloseConfirmation()) {
            return true;
        }
        
        Alert closeVetoDialog = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure you want to exit?");
        closeVetoDialog.initOwner(primaryStage);
        // A null header leaves only the question text in the dialog.
        closeVetoDialog.setHeaderText(null);
        Optional<ButtonType> result = closeVetoDialog.showAndWait();
        // OK confirms the exit. Any other button refuses it and, for a window close, consumes the
        // event. A dialog that returns no button lets the exit go ahead.
        if (result != null && result.isPresent()) {
            ButtonType btnType = result.get();
            if (btnType == ButtonType.OK) {
                return true;
            } else if (windowEvent != null) {
                windowEvent.consume(); 
            }
            return false;
        }
        return true;
    }
}
