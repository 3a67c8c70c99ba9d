/*
 * Dialog form for a Person with one text field as its view. importModel copies the person's name
 * into the field and exportModel writes the field's text back; ExampleActions opens it in
 * update-in-place mode.
 */
package example;

import com.gluonhq.particle.annotation.ParticleForm;
import com.gluonhq.particle.form.Form;

import javafx.scene.Node;
import javafx.scene.control.TextField;

@ParticleForm(name = "person")
public class PersonForm extends Form<Person> {

    private final TextField name = new TextField();

    @Override
    protected String getTitle() {
        return "Person";
    }

    @Override
    protected String getMessage() {
        return "Name of the person";
    }

    @Override
    protected Node getView() {
        return name;
    }

    @Override
    protected void importModel(Person person) {
        name.setText(person.getName());
    }

    @Override
    protected void exportModel(Person person) {
        person.setName(name.getText());
    }
}
