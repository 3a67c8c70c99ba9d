package com.gluonhq.particle.form;

import com.gluonhq.impl.particle.util.AnnotationScanner;
import com.gluonhq.impl.particle.util.ApplicationProperties;
import com.gluonhq.impl.particle.util.ParticleInjector;
import com.gluonhq.impl.particle.util.ParticleProperties;
import com.gluonhq.impl.particle.util.Utils;
import com.gluonhq.particle.annotation.ParticleForm;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Parent;

/**
 * This class manages the forms that are available to the application. It is used to
 * automatically register the forms of the application, as well as to reuse the same
 * form instances.
 */
public final class FormManager {
    private static final Logger LOGGER = Logger.getLogger(FormManager.class.getName());
    
    private final Map<String, Class<? extends Form<?>>> formMap;
    /**
     * These are weak references. A form that nothing else holds may be collected, after which
     * getForm creates and pre-initialises a new instance.
     */
    private final Map<Class<? extends Form<?>>, WeakReference<Form<?>>> instantiatedForms;

    public FormManager() {
        LOGGER.info("New FormManager");
        formMap = new HashMap<>();
        instantiatedForms = new HashMap<>();
        
        ParticleInjector.bind(this);
    }
    
    /**
     * scanPath is a comma-separated list of class-name prefixes, and they are not trimmed. With
     * "com.a,com.b" the class com.a.X loads. With "com.a, com.b" the second prefix starts with a
     * space and matches nothing. Without the property, every scanned class loads. An empty value
     * splits into one empty prefix, which also matches every class.
     */
    public void init() {
        String scanPath = ApplicationProperties.getApplicationProperty(ParticleProperties.FORM_MANAGER_SCAN_PATH_KEY);
        String[] paths = (scanPath == null) ? null : scanPath.split(",");
        AnnotationScanner.scanForType(ParticleForm.class, (annotation, className) -> {
            if (paths != null) {
                for (String path : paths) {
                    if (className.startsWith(path)) {
                        loadForm(annotation, className);
                        // Scanning stops at the first matching prefix, so overlapping prefixes
                        // register a class only once.
                        return;
                    }
                }
            } else {
                loadForm(annotation, className);
            }
        });
    }
    
    /**
     * Only forms that are still reachable are disposed. Both maps keep their entries.
     */
    public void dispose() {
        instantiatedForms.values().stream().forEach((formRef) -> {
            if (formRef != null) {
                Form form = formRef.get();
                if (form != null) {
                    form.dispose();
                }
            }
        });
    }
    
    /**
     * Returns the instance of the requested form class, if it has been instantiated before,
     * or a new instance of the form class otherwise (which will then be registered with
     * this FormManager instance, guaranteeing only ever one instance of a particular
     * Form class at a time).
     * 
     * @param <T>       The type of the form.
     * @param formCls   The class instance of the form that should be retrieved
     * @param updateMode Specifies whether the Form will be used to update a model object, or to
     *      start a create transaction. <strong>This should be considered as a hint, and forms
     *      may choose to ignore this UpdateMode.</strong>
     * @return An {@link Optional} instance holding the Form
     */
    public <T extends Form<?>> Optional<T> getForm(Class<T> formCls, final Form.UpdateMode updateMode) {
        if (instantiatedForms.containsKey(formCls)) {
            final WeakReference<Form<?>> formRef = instantiatedForms.get(formCls);
            if (formRef != null) {
                Form<?> form = formRef.get();
                if (form != null) {
                    // The cached instance is shared, so setting its mode here also changes it for
                    // every earlier holder.
                    form.setUpdateMode(updateMode);
                    return (Optional<T>) Optional.of(form);
                }
            }
        }
        
        // The form did not exist, so we instantiate it now and return it
        try {
            // Needs an accessible no-arg constructor. Only the two reflective exceptions become an
            // empty result. Anything thrown by the constructor, by injection or by preInit
            // propagates.
            final Form<?> newForm = formCls.newInstance();
            ParticleInjector.inject(newForm);
            newForm.setUpdateMode(updateMode);
            // The order matters. preInit sees the injected fields and the mode, and runs before
            // getView is first called.
            newForm.preInit();
            
            // getView is called several times here. The style class and stylesheet reach the shown
            // view only if it returns the same node each time.
            if (newForm.getView()!= null) {
                newForm.getView().getStyleClass().add("form");
                if (newForm.getView() instanceof Parent) {
                    // Looks for "<form name>.css" next to the form class. If it is absent, no
                    // stylesheet is added.
                    URL uri = formCls.getResource(Utils.getFormName(formCls) + ".css");
                    if (uri != null) {
                        String uriToCss = uri.toExternalForm();
                        ((Parent) newForm.getView()).getStylesheets().add(uriToCss);
                    }
                }
            } else {
                // A form without a view is still cached and returned.
                LOGGER.log(Level.SEVERE, "Form ''{0}'' has no content", formCls);
            }
            
            // create weak reference so that we do not maintain long term ownership
            instantiatedForms.put(formCls, new WeakReference<>(newForm));
            return (Optional<T>) Optional.of(newForm);
        } catch (IllegalAccessException | InstantiationException e) {
            LOGGER.log(Level.SEVERE, "Can not create new instance of form '" + formCls + "'", e);
            return Optional.empty();
        }
    }

    /**
     * Registers the given form class under the form name derived from it.
     * 
     * @param formClass
     */
    public void registerForm(final Class<? extends Form<?>> formClass) {
        final String formName = Utils.getFormName(formClass);
        LOGGER.info("Adding form '" + formName + "' (" + formClass + ")");
        // A second class with the same form name replaces the first.
        formMap.put(formName, formClass);
    }
    
    /**
     * Unregisters the Form with the given class, and disposes this form (calling the
     * {@link Form#dispose } method).
     * 
     * @param formClass
     * @see Form#dispose() 
     */
    public void unregisterForm(final Class<? extends Form<?>> formClass) {
        final String formName = Utils.getFormName(formClass);
        
        // was the form dialog ever instantiated?
        if (instantiatedForms.containsKey(formClass)) {
            final WeakReference<Form<?>> formRef = instantiatedForms.get(formClass);
            if (formRef != null) {
                Form<?> form = formRef.get();
                if (form != null) {
                    form.dispose();
                }
            }
        }
        
        // remove this form from the map
        instantiatedForms.remove(formClass);
        // Also applies to classes that were never instantiated; then only the map entries are
        // removed.
        formMap.remove(formName);
    }

    /**
     * Failures, including a class that does not extend Form, are logged per class, so scanning
     * continues with the rest.
     */
    private void loadForm(Class<? extends Annotation> annotation, String className) {
        try {
            final Class<?> rawFormClass = Class.forName(className);
            if (!Form.class.isAssignableFrom(rawFormClass)) {
                throw new IllegalStateException("Class annotated with @ParticleForm does not extend Form");
            }
            
            final Class<Form<?>> formClass = (Class<Form<?>>)rawFormClass;
            registerForm(formClass);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Can not load form '" + className + "'", e);
        }
    }
}
