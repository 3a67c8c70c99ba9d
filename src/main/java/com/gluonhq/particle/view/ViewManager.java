package com.gluonhq.particle.view;

import com.gluonhq.impl.particle.util.AnnotationScanner;
import com.gluonhq.impl.particle.util.ApplicationProperties;
import com.gluonhq.impl.particle.util.ParticleInjector;
import com.gluonhq.impl.particle.util.ParticleProperties;
import com.gluonhq.impl.particle.util.Utils;
import com.gluonhq.particle.annotation.ParticleView;
import com.gluonhq.particle.application.Particle;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import javax.inject.Inject;

public final class ViewManager {

    private static final Logger LOGGER = Logger.getLogger(ViewManager.class.getName());

    @Inject
    private Particle particle;

    private final Map<String, Class<? extends View>> viewMap;
    private final Map<String, WeakReference<View>> instantiatedViews;

    private FXMLLoader fxmlLoader;

    /**
     * Create new instance of a ViewManager. 
     * The ViewManager is responsible for switching the active 
     * {@link com.gluonhq.particle.view.View} and will set its JavaFX node
     * on the {@link com.gluonhq.particle.application.Particle} view area. 
     */
    public ViewManager() {
        LOGGER.info("New ViewManager");
        viewMap = new HashMap<>();
        instantiatedViews = new HashMap<>();
        ParticleInjector.bind(this);
        ParticleInjector.bind(getFxmlLoader());
    }

    private ObjectProperty<View> currentView = new SimpleObjectProperty<View>(this, "currentView") {

        private WeakReference<View> viewRef;

        @Override
        protected void invalidated() {
            if (viewRef != null) {
                final View oldView = viewRef.get();
                if (oldView != null) {
                    oldView.stop();
                }
            }
            final View newView = get(); 
            viewRef = new WeakReference<>(newView);

            if (newView != null) {
                newView.start();
                particle.setContent(newView.getContent());
            } else {
                particle.setContent(null);
            }
        }
    };

    /**
     * Returns the current {@link View}
     *
     * @return current value of the current view property
     */
    public final View getCurrentView() {
        return currentView.get();
    }

    /**
     * Sets a new current {@link View}
     *
     * @param value new current view that will be set in the application
     */
    public final void setCurrentView(View value) {
        currentView.set(value);
    }

    /**
     * The currently active view that will be set as
     * content on the particle node.
     */
    public final ObjectProperty<View> currentViewProperty() {
        return currentView;
    }

    /**
     * Initializes the ViewManager. All classes annotated with
     * {@link com.gluonhq.particle.annotation.ParticleView} will register
     * themselves in the ViewManager.
     */
    public void init() {
        final String scanPath = ApplicationProperties.getApplicationProperty(ParticleProperties.VIEW_MANAGER_SCAN_PATH_KEY);
        final String[] paths = scanPath == null ? null : scanPath.split(",");
        AnnotationScanner.scanForType(ParticleView.class,
            (annotation, className) -> {
                if (paths != null) {
                    for (String path : paths) {
                        if (className.startsWith(path)) {
                            loadView(annotation, className);
                            return;
                        }
                    }
                } else {
                    loadView(annotation, className);
                }
            }
        );
    }

    /**
     * Will be invoked during shutdown
     */
    public void dispose() {
        final View currentView = getCurrentView();
        if (currentView != null) {
            currentView.stop();
        }
        instantiatedViews.values().stream().forEach(viewRef -> {
            if (viewRef != null) {
                final View view = viewRef.get();
                if (view != null) {
                    view.dispose();
                }
            }
        });
    }

    /**
     * Switches to the view specified by the given
     * {@link com.gluonhq.particle.view.View} class.
     *
     * @param viewCls View class to switch to
     */
    public void switchView(Class<? extends View> viewCls) {
        this.switchView(Utils.getViewName(viewCls));
    }

    /**
     * Switches to the view specified by the given
     * view name.
     *
     * @param viewName name of the view to switch to
     */
    public void switchView(String viewName) {
        if (instantiatedViews.containsKey(viewName)) {
            final WeakReference<View> viewRef = instantiatedViews.get(viewName);
            if (viewRef != null) {
                final View newView = viewRef.get();
                if (newView != null) {
                    setCurrentView(newView);
                    return;
                }
            }
        }

        lookupClass(viewName).ifPresent(viewClass -> {
            try {
                final View newView = viewClass.newInstance();
                ParticleInjector.inject(newView);
                newView.init();
                if (newView.getContent() != null) {
                    newView.getContent().getStyleClass().add("view");
                    if (newView.getContent() instanceof Parent) {
                        final URL uri = viewClass.getResource(Utils.getViewName(viewClass) + ".css");
                        if (uri != null) {
                            final String uriToCss = uri.toExternalForm();
                            ((Parent) newView.getContent()).getStylesheets().add(uriToCss);
                        }
                    }
                } else {
                    LOGGER.log(Level.SEVERE, "View ''{0}'' has no content", viewClass);
                }
                instantiatedViews.put(viewName, new WeakReference<>(newView));
                setCurrentView(newView);
            } catch (IllegalAccessException | InstantiationException e) {
                LOGGER.log(Level.SEVERE, "Can not create new instance of view '" + viewClass + "'", e);
            }
        });
    }

    /**
     * Registers the given view class in the ViewManager
     *
     * @param viewClass view class to register in the application
     */
    public void registerView(Class<? extends View> viewClass) {
        final String viewName = Utils.getViewName(viewClass);
        registerView(viewName, viewClass);
    }

    /**
     * Unregisters the given view class and destroys all references to 
     * that view in the ViewManager
     *
     * @param viewClass view class to unregister
     */
    public void unregisterView(Class<? extends View> viewClass) {
        String viewName = Utils.getViewName(viewClass);
        if (instantiatedViews.containsKey(viewName)) {
            final WeakReference<View> viewRef = instantiatedViews.get(viewName);
            if (viewRef != null) {
                final View view = viewRef.get();
                if (view != null) {
                    if (view == getCurrentView()) {
                        setCurrentView(null);
                    }
                    view.dispose();
                }
            }
        }
        instantiatedViews.remove(viewName);
        viewMap.remove(viewName);
    }

    /*********************************************************************
     *   Private Implementation 
     *********************************************************************/

    private void registerView(String viewName, Class<? extends View> viewClass) {
        LOGGER.info("Adding View '" + viewName + "' (" + viewClass + ")");
        viewMap.put(viewName, viewClass);
    }

    private void loadView(Class<? extends Annotation> annotation, String className) {
        try {
            Class<?> loadedClass = Class.forName(className);
            if (! View.class.isAssignableFrom(loadedClass)) {
                throw new IllegalStateException("Class annotated with @ParticleView does not implement View interface");
            }
            Class<View> viewClass = (Class<View>) loadedClass;
            String viewName = AnnotationScanner.getClassAnnotationValue(viewClass, annotation, "name");
            boolean isDefaultView = AnnotationScanner.getClassAnnotationValue(viewClass, annotation, "isDefault");

            registerView(viewName, viewClass);
            
            if (isDefaultView) {
                switchView(viewName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Can not load view '" + className + "'", e);
        }
    }


    private Optional<Class<? extends View>> lookupClass(String viewName) {
        return Optional.ofNullable(viewMap.get(viewName));
    }


    private FXMLLoader getFxmlLoader() {
        if (fxmlLoader == null) {
            fxmlLoader = new FXMLLoader();
        }
        return fxmlLoader;
    }

}
