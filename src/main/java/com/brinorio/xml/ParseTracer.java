package com.brinorio.xml;

import org.w3c.dom.Element;

/**
 * The file and line of the element being processed, read by each CodeError made meanwhile.
 * Parsing runs on several threads (sync and UI), so the position is kept per thread.
 */
public class ParseTracer {
    /**
     * Per thread, so a position set while parsing on one thread never shows up in errors made on
     * another.
     */
    private static final ThreadLocal<String> file = new ThreadLocal<String>();
    private static final ThreadLocal<Integer> line = new ThreadLocal<Integer>();

    public static void setSourcePosition(Element element) {
        setSourcePosition((String) element.getUserData(XmlHelper.FILE), (Integer) element.getUserData(XmlHelper.LINE));
    }

    public static void setSourcePosition(String fileName, Integer lineNumber) {
        file.set(fileName);
        line.set(lineNumber);
    }

    /**
     * Called after each parse, so later errors do not carry a stale position.
     */
    public static void clear() {
        setSourcePosition(null, null);
    }

    /**
     * Null when no position is set.
     */
    public static String getFile() {
        return file.get();
    }

    /**
     * 0 when no position is set.
     */
    public static int getLine() {
        Integer value = line.get();
        return value == null ? 0 : value;
    }
}
