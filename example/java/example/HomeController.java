/*
 * FXML controller that fills its one label from the state saved by the previous run.
 */
package example;

import com.gluonhq.particle.application.ParticleApplication;
import com.gluonhq.particle.state.StateManager;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class HomeController {

    @Inject
    private ParticleApplication application;

    @Inject
    private StateManager stateManager;

    @FXML
    private Label lastWidth;

    @PostConstruct
    public void postConstruct() {
        // With no stored width, as on the first run, the label reads "First start of
        // ExampleApplication". This relies on lastWidth being injected from FXML before the method
        // runs.
        lastWidth.setText(stateManager.getPropertyAsDouble("particle.application.window.width")
                .map(width -> "Window width at the last exit: " + width)
                .orElse("First start of " + application.getClass().getSimpleName()));
    }
}
