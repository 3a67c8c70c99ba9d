package com.gluonhq.particle;

import com.gluonhq.particle.application.Particle;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs test code on the JavaFX thread, and finds and answers the dialogs that it shows.
 */
public final class FxSupport {

    static {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs once per JVM
        }
        Platform.setImplicitExit(false);
    }

    private FxSupport() {
    }

    public static <T> T call(Callable<T> callable) throws Exception {
        return later(callable).get(30, TimeUnit.SECONDS);
    }

    /** Starts the call on the JavaFX thread without waiting, for calls that block in a dialog. */
    public static <T> CompletableFuture<T> later(Callable<T> callable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /** Waits until the supplier, asked on the JavaFX thread, gives a value that is not null or false. */
    public static <T> T waitFor(Supplier<T> supplier) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            T value = call(supplier::get);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }

    public static DialogPane dialog() throws Exception {
        return waitFor(() -> Window.getWindows().stream()
                .filter(Window::isShowing)
                .map(w -> w.getScene().getRoot())
                .filter(DialogPane.class::isInstance)
                .map(DialogPane.class::cast)
                .findFirst().orElse(null));
    }

    public static void press(DialogPane pane, ButtonType type) throws Exception {
        call(() -> {
            ((Button) pane.lookupButton(type)).fire();
            return null;
        });
    }

    /** A Particle as the root of a scene in a shown stage, as ParticleApplication.start joins it. */
    public static Particle showParticle(String name) throws Exception {
        return call(() -> {
            Particle particle = new Particle(name);
            Stage stage = new Stage();
            stage.setScene(new Scene(particle, 800, 600));
            stage.show();
            return particle;
        });
    }
}
