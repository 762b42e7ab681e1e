package com.brinorio.android.impl;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads a system property through the platform's hidden SystemProperties class.
 */
public class SystemPropertiesProxy {
    /**
     * Null when the property cannot be read.
     */
    public static String get(Context context, String key) {
        // Reflection: a missing class or method, or any call failure, ends in null.
        try {
            Class<?> properties = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
