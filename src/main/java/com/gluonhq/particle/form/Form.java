/*
 * Shows a model object in a JavaFX Dialog and, when OK is pressed, exports the edited values into
 * either that object or a new instance, then optionally passes the result through a final task.
 * Callers use showAndWait or configure, which create a Builder; the Builder builds the DialogPane,
 * calls start, blocks on the dialog, then calls stop. The first time a view gets a scene, a
 * background Service runs initInBackground, then postInit and importModel run on the FX thread;
 * later dialogs that reuse the same view import their model at once. The update mode is read at
 * build and commit time and chooses the buttons, the default modality and how the model is
 * retrieved.
 */
package com.gluonhq.particle.form;

import com.gluonhq.impl.particle.util.ParticleInjector;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.BiFunction;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Window;

public abstract class Form<T extends Serializable> {
    
    public Form(BiFunction<T, UpdateMode, T> finalTask) {
        // A null task is stored as an empty Optional, so retrieveModel can map over it without a
        // null check.
        finalTaskOption = Optional.ofNullable(finalTask);
    }
    
    public Form() {
        this(null);
    }

    //--------------------------------------------------------------------------
    // UPDATE MODE
    //--------------------------------------------------------------------------
    
    public enum UpdateMode {
        /**
         * Allows users to open a form that updates an existing model-object.
         */
        UPDATE_IN_PLACE(ButtonType.OK, ButtonType.CANCEL),
        
        /**
         * Allows users to open a form whose changes are exported into a new
         * instance of the model class on commit, leaving the given model-object
         * untouched.
         */
        UPDATE_NEW_INSTANCE(ButtonType.OK, ButtonType.CANCEL),
        
        /**
         * Allows users to open a form in read-only mode, but not commit any changes.
         */
        VIEW(ButtonType.CLOSE);

        final ButtonType[] buttonTypes;

        private UpdateMode(ButtonType... buttonTypes) {
            this.buttonTypes = buttonTypes;
        }
    }
    
    /**
     * Defaults to VIEW, so a form whose mode is never set shows only a close button in a non-modal
     * dialog.
     */
    private final ObjectProperty<UpdateMode> updateModeProperty = new SimpleObjectProperty<>(this, "updateMode", UpdateMode.VIEW);
    
    public final UpdateMode getUpdateMode() {
        return updateModeProperty.get();
    }
    
    public final void setUpdateMode(UpdateMode value) {
        updateModeProperty.set(value);
    }

    public final ObjectProperty<UpdateMode> updateModeProperty() {
        return updateModeProperty;
    }

    //--------------------------------------------------------------------------
    // RUN FORM
    //--------------------------------------------------------------------------

    public final Optional<T> showAndWait(T model) {
        return showAndWait(null, model);
    }
    
    public final Optional<T> showAndWait(Window owner, T model) {
        // Uses Builder defaults: not resizable, modality chosen from the update mode, standard
        // OK/Cancel/Close button types.
        return configure(owner, model).showAndWait();
    }
    
    public final Builder configure(T model) {
        return configure(null, model);
    }
    
    public final Builder configure(Window owner, T model) {
        return new Builder(owner, model);
    }
        
    //--------------------------------------------------------------------------
    // ABSTRACT API
    //--------------------------------------------------------------------------

    protected abstract String getTitle();
    protected Node getGraphic() { return null; }
    protected abstract String getMessage();
    protected abstract Node getView();
    protected abstract void importModel(T object);
    protected abstract void exportModel(T object);

    //--------------------------------------------------------------------------
    // LIFECYCLE API
    //--------------------------------------------------------------------------
    
    /**
     * Called after injection and before the view is first accessed.
     */
    protected void preInit() { }
    
    /**
     * Called during a lifecycle event (first part of the overall lifecycle logic).
     */
    protected void initInBackground() { }
    
    /**
     * Called after {@link #initInBackground} has finished, before the model is
     * imported. Called on the JavaFX Application Thread.
     */
    protected void postInit() { }
    
    /**
     * Called each time the view for this form is shown.
     */
    protected void start() { }

    /**
     * Called each time the view for this form is hidden.
     */
    protected void stop() { }

    /**
     * Called when this Form instance is no longer needed.
     */
    public void dispose() { }

    //--------------------------------------------------------------------------
    // PRIVATE IMPLEMENTATION
    //--------------------------------------------------------------------------
    
    private Optional<BiFunction<T, UpdateMode, T>> finalTaskOption;

