/*
 * Holds the example application's actions. The framework injects the application, the Particle and
 * its view and form managers, and each annotated method becomes an action that ExampleApplication
 * refers to by method name.
 */
package example;

import com.gluonhq.particle.annotation.ParticleActions;
import com.gluonhq.particle.application.Particle;
import com.gluonhq.particle.application.ParticleApplication;
import com.gluonhq.particle.form.Form;
import com.gluonhq.particle.form.FormManager;
import com.gluonhq.particle.view.ViewManager;

import javax.inject.Inject;

import org.controlsfx.control.action.ActionProxy;

@ParticleActions
public class ExampleActions {

    @Inject
    private ParticleApplication application;

    @Inject
    private Particle particle;

    @Inject
    private ViewManager viewManager;

    @Inject
    private FormManager formManager;

    /**
     * One Person is shared by every editPerson call, so edits made in place carry over from one
     * dialog to the next.
     */
    private final Person person = new Person("Ann");

    @ActionProxy(text = "Home")
    public void home() {
        viewManager.switchView("home");
    }

    @ActionProxy(text = "Notes")
    public void notes() {
        viewManager.switchView(NotesView.class);
    }

    @ActionProxy(text = "Edit Person")
    public void editPerson() {
        // An empty Optional, from a missing form or a cancelled dialog, skips the status text.
        formManager.getForm(PersonForm.class, Form.UpdateMode.UPDATE_IN_PLACE)
                .flatMap(form -> form.showAndWait(application.getPrimaryStage(), person))
                .ifPresent(edited -> particle.getStatusBar().setText("Person: " + edited.getName()));
    }

    @ActionProxy(text = "Exit")
    public void exit() {
        application.exit();
    }
}
