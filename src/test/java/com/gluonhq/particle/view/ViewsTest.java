/*
 * Exercises view management in a Particle application that FxSupport shows, with each test's
 * assertions running inside FxSupport.call. CountingView subclasses count their lifecycle
 * callbacks, so the first test can check how the default view, switching by name or class,
 * re-showing and unregistering drive init, start, stop and dispose, and whether each view's
 * content is attached to the application scene. The FXML views and GreetingController check that a
 * loaded controller gets Particle, ViewManager and StateManager injected before its post-construct
 * method, and that an FXML view can also load with no controller.
 */
package com.gluonhq.particle.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.particle.FxSupport;
import com.gluonhq.particle.annotation.ParticleView;
import com.gluonhq.particle.application.Particle;
import com.gluonhq.particle.state.StateManager;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.junit.jupiter.api.Test;

class ViewsTest {

    /**
     * Each counter changes only through its lifecycle callback, and each instance owns one
     * StackPane, so tests can compare a view's scene attachment by identity.
     */
    public static class CountingView implements View {
        final StackPane content = new StackPane();
        int inits, starts, stops, disposals;

        @Override public Node getContent() { return content; }
        @Override public void init() { inits++; }
        @Override public void start() { starts++; }
        @Override public void stop() { stops++; }
        @Override public void dispose() { disposals++; }
    }

    /**
     * Being the default view, this is the current view right after showParticle("views"), which
     * the first assertion relies on.
     */
    @ParticleView(name = "first", isDefault = true)
    public static class SampleFirstView extends CountingView { }

    @ParticleView(name = "second")
    public static class SampleSecondView extends CountingView { }

    /** Outside the scan path of /config/views.properties. */
    @ParticleView(name = "outside")
    public static class OutsideView extends CountingView { }

    @ParticleView(name = "greeting")
    public static class SampleGreetingView extends FXMLView {
        public SampleGreetingView() {
            super(SampleGreetingView.class.getResource("greeting.fxml"));
        }
    }

    @ParticleView(name = "plain")
    public static class SamplePlainView extends FXMLView {
        public SamplePlainView() {
            super(SamplePlainView.class.getResource("plain.fxml"));
        }
    }

    /**
     * The constructed flag is true only if all three injections were done before postConstruct
     * ran.
     */
    public static class GreetingController {
        @Inject Particle particle;
        @Inject ViewManager viewManager;
        @Inject StateManager stateManager;
        boolean constructed;

        @PostConstruct
        void postConstruct() {
            constructed = particle != null && viewManager != null && stateManager != null;
        }
    }

    @Test
    void defaultViewSwitchingReuseAndUnregister() throws Exception {
        Particle particle = FxSupport.showParticle("views");
        FxSupport.call(() -> {
            ViewManager viewManager = particle.getViewManager();
            SampleFirstView first = assertInstanceOf(SampleFirstView.class, viewManager.getCurrentView());
            assertSame(particle.getScene(), first.content.getScene());
            assertTrue(first.content.getStyleClass().contains("view"));
            assertTrue(first.content.getStylesheets().get(0).endsWith("first.css"));

            // Switching stops the outgoing view without disposing it and detaches its content from
            // the scene.
            viewManager.switchView("second");
            SampleSecondView second = assertInstanceOf(SampleSecondView.class, viewManager.getCurrentView());
            assertEquals(1, first.stops);
            assertEquals(1, second.starts);
            assertSame(particle.getScene(), second.content.getScene());
            assertNull(first.content.getScene());

            // Switching back by class reuses the same instance: inits stays at 1 while starts
            // reaches 2, so init runs once per instance and start on every showing.
            viewManager.switchView(SampleFirstView.class);
            assertSame(first, viewManager.getCurrentView());
            assertEquals(1, first.inits);
            assertEquals(2, first.starts);
            assertEquals(1, second.stops);

            // Unregistering a view that isn't shown disposes it but leaves the current view alone;
            // first.stops is still the 1 from the earlier switch.
            viewManager.unregisterView(SampleSecondView.class);
            assertEquals(1, second.disposals);
            assertSame(first, viewManager.getCurrentView(), "removing another view keeps the shown one");
            assertEquals(1, first.stops);
            assertSame(particle.getScene(), first.content.getScene());

            // Unregistering the shown view disposes it, detaches its content and leaves no current
            // view.
            viewManager.unregisterView(SampleFirstView.class);
            assertEquals(1, first.disposals);
            assertNull(viewManager.getCurrentView());
            assertNull(first.content.getScene());

            // A name with no registered view leaves the current view null; registering the class
            // explicitly makes the same name switchable.
            viewManager.switchView("outside");
            assertNull(viewManager.getCurrentView(), "views outside the scan path are not registered");
            viewManager.registerView(OutsideView.class);
            viewManager.switchView("outside");
            assertInstanceOf(OutsideView.class, viewManager.getCurrentView());
            return null;
        });
    }

    @Test
    void fxmlViewInjectsControllerAndUsesBundle() throws Exception {
        Particle particle = FxSupport.showParticle("views");
        FxSupport.call(() -> {
            particle.getViewManager().switchView(SampleGreetingView.class);
            SampleGreetingView view = (SampleGreetingView) particle.getViewManager().getCurrentView();
            // This cast holds only because greeting.fxml declares GreetingController as its
            // controller.
            GreetingController controller = (GreetingController) view.getController();
            assertTrue(controller.constructed);
            assertSame(particle, controller.particle);
            Label label = (Label) view.getContent();
            assertEquals("Hello from the bundle", label.getText());
            assertSame(particle.getScene(), label.getScene());
            assertTrue(label.getStyleClass().contains("view"));

            // The plain view still joins the scene even though its FXML declares no controller.
            particle.getViewManager().switchView(SamplePlainView.class);
            SamplePlainView plain = (SamplePlainView) particle.getViewManager().getCurrentView();
            assertSame(particle.getScene(), plain.getContent().getScene(), "an FXML file may name no controller");
            return null;
        });
    }
}
