/*
 * Stand-in for the scanner app's result, as its intent protocol hands it back: the scanned text,
 * null when the scan was cancelled.
 */
package com.google.zxing.integration.android;

public final class IntentResult {
    /**
     * Contents only, unlike zxing's.
     */
    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
