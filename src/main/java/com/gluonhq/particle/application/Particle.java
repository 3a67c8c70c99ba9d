package com.gluonhq.particle.application;

import com.gluonhq.impl.particle.license.LicenseManager;
import com.gluonhq.impl.particle.util.AnnotationScanner;
import com.gluonhq.impl.particle.util.ApplicationProperties;
import com.gluonhq.impl.particle.util.MenuBuilder;
import com.gluonhq.impl.particle.util.ParticleInjector;
import com.gluonhq.impl.particle.util.ParticleProperties;
import com.gluonhq.impl.particle.util.Utils;
import com.gluonhq.particle.annotation.License;
import com.gluonhq.particle.annotation.ParticleActions;
import com.gluonhq.particle.annotation.ParticleForm;
import com.gluonhq.particle.annotation.ParticleView;
import com.gluonhq.particle.form.Form;
import com.gluonhq.particle.form.FormManager;
import com.gluonhq.particle.state.StateManager;
import com.gluonhq.particle.view.View;
import com.gluonhq.particle.view.ViewManager;

import java.awt.Desktop;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.StatusBar;
import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionMap;
import org.controlsfx.control.action.ActionUtils;

/**
 * The main UI container. An instance of {@code Particle} will be created,
 * typically in {@code start(Stage)}, and this instance will
 * be the root node of the scene.
 * 
 * <pre><code>{@literal
 * public void start(Stage primaryStage) {
 *     Particle particle = new Particle();
 *     Scene scene = new Scene(particle);
 *     primaryStage.setScene(scene);
 *     primaryStage.show();
 * }
 * }</code></pre>
 * 
 * Particle itself is a Pane, so it can be stretched to fill the entire scene,
 * or it could be within an overall wrapping layout.
 */
public class Particle extends StackPane {

    private static final Logger LOGGER = Logger.getLogger(Particle.class.getName());
    
    private String particleName;
    
    private final Map<Class<?>, Object> actionsClasses;
    private final ObservableList<Action> menuActions;
    private final ObservableList<Action> toolBarActions;

    private final BorderPane borderPane;
    private final MenuBar menuBar;
    private final ToolBar toolBar;
    private final StatusBar statusBar;
    private final NotificationPane notificationPane;
    private final StackPane notificationPaneStack;

    private ViewManager viewManager;
    private StateManager stateManager;
    private FormManager formManager;
    
    /**
     * Create Particle with no application name.
     * 
     * @see #Particle(java.lang.String) 
     */
    public Particle() {
        this("");
    }

