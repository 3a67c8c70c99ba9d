package example;

import javafx.application.Application;

/**
 * Starts the example application. With JavaFX on the class path, the main class must not
 * extend Application itself.
 */
public class Launcher {

    public static void main(String[] args) {
        Application.launch(ExampleApplication.class, args);
    }
}
