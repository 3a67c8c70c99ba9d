package com.gluonhq.particle.view;

import com.gluonhq.impl.particle.util.ParticleInjector;
import com.gluonhq.impl.particle.util.Utils;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;

import javax.inject.Inject;

/**
 * View implementation that loads the UI node using FXML.
 * {@link javax.inject.Inject} annotated variables in the controller
 * will be set from {@link com.gluonhq.impl.particle.util.ParticleInjector},
 * e.g. {@link com.gluonhq.particle.application.Particle}.
 * 
 */
public class FXMLView implements View {

    private static final Logger LOGGER = Logger.getLogger(FXMLView.class.getName());

    @Inject
    private ResourceBundle resourceBundle;

    @Inject
    private FXMLLoader fxmlLoader;

    private final URL fxmlFile;
    private Node content;
    private Object controller;
    
    /**
     * Create new instance of a FXMLView from the given .fxml file.
     * 
     * @param fxmlFile The URL of a .fxml file
     */
    public FXMLView(final URL fxmlFile) {
        this.fxmlFile = fxmlFile;
    }

    @Override
    public Node getContent() {
        if (content == null) {
            load();
        }
        return content;
    }

    /**
     * The controller that is created when loading the UI node using FXML.
     * 
     * @return the FXML controller
     */
    public Object getController() {
        if (content == null) {
            load();
        }
        return controller;
    }
    
    private void load() {
    	fxmlLoader.setRoot(null);
    	fxmlLoader.setController(null);
        fxmlLoader.setResources(resourceBundle);
        fxmlLoader.setLocation(fxmlFile);
        try {
            content = fxmlLoader.load();
            controller = fxmlLoader.getController();
            if (controller != null) {
                ParticleInjector.inject(controller);
            }
            if (content != null && content instanceof Parent) {
                URL uri = getClass().getResource(Utils.getViewName(getClass()) + ".css");
                if (uri != null) {
                    String uriToCss = uri.toExternalForm();
                    ((Parent) content).getStylesheets().add(uriToCss);
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Can not load FXML file '" + fxmlFile + "'", e);
        }
    }
}
