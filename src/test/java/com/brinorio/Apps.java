package com.brinorio;

import com.brinorio.rhino.ZipApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds application zips for tests: the sample application under src/test/resources/apps, with
 * files added or replaced.
 */
public class Apps {
    public static final String[] FIELDWORK = {"application.xml", "schema.xml", "main.view.xml", "main.js",
            "customer.view.xml", "customer.js"};

    /**
     * The named sample files, then the given name and content pairs, zipped into the file.
     */
    public static File zip(File zip, String sample, String[] sampleFiles, String... namesAndContents)
            throws IOException {
        // Insertion order sets the zip entry order: sample files first, then the added ones.
        Map<String, String> files = new LinkedHashMap<String, String>();
        for (String name : sampleFiles) {
            try (InputStream in = Apps.class.getResourceAsStream("/apps/" + sample + "/" + name)) {
                // A missing sample resource gives a null stream and a NullPointerException here.
                files.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Pairs of name then content. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            // A name already present replaces that sample file and keeps its place in the order.
            files.put(namesAndContents[i], namesAndContents[i + 1]);
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    /**
     * The field work sample with changes, preloaded.
     */
    public static ZipApplication fieldwork(File dir, String... namesAndContents) throws IOException {
        // Created in dir, so the test's folder removes it afterwards.
        ZipApplication app = new ZipApplication(zip(File.createTempFile("app", ".zip", dir), "fieldwork", FIELDWORK,
                namesAndContents));
        app.preload();
        return app;
    }

    /**
     * An application of only the given files, preloaded.
     */
    public static ZipApplication of(File dir, String... namesAndContents) throws IOException {
        // sample is never read, because there are no sample files.
        ZipApplication app = new ZipApplication(zip(File.createTempFile("app", ".zip", dir), null, new String[0],
                namesAndContents));
        app.preload();
        return app;
    }
}
