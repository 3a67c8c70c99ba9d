/*
 * Default view named "home", loaded from home.fxml beside this class; ExampleActions.home selects
 * it by that name.
 */
package example;

import com.gluonhq.particle.annotation.ParticleView;
import com.gluonhq.particle.view.FXMLView;

@ParticleView(name = "home", isDefault = true)
public class HomeView extends FXMLView {

    public HomeView() {
        super(HomeView.class.getResource("home.fxml"));
    }
}
