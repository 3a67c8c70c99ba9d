/*
 * Keeps one preferences node's key-value pairs in a single properties file. Every get, put and
 * remove works on the in-memory entries, and only a flush or sync writes them out. Child nodes are
 * not supported: the node reports no children, and creating one throws.
 */
package com.gluonhq.impl.particle.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

/**
 * Preferences kept in a .properties file. The file is read when the node is created, if it
 * exists, and written on flush.
 */
public class FilePreferences extends AbstractPreferences {

    private final File file;
    /**
     * Keys and values are both Strings, because putSpi stores only Strings, so keysSpi sees every
     * key.
     */
    private final Properties entries = new Properties();

    public FilePreferences(AbstractPreferences parent, String name, File file) {
        super(parent, name);
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                entries.load(in);
            } catch (IOException e) {
                // A file that exists but cannot be read fails construction instead of starting
                // empty; a missing file gives empty entries.
                throw new IllegalStateException("Can not read preferences file '" + file + "'", e);
            }
        }
    }

    @Override
    protected void putSpi(String key, String value) {
        entries.setProperty(key, value);
    }

    @Override
    protected String getSpi(String key) {
        return entries.getProperty(key);
    }

    @Override
    protected void removeSpi(String key) {
        entries.remove(key);
    }

    @Override
    protected String[] keysSpi() {
        return entries.stringPropertyNames().toArray(new String[0]);
    }

    @Override
    protected void removeNodeSpi() {
        file.delete();
    }

    @Override
    protected String[] childrenNamesSpi() {
        return new String[0];
    }

    @Override
    protected AbstractPreferences childSpi(String name) {
        throw new UnsupportedOperationException("Child nodes are not supported");
    }

    @Override
    protected void syncSpi() throws BackingStoreException {
        // Sync writes the in-memory entries over the file, just as flush does, without reading the
        // file back.
        flushSpi();
    }

    @Override
    protected void flushSpi() throws BackingStoreException {
        try (OutputStream out = new FileOutputStream(file)) {
            entries.store(out, null);
        } catch (IOException e) {
            throw new BackingStoreException(e);
        }
    }
}
