/*
 * An Application backed by a zip archive: files are read by entry name, and views are loaded on
 * demand by the superclass until preload runs, then served from a map of every entry ending in
 * .view.xml. preload loads the application, parses schema.xml into the schema, then parses each
 * view. A null views map means preload has not run. getAllViews triggers preload itself, while
 * getAllErrors reads views directly and so needs preload to have run first.
 */
package com.brinorio.rhino;

import com.brinorio.CodeError;
import com.brinorio.rhino.ui.View;
import com.brinorio.schema.Schema;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipApplication extends Application {
    /**
     * Opened read-only in the constructor and held for the object's lifetime; nothing here closes
     * it.
     */
    private ZipFile zipFile;
    /**
     * Stays null until preload fills it. Its null state is what isPreloaded and getView test.
     */
    private Map<String, View> views;

    public ZipApplication(File path) throws IOException {
        zipFile = new ZipFile(path, ZipFile.OPEN_READ);
    }

    @Override
    public InputStream openFile(String filename) throws IOException {
        // Zip entry names have no leading slash, so /schema.xml is looked up as schema.xml.
        if (filename.startsWith("/")) {
            filename = filename.substring(1);
        }
        ZipEntry entry = zipFile.getEntry(filename);
        if (entry == null) {
            throw new FileNotFoundException(filename + " not found");
        }
        return zipFile.getInputStream(entry);
    }

    public ZipFile getZipFile() {
        return zipFile;
    }

    @Override
    public View getView(String path) throws IOException {
        View view;
        // Before preload the superclass loads the view. After it, only preloaded views exist, and
        // an unknown path throws FileNotFoundException.
        if (views == null) {
            view = super.getView(path);
        } else {
            view = views.get(path);
            if (view == null) {
                throw new FileNotFoundException("View " + path + " not found");
            }
        }
        return view;
    }

    @Override
    public Collection<View> getAllViews() throws IOException {
        if (!isPreloaded()) {
            preload();
        }
        return views.values();
    }

    /**
     * The caller ensures the suffix is present. Example: forms/a.view.xml loses its nine-character
     * suffix and becomes forms/a.
     */
    private static String getViewName(ZipEntry entry) {
        String name = entry.getName();
        return name.substring(0, name.length() - ".view.xml".length());
    }

    public void preload() throws IOException {
        // The schema is parsed and set only after loadApplication, and the views map is built only
        // after the schema is set.
        loadApplication();
        Schema schema = XmlSchemaParser.loadSchema(this, openFile("schema.xml"));
        setSchema(schema);

        views = new HashMap<String, View>();
        ZipFile zip = getZipFile();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.getName().endsWith(".view.xml")) {
                InputStream in = zip.getInputStream(entry);
                String name = getViewName(entry);
                View view = parseView(name, in);
                views.put(name, view);
            }
        }
    }

    @Override
    public List<CodeError> getAllErrors() {
        List<CodeError> errors = new ArrayList<CodeError>();
        // View errors come first, then schema errors.
        for (View view : views.values()) {
            for (CodeError error : view.getErrors()) {
                errors.add(error);
            }
        }
        for (CodeError error : getSchema().getErrors()) {
            errors.add(error);
        }
        return errors;
    }

    public boolean isPreloaded() {
        return views != null;
    }
}
