package com.gluonhq.particle.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to automatically scan a class marking it as a @Form by Particle
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParticleForm {
    
    /**
     * The name to be used for this Form
     * 
     * @return the name to be used for this Form
     */
    String name();
}