    /**
     * Runs from the dialog's result converter when OK is pressed. Any failure, including a model
     * class without an accessible no-arg constructor or a null model, is wrapped in a
     * RuntimeException and thrown out of the converter.
     */
    private T retrieveModel(T model) {
        try {
            final T m;
            if (getUpdateMode() == UpdateMode.UPDATE_IN_PLACE) {
                m = model;
            } else {
                // A new instance of the model's runtime class receives the exported values, so the
                // caller's object stays unchanged in the modes other than UPDATE_IN_PLACE.
                m = (T) model.getClass().newInstance();
            }
            
            exportModel(m);
            
            // If a final task is set, its return value, not m, becomes the dialog result; a task
            // that returns null yields an empty Optional from showAndWait.
            return finalTaskOption
                   .map(task -> task.apply(m, getUpdateMode()))
                   .orElse(m);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private void beginLifecycle(T model) {
        // A new Service is created per call; Service.start must run on the FX thread, which is why
        // it is reached through Platform.runLater.
        new LifecycleService(model).start();
    }

    private void finishLifecycle(T model) {
        // postInit runs before importModel, so subclass setup is complete before the model's
        // values are pushed into the view.
        postInit();
        importModel(model);
    }
    
    
    //--------------------------------------------------------------------------
    // PRIVATE INNER CLASSES
    //--------------------------------------------------------------------------

    private class LifecycleService extends Service<Void> {
        
        /**
         * Captured so the deferred import fills in the model of the dialog that first showed the
         * view.
         */
        private final T model;
        
        public LifecycleService(T model) {
            this.model = model;
        }
        
        @Override protected Task<Void> createTask() {
            return new LifecycleTask();
        }
        
        private class LifecycleTask extends Task<Void> {
            @Override protected Void call() throws Exception {
                initInBackground();
                return null;
            }
            
            /**
             * done runs when the task ends by success, exception or cancellation, so the model is
             * still imported if initInBackground throws; runLater moves that work from the worker
             * thread to the FX thread.
             */
            @Override protected void done() {
                Platform.runLater(() -> finishLifecycle(model));
            }
        }
    }
    
    
    
    public final class Builder {
        private boolean resizable = false;
        /**
         * Null means the modality is chosen from the update mode when the dialog is shown.
         */
        private Modality modality = null;
        private ButtonType okButtonType = ButtonType.OK;
        private ButtonType cancelButtonType = ButtonType.CANCEL;
        private ButtonType closeButtonType = ButtonType.CLOSE;

        private final Window owner;
        private final T model;

        protected Builder(Window owner, T model) {
            this.owner = owner;
            this.model = model;
        }

        public final Builder resizable(boolean resizable) {
            this.resizable = resizable;
            return this;
        }
        
        public final Builder modality(Modality modality) {
            this.modality = modality;
            return this;
        }

        public final Builder okButton(String name) {
            // The result converter compares the pressed button to okButtonType by identity, so
            // this custom button is what produces a result once set.
            this.okButtonType = new ButtonType(name, ButtonBar.ButtonData.OK_DONE);
            return this;
        }

        public final Builder cancelButton(String name) {
            this.cancelButtonType = new ButtonType(name, ButtonBar.ButtonData.CANCEL_CLOSE);
            return this;
        }

        public final Builder closeButton(String name) {
            this.closeButtonType = new ButtonType(name, ButtonBar.ButtonData.CANCEL_CLOSE);
            return this;
        }
        
        public final Optional<T> showAndWait() {
            Dialog<T> dlg = buildDialog(model);
            dlg.initOwner(owner);
            // For example, VIEW with no explicit modality gives Modality.NONE, while
            // UPDATE_IN_PLACE or UPDATE_NEW_INSTANCE gives WINDOW_MODAL.
            dlg.initModality(modality != null ? modality : (getUpdateMode() == UpdateMode.VIEW ? Modality.NONE : Modality.WINDOW_MODAL));
            dlg.setResizable(resizable);
            // start runs before the view has a scene, so on the first show it precedes postInit
            // and importModel; stop runs only after the blocking showAndWait returns.
            start();
            Optional<T> result = dlg.showAndWait();
            stop();
            return result;
        }



        private Dialog<T> buildDialog(T model) {
            Dialog<T> dlg = new Dialog<>();
            dlg.setTitle(getTitle());
            dlg.setDialogPane(buildDialogPane(model));
            // Cancel, Close or closing the window maps to null, which Dialog turns into an empty
            // Optional.
            dlg.setResultConverter(buttonType -> okButtonType == buttonType ? retrieveModel(model) : null);
            return dlg;
        }

        /**
         * This marker in the view's properties attaches the lifecycle listener once per view node.
         * So the background lifecycle runs only for the first dialog that shows that node, and
         * each later dialog imports its own model directly.
         */
        private static final String INIT_UI_SET = "particle-form-inited";
        private DialogPane buildDialogPane(T model) {
            DialogPane dlgPane = new DialogPane();
            Node view = Form.this.getView();
            
            // Injection happens every time a dialog is built, not only on the first show.
            ParticleInjector.inject(view);
            
            // start lifecycle events for this form
            if (view.getProperties().get(INIT_UI_SET) != Boolean.TRUE) {
                view.sceneProperty().addListener(new ChangeListener<Scene>() {
                    @Override public void changed(ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene) {
                        // Only the change from no scene to a scene starts the lifecycle; the
                        // listener then removes itself so it fires once.
                        if (oldScene == null && newScene != null) {
                            Platform.runLater(() -> beginLifecycle(model));
                            view.sceneProperty().removeListener(this);
                        }
                    }
                });
                view.getProperties().put(INIT_UI_SET, Boolean.TRUE);
            } else {
                // On reuse, initInBackground and postInit are not run again; the model is imported
                // right away, before the dialog is shown.
                importModel(model);
            }
            
            dlgPane.setPrefSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
            // A Node has at most one parent, so placing the view in a new StackPane detaches it
            // from the previous dialog's content.
            dlgPane.setContent(new StackPane(view));
            dlgPane.setHeaderText(getMessage());
            dlgPane.setGraphic(getGraphic());
            // Only the update modes get an OK button, so a VIEW dialog can never produce a result.
            if (getUpdateMode() == UpdateMode.VIEW) {
                dlgPane.getButtonTypes().addAll(closeButtonType);
            } else {
                dlgPane.getButtonTypes().addAll(okButtonType,cancelButtonType);                
            }
            
            return dlgPane;
        }
    }
}
