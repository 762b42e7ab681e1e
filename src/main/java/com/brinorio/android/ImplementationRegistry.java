/*
 * Maps layout identifiers to Activity classes. A static initializer preloads three identifiers,
 * and registerClass adds or replaces entries. getImplementation resolves an identifier through the
 * map first, then as a class name, then falls back to the default.
 */
package com.brinorio.android;

import android.app.Activity;

import com.brinorio.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class ImplementationRegistry {
    protected static final Logger log = Logger.get("ImplementationRegistry");

    private static Map<String,Class<? extends Activity>> implementations;

    static {
        implementations = new HashMap<String, Class<? extends Activity>>();
        registerClass("noscroll", NoScrollActivity.class);
        registerClass("sidebar", SidebarActivity.class);
        registerClass("tablet", TabletActivity.class);
    }

    public static void registerClass(String identifier, Class<? extends Activity> klass) {
        // A repeated identifier replaces the earlier class, including the preloaded ones.
        implementations.put(identifier, klass);
    }

    public static Class<? extends Activity> getDefaultImplementation() {
        // This is used if we're asking for a null or unknown implementation
        return SidebarActivity.class;
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> getImplementation(String identifier) {
        Class<? extends Activity> implementation;

        if (identifier == null) {
            implementation = getDefaultImplementation();
        } else if (implementations.containsKey(identifier)) {
            implementation = implementations.get(identifier);
        } else {
            try {
                // Unregistered identifiers are taken as fully qualified class names; e.g. "tablet"
                // returns TabletActivity from the map, while a name with no matching class is
                // logged and yields SidebarActivity.
                implementation = (Class<? extends Activity>) Class.forName(identifier);
            } catch (ClassNotFoundException e) {
                log.error("Cannot find native implementation class", e);
                implementation = getDefaultImplementation();
            }
        }

        return implementation;
    }
}
