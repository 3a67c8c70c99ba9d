/*
 * View named "notes" whose content is one TextArea created with the instance, so typed notes last
 * only as long as that instance.
 */
package example;

import com.gluonhq.particle.annotation.ParticleView;
import com.gluonhq.particle.view.View;

import javafx.scene.Node;
import javafx.scene.control.TextArea;

@ParticleView(name = "notes")
public class NotesView implements View {

    private final TextArea notes = new TextArea("Notes are kept while the application runs.");

    @Override
    public Node getContent() {
        return notes;
    }
}
