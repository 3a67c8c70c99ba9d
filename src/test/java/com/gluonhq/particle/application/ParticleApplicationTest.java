/*
 * Starts a test subclass of ParticleApplication on the JavaFX thread and checks what start sets
 * up: settings from properties, managers ready by postInit, the scene root, title, icon and shown
 * stage. A second test cancels an exit in its confirmation dialog, stops the application, and
 * checks that a new start restores the saved window bounds.
 */
package com.gluonhq.particle.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.impl.particle.util.ParticleProperties;
import com.gluonhq.particle.FxSupport;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ParticleApplicationTest {

    public static class TestApplication extends ParticleApplication {
        Scene postInitScene;
        /**
         * Recorded inside postInit so the test can check that the view, state and form managers
         * already exist at that point.
         */
        boolean managersAtPostInit;

        public TestApplication() {
            super("app");
        }

        @Override
        public void postInit(Scene scene) {
            postInitScene = scene;
            managersAtPostInit = getParticle().getViewManager() != null
                    && getParticle().getStateManager() != null
                    && getParticle().getFormManager() != null;
            setTitle("Test Title");
        }
    }

    private static TestApplication startApplication() throws Exception {
        return FxSupport.call(() -> {
            TestApplication app = new TestApplication();
            // A fresh Stage is passed on the JavaFX thread, as the toolkit would do, and call
            // waits up to 30 seconds for start to return.
            app.start(new Stage());
            return app;
        });
    }

    @Test
    void startLoadsPropertiesSetsTitleIconAndCallsPostInit() throws Exception {
        TestApplication app = startApplication();
        Stage stage = app.getPrimaryStage();

        assertFalse(app.isShowCloseConfirmation(), "particle.showCloseConfirmation=false from /config/app.properties");
        assertTrue(app.managersAtPostInit);
        assertSame(stage.getScene(), app.postInitScene);
        assertSame(app.getParticle(), stage.getScene().getRoot());
        assertEquals("Test Title", stage.getTitle());
        assertTrue(stage.isShowing());
        assertEquals(ParticleProperties.GLUON_LOGO, stage.getIcons().get(0));
        FxSupport.call(() -> { stage.close(); return null; });
    }

    @Test
    void exitAsksAndCancelKeepsRunningThenStopSavesWindowBoundsForNextStart() throws Exception {
        TestApplication app = startApplication();
        Stage stage = app.getPrimaryStage();
        // the window system may still report its first size after a change: set until it stays
        FxSupport.waitFor(() -> {
            // settled is read before the setters run, so the loop ends only when a round finds all
            // four values kept from the round before. For example, a width still reported at its
            // old value after setWidth(640) forces another try.
            boolean settled = stage.getX() == 40 && stage.getY() == 30 && stage.getWidth() == 640 && stage.getHeight() == 480;
            stage.setX(40);
            stage.setY(30);
            stage.setWidth(640);
            stage.setHeight(480);
            return settled;
        });
        FxSupport.call(() -> { app.setShowCloseConfirmation(true); return null; });

        // exit blocks in the confirmation dialog, so it is started with later, leaving the test
        // thread free to find and answer that dialog.
        CompletableFuture<Object> exit = FxSupport.later(() -> { app.exit(); return null; });
        DialogPane question = FxSupport.dialog();
        assertEquals("Are you sure you want to exit?", question.getContentText());
        FxSupport.press(question, ButtonType.CANCEL);
        exit.get(30, TimeUnit.SECONDS);
        assertTrue(FxSupport.call(stage::isShowing));

        // stop saves the bounds that the next start is checked against, so it must run before the
        // second startApplication.
        FxSupport.call(() -> { app.stop(); stage.close(); return null; });

        Stage next = startApplication().getPrimaryStage();
        assertEquals(40, next.getX());
        assertEquals(30, next.getY());
        assertEquals(640, next.getWidth());
        assertEquals(480, next.getHeight());
        assertFalse(next.isMaximized());
        FxSupport.call(() -> { next.close(); return null; });
    }
}
