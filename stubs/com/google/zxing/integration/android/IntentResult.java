/*
 * Stand-in for the scanner app's result, as its intent protocol hands it back: the scanned text,
 * its format and its raw bytes; all null when the scan was cancelled.
 */
package com.google.zxing.integration.android;

public final class IntentResult {
    private final String contents;
    private final String formatName;
    private final byte[] rawBytes;

    IntentResult(String contents, String formatName, byte[] rawBytes) {
        this.contents = contents;
        this.formatName = formatName;
        this.rawBytes = rawBytes;
    }

    public String getContents() {
        return contents;
    }

    public String getFormatName() {
        return formatName;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }
}
