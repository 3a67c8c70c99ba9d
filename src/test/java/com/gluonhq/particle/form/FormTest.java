/*
 * Exercises Form through a Particle's FormManager with a small Item model. One form instance is
 * reused per class and mode, each show imports the given model, and the update mode decides
 * whether OK edits that model or returns a new object. Each dialog is started with FxSupport.later
 * because showAndWait blocks, while the test thread finds the dialog, types and presses a button.
 */
package com.gluonhq.particle.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.particle.FxSupport;
import com.gluonhq.particle.annotation.ParticleForm;
import com.gluonhq.particle.application.Particle;

import java.io.Serializable;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class FormTest {

    public static class Item implements Serializable {
        String name;

        public Item() {
        }

        Item(String name) {
            this.name = name;
        }
    }

    @ParticleForm(name = "item")
    public static class ItemForm extends Form<Item> {
        final TextField field = new TextField();
        /**
         * Set by dispose, so the test can see that unregistering a form disposes it.
         */
        boolean disposed;

        public ItemForm() {
            this(null);
        }

        /**
         * The final task receives the edited item and the update mode, and its result becomes the
         * dialog's result; the no-arg constructor passes null for none.
         */
        ItemForm(BiFunction<Item, UpdateMode, Item> finalTask) {
            super(finalTask);
        }

        @Override protected String getTitle() { return "Item"; }
        @Override protected String getMessage() { return "Edit the item"; }
        @Override protected Node getView() { return field; }
        @Override protected void importModel(Item item) { field.setText(item.name); }
        @Override protected void exportModel(Item item) { item.name = field.getText(); }
        @Override public void dispose() { disposed = true; }
    }

    @ParticleForm(name = "task")
    public static class TaskForm extends ItemForm {
        public TaskForm() {
            // For model "Ann" in UPDATE_IN_PLACE mode, this yields a new Item named "Ann via
            // UPDATE_IN_PLACE".
            super((item, mode) -> new Item(item.name + " via " + mode));
        }
    }

    private Particle particle;

    private <F extends Form<Item>> F form(Class<F> cls, Form.UpdateMode mode) throws Exception {
        // By default JUnit creates a new test instance per test method, so each test gets its own
        // shown Particle and its own forms.
        if (particle == null) {
            particle = FxSupport.showParticle("forms");
        }
        // getForm returns an Optional, and get throws when it is empty, which fails the test.
        return FxSupport.call(() -> particle.getFormManager().getForm(cls, mode).get());
    }

    /** Shows the dialog, waits until it shows the expected text, types the new text and presses the button. */
    private Optional<Item> edit(CompletableFuture<Optional<Item>> shown, ItemForm form, String expected,
            String typed, ButtonType button) throws Exception {
        DialogPane pane = FxSupport.dialog();
        // Waiting for the model's text in the field keeps the typed text from being set before the
        // model is imported.
        FxSupport.waitFor(() -> expected.equals(form.field.getText()));
        FxSupport.call(() -> { form.field.setText(typed); return null; });
        FxSupport.press(pane, button);
        return shown.get(30, TimeUnit.SECONDS);
    }

    private Window owner() {
        return particle.getScene().getWindow();
    }

    @Test
    void reusedFormImportsEachModelAndUpdatesInPlace() throws Exception {
        ItemForm form = form(ItemForm.class, Form.UpdateMode.UPDATE_IN_PLACE);
        // Asking again for the same class and mode returns the same instance, which is why the
        // second edit must import Bob instead of keeping Anna.
        assertSame(form, form(ItemForm.class, Form.UpdateMode.UPDATE_IN_PLACE));
        assertTrue(form.field.getStyleClass().contains("form"));
        Item ann = new Item("Ann");
        Item bob = new Item("Bob");

        Optional<Item> first = edit(FxSupport.later(() -> form.showAndWait(owner(), ann)), form, "Ann", "Anna", ButtonType.OK);
        assertSame(ann, first.get());
        assertEquals("Anna", ann.name);

        Optional<Item> second = edit(FxSupport.later(() -> form.showAndWait(owner(), bob)), form, "Bob", "Bobby", ButtonType.OK);
        assertSame(bob, second.get());
        assertEquals("Bobby", bob.name);
        assertEquals("Anna", ann.name);

        FxSupport.call(() -> { particle.getFormManager().unregisterForm(ItemForm.class); return null; });
        assertTrue(form.disposed);
    }

    @Test
    void newInstanceLeavesModelAndCancelGivesNothing() throws Exception {
        ItemForm form = form(ItemForm.class, Form.UpdateMode.UPDATE_NEW_INSTANCE);
        Item ann = new Item("Ann");

        Item created = edit(FxSupport.later(() -> form.showAndWait(owner(), ann)), form, "Ann", "Eve", ButtonType.OK).get();
        // In UPDATE_NEW_INSTANCE mode the result is a different object holding the typed text,
        // while the passed model keeps "Ann".
        assertNotSame(ann, created);
        assertEquals("Eve", created.name);
        assertEquals("Ann", ann.name);

        // Cancel gives an empty Optional and exports nothing, so ann still reads "Ann" although
        // "Zed" was typed.
        Optional<Item> cancelled = edit(FxSupport.later(() -> form.showAndWait(owner(), ann)), form, "Ann", "Zed", ButtonType.CANCEL);
        assertFalse(cancelled.isPresent());
        assertEquals("Ann", ann.name);
    }

    @Test
    void finalTaskResultIsReturnedThroughConfiguredButton() throws Exception {
        TaskForm form = form(TaskForm.class, Form.UpdateMode.UPDATE_IN_PLACE);
        Item ann = new Item("Ann");
        // okButton("Save") gives the confirming button the text Save, so its ButtonType is looked
        // up by that text below.
        CompletableFuture<Optional<Item>> shown = FxSupport.later(() -> form.configure(owner(), ann).okButton("Save").showAndWait());
        DialogPane pane = FxSupport.dialog();
        ButtonType save = FxSupport.call(() -> pane.getButtonTypes().stream()
                .filter(type -> type.getText().equals("Save")).findFirst().get());
        FxSupport.waitFor(() -> "Ann".equals(form.field.getText()));
        FxSupport.press(pane, save);
        assertEquals("Ann via UPDATE_IN_PLACE", shown.get(30, TimeUnit.SECONDS).get().name);
    }
}
