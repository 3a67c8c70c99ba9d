/*
 * Finds classes carrying given annotations by scanning the classpath or given paths and reports
 * each annotation and class name pair to a consumer. Results are memoised per annotation in a
 * static map, so a later request replays cached class names without scanning, and only uncached
 * annotations go to the detector. The map is a plain HashMap shared by all callers. A separate
 * helper reads an attribute of a class's annotation reflectively.
 */
package com.gluonhq.impl.particle.util;

import eu.infomas.annotation.AnnotationDetector;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnnotationScanner {

    private static final Logger LOGGER = Logger.getLogger(AnnotationScanner.class.getName());

    /**
     * An entry is created only when the detector reports a class, so an annotation with no
     * matching classes stays uncached and is scanned again on every request.
     */
    private static final Map<Class<? extends Annotation>, List<String>> resolvedAnnotations = new HashMap<>();
    
    private AnnotationScanner() {
    }
    
    public static void scanForType(Class<? extends Annotation> annotation, BiConsumer<Class<? extends Annotation>, String> consumer) {
        // Passing null for the varargs parameter makes paths itself null, which selects a full
        // classpath scan.
        scanForType(new Class[] { annotation }, consumer, null);
    }
    
    public static void scanForType(Class<? extends Annotation>[] annotations, BiConsumer<Class<? extends Annotation>, String> consumer) {
        scanForType(annotations, consumer, null);
    }

    /**
     * Cached annotations are delivered to the consumer first, then newly found ones as the
     * detector reports them.
     */
    public static void scanForType(Class<? extends Annotation>[] annotations, BiConsumer<Class<? extends Annotation>, String> consumer, String... paths) {
        List<Class<? extends Annotation>> stillToScan = new ArrayList<>();
        for (Class<? extends Annotation> annotation :annotations) {
            if (resolvedAnnotations.containsKey(annotation)) {
                List<String> classes = resolvedAnnotations.get(annotation); 
                for (String className : classes) {
                    consumer.accept(annotation, className);
                }
            } else {
                stillToScan.add(annotation);
            }
        }
        if (stillToScan.isEmpty()) {
            return;
        }
        
        AnnotationDetector.TypeReporter reporter = new AnnotationDetector.TypeReporter() {
            @Override
            public Class<? extends Annotation>[] annotations() {
                return stillToScan.toArray(new Class[stillToScan.size()]);
            }
            
            @Override
            public void reportTypeAnnotation(Class<? extends Annotation> annotation, String className) {
                // Recording before calling the consumer keeps the class cached even if the
                // consumer throws.
                resolvedAnnotations.computeIfAbsent(annotation, a -> new ArrayList<>())
                        .add(className);
                consumer.accept(annotation, className);
            }
        }; 
        
        AnnotationDetector detector = new AnnotationDetector(reporter);
        
        try {
            if (paths == null) {
                detector.detect();
            } else {
                detector.detect(paths);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Can not scan for annotations", e);
        }
    }

    /**
     * Invokes the annotation's accessor method named by attributeName; returns null when the class
     * lacks the annotation or the lookup or call fails. The cast to T is unchecked, so a wrong T
     * surfaces only where the caller uses the value.
     */
    public static <T> T getClassAnnotationValue(Class classType, Class annotationType, String attributeName) {
        T value = null;
        Annotation annotation = classType.getAnnotation(annotationType);
        if (annotation != null) {
            try {
                value = (T) annotation.annotationType().getMethod(attributeName).invoke(annotation);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Can not get annotation value for attribute named '" + attributeName + "' on annotation '" + annotationType + "'", ex);
            }
        }
        return value;
    }

}
