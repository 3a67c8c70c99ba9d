/*
 * Supplies java.util.prefs roots backed by properties files: the system root at
 * config/application.properties under the working directory, the user root at a per-application
 * file under the user's home directory. Both methods share one cached root plus a flag recording
 * which kind it is, so switching between system and user rebuilds the root.
 */
package com.gluonhq.impl.particle.preferences;

import com.gluonhq.impl.particle.util.ParticleInjector;

import java.io.File;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import javax.inject.Inject;

public class FilePreferencesFactory implements PreferencesFactory {

    private Preferences rootPreferences;
    private boolean isSystemPreferences = false;

    @Inject
    public String particleName;

    /**
     * Injection runs in the constructor so particleName is already set when userRoot picks a file
     * name.
     */
    public FilePreferencesFactory() {
        ParticleInjector.inject(this);
    }
    
    @Override
    public Preferences systemRoot() {
        // Rebuilds only when nothing is cached or the cache holds the user root; repeated system
        // calls return the same instance.
        if (rootPreferences == null || !isSystemPreferences) {
            String prefsFile = "config/application.properties";
            File file = new File(prefsFile).getAbsoluteFile();

            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            rootPreferences = new FilePreferences(null, "", file);
        }
        isSystemPreferences = true;
        return rootPreferences;
    }

    @Override
    public Preferences userRoot() {
        if (rootPreferences == null || isSystemPreferences) {

            // For example, a name of "editor" gives ~/.gluon-particle/editor.properties; a null or
            // empty name gives particle.properties.
            String fileName = particleName != null && !particleName.isEmpty() ? particleName : "particle";
            String prefsFile = System.getProperty("user.home") + File.separator + ".gluon-particle" + File.separator + fileName + ".properties";
            File file = new File(prefsFile).getAbsoluteFile();

            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            rootPreferences = new FilePreferences(null, "", file);
        }
        isSystemPreferences = false;
        return rootPreferences;
    }

}
