/*
 * Holds shared constants: the framework version string, a logo image loaded from the classpath,
 * and the keys for application settings and persisted state such as the cached license hash and
 * the main window's position, size and maximized flag.
 */
package com.gluonhq.impl.particle.util;

import com.gluonhq.particle.application.ParticleApplication;

import javafx.scene.image.Image;

public class ParticleProperties {
    
    public static final String PARTICLE_VERSION = "1.1.2";

    /**
     * Loaded during class initialisation; if the resource were absent, getResource would return
     * null and initialisation would fail with a NullPointerException.
     */
    public static final Image GLUON_LOGO = new Image(ParticleApplication.class.getResource("/com/gluonhq/particle/gluon-blue-32x32.png").toExternalForm());       
    
    public static final String PARTICLE_APPLICATION_SHOW_CLOSE_CONFIRMATION = "particle.showCloseConfirmation";

    public static final String VIEW_MANAGER_SCAN_PATH_KEY = "particle.viewManager.scanPath";
    public static final String FORM_MANAGER_SCAN_PATH_KEY = "particle.formManager.scanPath";
    
    public static final String STATE_MANAGER_PERSISTENCE_MODE = "particle.stateManager.persistenceMode";
    public static final String STATE_MANAGER_IMPL_KEY = "particle.stateManager.stateIO.impl";
    
    /**
     * Key under which LicenseManager stores the hash of a license key confirmed valid, letting
     * later starts skip the remote check.
     */
    public static final String STATE_LICENSE_HASH = "particle.application.license.hash";
    
    public static final String STATE_APPLICATION_X = "particle.application.window.x";
    public static final String STATE_APPLICATION_Y = "particle.application.window.y";
    public static final String STATE_APPLICATION_WIDTH = "particle.application.window.width";
    public static final String STATE_APPLICATION_HEIGHT = "particle.application.window.height";
    public static final String STATE_APPLICATION_MAXIMIZED = "particle.application.window.maximized"; 
}
