/*
 * Reflection helpers that create instances from a class or class name, logging failures and
 * returning null instead of throwing. Others derive view and form names from the @ParticleView and
 * @ParticleForm annotations, optionally prefixed with the class's package.
 */
package com.gluonhq.impl.particle.util;

import com.gluonhq.particle.annotation.ParticleForm;
import com.gluonhq.particle.annotation.ParticleView;
import com.gluonhq.particle.form.Form;
import com.gluonhq.particle.view.View;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Utils {

    private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());

    /**
     * The cast to Class<T> is unchecked, so a class not assignable to expectedType is not caught
     * here.
     */
    public static <T> T instantiateClass(Class<T> expectedType, String clsName) {
        try {
            Class<T> cls = (Class<T>) Class.forName(clsName);
            return instantiateClass(cls);
        } catch (ClassNotFoundException e) {
            LOGGER.log(Level.SEVERE, "Could not instantiate class '" + clsName + "'");
        }
        return null;
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor; exceptions thrown by the
     * constructor itself propagate to the caller.
     */
    public static <T> T instantiateClass(Class<T> cls) {
        try {
            return cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            LOGGER.log(Level.SEVERE, "Could not instantiate class '" + cls + "'", e);
        }
        return null;
    }

    public static String getViewName(Class<? extends View> cls) {
        if (!cls.isAnnotationPresent(ParticleView.class)) {
            throw new IllegalArgumentException("View class must have @ParticleView annotation");
        }
        ParticleView viewAnnotation = cls.getAnnotation(ParticleView.class);
        return viewAnnotation.name();
    }

    /**
     * The annotation's name, not the class name, supplies the last part: a view in package
     * com.app.views annotated with name "main" gives "com.app.views.main".
     */
    public static String getViewFullName(Class<? extends View> cls) {
        return cls.getPackage().getName() + "." + getViewName(cls);
    }
    
    public static String getFormName(Class<? extends Form> cls) {
        if (!cls.isAnnotationPresent(ParticleForm.class)) {
            throw new IllegalArgumentException("Form class must have @ParticleForm annotation");
        }
        ParticleForm formAnnotation = cls.getAnnotation(ParticleForm.class);
        return formAnnotation.name();
    }

    public static String getFormFullName(Class<? extends Form> cls) {
        return cls.getPackage().getName() + "." + getFormName(cls);
    }
}