    /**
     * Create Particle with the given application name.
     * 
     * This will load the application properties for the given name.
     * 
     * Particle is typically created in an Application's {@code start(Stage)} 
     * method, where it is assigned to the application root node of its 
     * Scene.
     * 
     * @param particleName the name of the application, or "" for none
     */
    public Particle(String particleName) {
        LOGGER.info("New Particle named '"+particleName+"'");
        this.particleName = particleName;
        
        // bind Particle and particleName so they can be auto-injected
        ParticleInjector.bind(Particle.class, this);

        // Answers String injection only for a field named particleName, using the constructor
        // argument. Every other String field gets null from this provider.
        ParticleInjector.bindProvider(String.class, (fieldName, item) -> {
            if ("particleName".equals(fieldName)) {
                return particleName;
            }
            return null;
        });
        // Looks up a bundle by the class's full view or form name first, then falls back to
        // "bundles." plus the short name. Items that are neither a View nor a Form, and classes
        // with neither bundle, get null. Only the second miss is logged.
        ParticleInjector.bindProvider(ResourceBundle.class, (fieldName, item) -> {
            if (item instanceof View) {
                View view = (View) item;
                try {
                    return ResourceBundle.getBundle(Utils.getViewFullName(view.getClass()));
                } catch (MissingResourceException ex1) {
                    String name = Utils.getViewName(view.getClass());
                    try {
                        return ResourceBundle.getBundle("bundles." + name);
                    } catch (MissingResourceException ex2) {
                        LOGGER.log(Level.WARNING, "Bundle not found for {0}", name);
                    }
                }
            } else if (item instanceof Form) {
                Form form = (Form) item;
                try {
                    return ResourceBundle.getBundle(Utils.getFormFullName(form.getClass()));
                } catch (MissingResourceException ex1) {
                    String name = Utils.getFormName(form.getClass());
                    try {
                        return ResourceBundle.getBundle("bundles." + name);
                    } catch (MissingResourceException ex2) {
                        LOGGER.log(Level.WARNING, "Bundle not found for {0}", name);
                    }
                }
            }
            return null;
        });
        
        // initialize actions
        actionsClasses = new HashMap<>();

        // load Particle properties
        ApplicationProperties.loadApplicationProperties(getClass(), particleName);

        // initialize menu
        menuBar = new MenuBar();

        // initialize toolbar
        toolBar = new ToolBar();
        // Hidden until actions are added. Binding managed to visible means a hidden toolbar takes
        // no space in the top VBox.
        toolBar.setVisible(false);
        toolBar.managedProperty().bind(toolBar.visibleProperty());

        // initialize menu and toolbar actions
        menuActions = FXCollections.observableArrayList();
        // Any change rebuilds the whole menu from the list. The new menus are moved into the
        // existing menuBar, so the instance placed in the layout and bound for injection stays the
        // same.
        menuActions.addListener((InvalidationListener) o -> {
            MenuBar newMenuBar = ActionUtils.createMenuBar(menuActions);
            menuBar.getMenus().setAll(newMenuBar.getMenus());
        });

        toolBarActions = FXCollections.observableArrayList();
        // Rebuilt the same way as the menu. The toolbar is shown only while it holds at least one
        // item.
        toolBarActions.addListener((InvalidationListener) o -> {
            ToolBar newToolBar = ActionUtils.createToolBar(toolBarActions, ActionUtils.ActionTextBehavior.SHOW);
            toolBar.getItems().setAll(newToolBar.getItems());
            toolBar.setVisible(newToolBar.getItems().size() != 0);
        });

        // initialize statusBar
        statusBar = new StatusBar();
        statusBar.setText("");
        statusBar.setVisible(false);
        // Visible while there is non-empty text, non-zero progress, or any left or right items.
        // Each of these is listed as a dependency so the binding recomputes when one changes.
        statusBar.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            if (statusBar.textProperty().get() != null && !statusBar.textProperty().get().isEmpty()) return true;
            if (statusBar.progressProperty().get() != 0) return true;
            if (statusBar.getLeftItems().size() > 0) return true;
            if (statusBar.getRightItems().size() > 0) return true;
            return false;
        }, statusBar.textProperty(), statusBar.progressProperty(), statusBar.getLeftItems(), statusBar.getRightItems()));
        // A hidden status bar takes no space at the bottom of the border pane.
        statusBar.managedProperty().bind(statusBar.visibleProperty());

        // initialize content pane with notificationPane to allow overlaid notifications
        notificationPaneStack = new StackPane();
        notificationPane = new NotificationPane(notificationPaneStack);
        // Lets the notification pane grow to fill the centre of the border pane.
        notificationPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        
        // initialize pane
        borderPane = new BorderPane();
        borderPane.setTop(new VBox(menuBar, toolBar));
        borderPane.setCenter(notificationPane);
        borderPane.setBottom(statusBar);
        getChildren().add(borderPane);
        
        // To use @Inject in those objects we need to inject them here since
        // they're not bound to the scene graph.
        ParticleInjector.bind(menuBar);
        ParticleInjector.bind(toolBar);
        ParticleInjector.bind(statusBar);

        // initialize Particle once it is added to the scene
        sceneProperty().addListener(new InvalidationListener() {
            @Override public void invalidated(Observable observable) {
                if (getScene() != null) {
                    init();
                    // Removing the listener keeps init from running again if the Particle is later
                    // moved to another scene.
                    sceneProperty().removeListener(this);
                }
            }
        });
    }
    
    /**
     * Register an actions class so that its {@link Action}s can be used in the 
     * Menu and ToolBar, and called anywhere in the source.
     * 
     * @param actionsClass the actions class to be registered
     */
    public final void registerActions(Class<?> actionsClass) {
        try {
            // Needs an accessible no-argument constructor. Any failure while creating, injecting
            // or registering is logged, and the class is then not recorded for unregisterActions.
            Object actionsInstance = actionsClass.newInstance();
            ParticleInjector.inject(actionsInstance);
            ActionMap.register(actionsInstance);
            actionsClasses.put(actionsClass, actionsInstance);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Can not register action", e);
        }
    }
    
    /**
     * Unregister an actions class so that its {@link Action}s can no longer be 
     * called.
     * 
     * @param actionsClass the actions class to be unregistered
     */
    public final void unregisterActions(Class<?> actionsClass) {
        // A class that was never registered, or that failed to register, is ignored.
        if (actionsClasses.containsKey(actionsClass)) {
            Object actionsInstance = actionsClasses.get(actionsClass);
            ActionMap.unregister(actionsInstance);
            actionsClasses.remove(actionsClass);
        }
    }
    
    /**
     * Return the menu actions, used to show actions in the Menu.
     * Adding actions to this list will build automatically the Menu
     * and map each action to a MenuItem.
     * 
     * @return the menu actions
     */
    public final ObservableList<Action> getMenuActions() {
        return menuActions;
    }

    /**
     * Return the toolBar actions, used to show actions in the ToolBar. 
     * Adding actions to this list will build automatically the ToolBar
     * and map each action to a ToolBar item.
     * 
     * @return the toolBar actions
     */
    public final ObservableList<Action> getToolBarActions() {
        return toolBarActions;
    }

    /**
     * Return the application's StatusBar. It is hidden by default
     * and can be used to show various types of information.
     * @return the status bar
     */
    public final StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * Set the content pane. This content is normally supplied by particle based 
     * on views, but it can be overriden or supplied directly in the Application.
     * 
     * @param content the content to show in the content pane
     */
    public final void setContent(Node content) {
        // Replaces whatever content was shown before with this single node. Null empties the pane.
        if (content == null) {
            notificationPaneStack.getChildren().clear();
        } else {
            notificationPaneStack.getChildren().setAll(content);
        }
    }

    /**
     * Set the menu within the Application. The menu is given by a list of 
     * strings, matching the actions that have been defined in a registered 
     * Action class. A `---` it can also be added to the menu to introduce
     * a separator.
     * 
     * @param menuStrings a list of strings, denoting the actions in the menu
     */
    public final void buildMenu(String... menuStrings) {
        // Appends to the existing menu actions, so each call adds further menus rather than
        // replacing them.
        getMenuActions().addAll(MenuBuilder.run(menuStrings));
    }

    /**
     * Retrieve the ViewManager that is used internally to load and 
     * switch between views.
     * 
     * @return the ViewManager
     * @see ViewManager
     */
    public final ViewManager getViewManager() {
        // Null until the Particle has been added to a scene and init has run.
        return viewManager;
    }
    
    /**
     * Retrieve the StateManager that is used internally to manage the state for
     * windows, views and forms.
     * 
     * @return the StateManager
     * @see StateManager
     */
    public final StateManager getStateManager() {
        // Null until init has run, as with getViewManager.
        return stateManager;
    }
    
    /**
     * Retrieve the FormManager that manages the forms loaded from 
     * the classpath which are marked with the {@literal @}{@code ParticleForm} annotation.
     * The FormManager can return which Form handles which classes.
     * 
     * @return the FormManager
     * @see FormManager
     */
    public final FormManager getFormManager() {
        // Null until init has run, as with getViewManager.
        return formManager;
    }
    
    /**
     * Dispose is called on application shutdown.
     * This disposes the ViewManager and the StateManager.
     */
    void dispose() {
        // Requires init to have run, since before that the managers are null.
        viewManager.dispose();
        stateManager.dispose();
    }

    private void loadActions() {
        // A class that cannot be loaded is logged and skipped. The other classes are still
        // registered.
        AnnotationScanner.scanForType(
                ParticleActions.class, (annotation, className) -> {
            try {
                registerActions(Class.forName(className));
            } catch (ClassNotFoundException e) {
                LOGGER.log(Level.SEVERE, "Can not register action", e);
            }
        });
    }
    
    private void init() {
        // Scan for all annotated classes.  We do this here in order to register view
        // names, which we need to do before processing Forms.
        Class[] annotations = new Class[]{ParticleActions.class, ParticleView.class, 
            ParticleForm.class, License.class};
        AnnotationScanner.scanForType(annotations, (annotation, className) -> { });
        
        // initialize state manager, which is created before view manager
        if (stateManager == null) {
            stateManager = new StateManager();
        }
        // Fields are injected before init() so the manager can use them while initializing. The
        // view and form managers follow the same order.
        ParticleInjector.inject(stateManager);
        stateManager.init();
                
        // initialize view manager
        if (viewManager == null) {
            viewManager = new ViewManager();
        }
        ParticleInjector.inject(viewManager);
        viewManager.init();
        
        // initialize form manager
        if (formManager == null) {
            formManager = new FormManager();
        }
        ParticleInjector.inject(formManager);
        formManager.init();

        // load actions annotated with @ParticleActions
        loadActions();

        // initialize license manager
        getScene().windowProperty().addListener(new InvalidationListener() {
            // Fires when the scene's window changes, which happens when a stage receives this
            // scene. The listener then removes itself, so the license check runs only once.
            @Override public void invalidated(Observable observable) {
                // must wait for scene to be shown for the Alert to work
                Platform.runLater(() -> doLicenseCheck());
                getScene().windowProperty().removeListener(this);
            }
        });
    }

    private int licensesFound = 0;
    
    private void doLicenseCheck() {
        // scan for @License annotations
        AnnotationScanner.scanForType(License.class, (annotation, className) -> {
            // Counted before the class is loaded, so a class that fails to load still prevents the
            // fallback banner below.
            licensesFound++;

            // get annotation instance
            LOGGER.info("Found @License annotation on " + className);
            try {
                License license = (License) Class.forName(className).getAnnotation(annotation);
                // Each annotated class is validated on its own, with the banner setup passed as
                // the callback to use for it.
                LicenseManager.validateLicense("1.1.2", license, 
                        stateManager, () -> initNoLicenseUX());
            } catch (ClassNotFoundException e) {
                LOGGER.log(Level.SEVERE, "Can not perform license check", e);
            }
        });
        
        // if license wasn't found, then show no license info
        if (licensesFound == 0) {
            initNoLicenseUX();
        }
    }

    /**
     * Each call adds one more "Learn More" action to the notification pane and then shows it.
     */
    private void initNoLicenseUX() {
        // if no valid license is found, then show overlay banner warning message 
        // that free version is in use
        ImageView graphic = new ImageView(ParticleProperties.GLUON_LOGO);
        notificationPane.setGraphic(graphic);
        notificationPane.setText("Gluon Particle (Free Edition) in use.");
        notificationPane.getActions().add(new Action("Learn More", e -> {
            try {
                Desktop.getDesktop().browse(new URI("http://www.vendor.example/products/particle"));
            } catch (Exception e1) { }
            notificationPane.hide();
        }));
        notificationPane.show();
    }
}
