/*
 * Sets up the example window once the application is initialised: the title, a File menu built
 * from ExampleActions names, an editPerson toolbar button and a first status text.
 */
package example;

import com.gluonhq.particle.application.ParticleApplication;

import javafx.scene.Scene;

import org.controlsfx.control.action.ActionMap;

public class ExampleApplication extends ParticleApplication {

    public ExampleApplication() {
        // loads /config/example.properties
        super("example");
    }

    @Override
    public void postInit(Scene scene) {
        setTitle("Example Application");
        getParticle().buildMenu("File -> [editPerson, Views -> [home, notes], ---, exit]");
        getParticle().getToolBarActions().add(ActionMap.action("editPerson"));
        getParticle().getStatusBar().setText("Ready");
    }
}
