package com.gluonhq.particle.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to automatically scan a class marking it as a @View by Particle
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParticleView {
    
    /**
     * The name to be used for this View
     * 
     * @return the name to be used for this View
     */
    String name();
    
    /**
     * Whether this View is the default to be shown in its ViewGroup
     * 
     * @return whether this View is the default
     */
    boolean isDefault() default false;
}
