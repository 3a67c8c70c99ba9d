/*
 * Checks a license key against a hash cached in the state manager and, when that cache does not
 * match, asks a remote validation service on a background thread. A positive reply stores the
 * key's hash back into the state manager so later calls skip the network. A negative reply
 * schedules the caller's callback on the JavaFX application thread. Network and parsing failures
 * are only logged, so the callback runs only on an explicit negative reply.
 */
package com.gluonhq.impl.particle.license;

import com.gluonhq.impl.particle.util.ParticleProperties;
import com.gluonhq.particle.annotation.License;
import com.gluonhq.particle.state.StateManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

public class LicenseManager {

    private static final Logger LOGGER = Logger.getLogger(LicenseManager.class.getName());

    /**
     * Returns at once in both branches; the remote outcome arrives later on another thread, so
     * callers cannot rely on runIfInvalid having run, or not, when this method returns.
     */
    public static void validateLicense(String particleVersion, License license, StateManager stateManager, Runnable runIfInvalid) {
        if (license == null) {
            throw new IllegalArgumentException("License should not be null in LicenseManager");
        }
        Optional<Object> licenseHash = stateManager.getProperty(ParticleProperties.STATE_LICENSE_HASH);
        // The stored value is compared with a freshly computed hash of the current key, so
        // changing the key forces a new remote check.
        if (licenseHash.isPresent() && licenseHash.get().equals(generateHash(license.key()))) {
            LOGGER.log(Level.INFO, "Validation of license key {0} completed, Valid license.file exists.", license.key());
        } else {
            LOGGER.log(Level.WARNING, "license.file invalid - continue validation", license.key());
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The multi-argument URI constructor quotes characters that are illegal in
                        // a query, so a key or version containing spaces is percent-encoded
                        // instead of breaking the URL.
                        URI uri = new URI("http", null, "license.vendor.example", 80, "/cl/license/validate", "version=" + particleVersion + "&licenseKey=" + license.key() + "&type=particle", null);
                        URL url = uri.toURL();
                        try (InputStream inputStream = url.openStream()) {
                            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuilder response = new StringBuilder();
                            String line;
                            while ((line = r.readLine()) != null) {
                                response.append(line);
                            }
                            // The "false" test comes first, so a body containing both words counts
                            // as invalid; a body with neither word leaves state untouched and runs
                            // no callback.
                            if (response.toString().indexOf("false") > 0) {
                                LOGGER.log(Level.WARNING, "Validation of license key {0} completed. License INVALID", license.key());
                                // The callback goes through Platform.runLater because this code
                                // runs on a worker thread and the callback may touch the UI.
                                Platform.runLater(runIfInvalid);
                            } else if (response.toString().indexOf("true") > 0) {
                                LOGGER.log(Level.INFO, "Validation of license key {0} completed. License VALID", license.key());
                                stateManager.setProperty(ParticleProperties.STATE_LICENSE_HASH, generateHash(license.key()));
                            }
                        }
                    } catch (Throwable ex) {
                        LOGGER.log(Level.SEVERE, "problem checking license url", ex);
                    }
                }
            }.start();
        }
    }

    /**
     * Wraps the key between two fixed strings, hashes the UTF-8 bytes with SHA-256 and renders the
     * 32-byte digest as 64 lowercase hex characters.
     */
    private static String generateHash(String input) {
        try {
            input = "SALT_PREFIX_PLACEHOLDER" + input + "SALT_SUFFIX_PLACEHOLDER";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input.getBytes("UTF-8"));
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xff turns a negative byte such as -1 into 255 ("ff") instead of a
                // sign-extended int; a small value such as 0x0a gives "a" and gets its leading
                // zero below, so each byte is exactly two characters.
                String hex = Integer.toHexString(0xff & digest[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();            
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            // should not happen
            return "";
        }    
    }           

}
